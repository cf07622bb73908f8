/*
 * Gson-mapped price that applies to a list of prefix strings. It is nested in CountryCode's Prices
 * list.
 */
package com.dorvira.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CountryPrice {
    @SerializedName("prefix") public ArrayList<String> lst_prefix;
    @SerializedName("price") public float price;

    public CountryPrice(float price, ArrayList<String> lst_prefix) {
        this.price = price;
        this.lst_prefix = lst_prefix;
    }
}
