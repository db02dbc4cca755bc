/*
 * Loads a JSON asset into a map from upper-case country ISO code to a string array, then answers
 * lookups from that map. loadFromFile must succeed before the getters are useful. getPhonePrefix
 * reads element 0 of an entry and getCountryName reads element 1.
 */
package com.alrerel.android.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

/*
 * Country ISO code to phone prefix and country name mapping, loaded from a JSON asset.
 */
public class CountryToPhone {

    /**
     * Gson fills this field from the JSON key "icc". It stays null if the JSON has no such key.
     */
    @SerializedName("icc")
    Map<String, String[]> mCountryToPhone;

    public static CountryToPhone loadFromFile(Context context, String fileName) {
        CountryToPhone countryToPhone = null;
        BufferedReader br = null;
        // Returns null if the asset cannot be opened or read. The reader is closed in finally
        // whether or not parsing succeeded.
        try {
            //fetch the file from assets
            InputStream is = context.getAssets().open(fileName);
            br = new BufferedReader(new InputStreamReader(is));
            //use Gson library to parse the JSON into CountryToPhone object
            countryToPhone = new Gson().fromJson(br, CountryToPhone.class);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return countryToPhone;
    }

    public String getPhonePrefix(String countryISO) {
        if (mCountryToPhone != null) {
            // Upper-casing with Locale.US keeps the lookup independent of the device's locale, so
            // "in" finds "IN". A null countryISO throws here.
            String[] values = mCountryToPhone.get(countryISO.toUpperCase(Locale.US));
            if (values == null) {
                return null;
            }
            // An entry whose first element is "44" gives "+44".
            return "+" + values[0];
        } else {
            return null;
        }
    }

    public String getCountryName(String countryISO) {
        if (mCountryToPhone != null) {
            String[] values = mCountryToPhone.get(countryISO.toUpperCase(Locale.US));
            if (values != null) {
                return values[1];
            }
            // An unknown code falls back to the device's own country name instead of null. Null
            // comes only when no map was loaded.
            return Locale.getDefault().getDisplayCountry();
        } else {
            return null;
        }
    }

    public Map<String, String[]> getCountryData() {
        // Returns the field itself, so changes made by the caller affect later lookups.
        return mCountryToPhone;
    }

}
