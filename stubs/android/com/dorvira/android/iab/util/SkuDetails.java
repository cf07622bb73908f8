/* Part of the billing stand-in (see IabHelper): an item's listing in the store. */
package com.dorvira.android.iab.util;

public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
