/*
 * Gson-mapped per-country pricing entry. The short JSON keys ISO, Prices, DPR and DPX map to the
 * ISO string, the CountryPrice groups, a default price and the default prefixes.
 */
package com.dorvira.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CountryCode {
    @SerializedName("ISO") public String strISO;
    @SerializedName("Prices") public ArrayList<CountryPrice> lst_prices;
    @SerializedName("DPR") public float default_price;
    @SerializedName("DPX") public ArrayList<String> lst_default_prefix;

    public CountryCode(String iso, ArrayList<CountryPrice> prices, float dpr, ArrayList<String> dpx) {
        strISO = iso;
        lst_prices = prices;
        default_price = dpr;
        lst_default_prefix = dpx;
    }
}
