package com.dorvira.android.Utility;

import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.model.CountryCode;
import com.dorvira.android.model.CountryPrice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Prices of calls to phone numbers, per minute, from the country table in assets/country_prices.json.
 * The longest matching prefix wins; a number that only matches a country's default prefixes (DPX)
 * gets its default price (DPR).
 */
public class CountryChecking {
    private static ArrayList<CountryCode> countries;

    private static synchronized ArrayList<CountryCode> countries() {
        if (countries == null) {
            try (Reader reader = new InputStreamReader(DorviRaApplication.getMyAppInstance().getAssets().open("country_prices.json"), "UTF-8")) {
                countries = new Gson().fromJson(reader, new TypeToken<ArrayList<CountryCode>>() {}.getType());
            } catch (Exception e) {
                countries = new ArrayList<>();
            }
        }
        return countries;
    }

    /**
     * The per-minute price to the number times the seconds; callers divide by 60 for the price of
     * the call. 0 for a number of no known country.
     */
    public float PriceForCall(String number, int seconds) {
        String digits = number.replaceAll("[^0-9]", "");
        int bestLength = 0;
        float perMinute = 0;
        for (CountryCode country : countries()) {
            for (CountryPrice price : country.lst_prices) {
                for (String prefix : price.lst_prefix) {
                    if (digits.startsWith(prefix) && prefix.length() > bestLength) {
                        bestLength = prefix.length();
                        perMinute = price.price;
                    }
                }
            }
            for (String prefix : country.lst_default_prefix) {
                if (digits.startsWith(prefix) && prefix.length() > bestLength) {
                    bestLength = prefix.length();
                    perMinute = country.default_price;
                }
            }
        }
        return perMinute * seconds;
    }
}
