/* Part of the billing stand-in (see IabHelper): a purchased item. */
package com.dorvira.android.iab.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
