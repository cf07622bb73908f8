/* Part of the billing stand-in (see IabHelper): the store's item details. */
package com.dorvira.android.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
