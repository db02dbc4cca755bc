/*
 * Reads phone and device details from the telephony and settings services and returns them as
 * strings: the line number, raw or as a national number, the Android ID, a two-letter country ISO
 * code and its calling code. getCountryCode builds on getCountryIso, and each ISO is lowercased
 * for callers but uppercased before it is handed to the phone number library. Failures fall back
 * to an empty string or to the "us"/"1" defaults instead of throwing. It also hides the soft
 * keyboard and recognises USSD-style codes.
 */
package com.alrerel.android.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneUtils {
    private static final String EMPTY = "";

    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null, so null is turned into an empty string and callers never
        // receive null here.
        String num = tm.getLine1Number();
        if (num == null)
            num = EMPTY;
        return num;
    }

	/**
	 * Parses the device's line number with the given countryIso and returns its national number.
	 * @param context
	 * @param iso country iso eg: in for India, at for Austria
	 * @return Can be empty if phone number is not available/invalid
	 */
	public static String getPhoneNumber(Context context, String iso) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String num = tm.getLine1Number();
        if(!TextUtils.isEmpty(num)) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try {
				// iso must be non-null or toUpperCase throws. Example: "+1 650 555 0100" with iso
				// "us" gives national number "6505550100", without the country code.
				Phonenumber.PhoneNumber number = phoneUtil.parse(num,iso.toUpperCase(Locale.US));
				return String.valueOf(number.getNationalNumber());
			} catch (NumberParseException e) {
				// A number that cannot be parsed falls through to the empty result.
				e.printStackTrace();
			}
		}
		return EMPTY;
	}

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return Country Iso Code, default - "us"
     */
    public static String getCountryIso(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            // The SIM country is preferred and is accepted only if it is exactly two characters,
            // returned lowercase; e.g. "IN" becomes "in".
            if (simCountry != null && simCountry.length() == 2) return simCountry.toLowerCase(Locale.US);
            // On CDMA phones the network country is not consulted, and without a usable SIM value
            // the method returns "us".
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) return networkCountry.toLowerCase(Locale.US);
            }
        } catch (Exception e) {
            // Any exception while querying telephony is logged, and the "us" default is used.
            LogUtils.crashlyticsLog(e);
        }
        return "us";
    }

    /**
     * @return Country Code, default - "1"
     */
    public static String getCountryCode(Context context) {
        String iso = getCountryIso(context);
        // get country calling codes for a region.
        int countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        // For the "us" default this gives "1"; for a region the library does not know,
        // getCountryCodeForRegion returns 0, giving "0".
        return String.valueOf(countryCode);
    }

    /**
     * Hides the keyboard
     *
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when no view has focus; the resulting
            // NullPointerException is caught, so the call then does nothing.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch(NullPointerException npe) {
            npe.printStackTrace();
        }

    }

    public static boolean isUSSDNumber(String number) {
        // Example: "*123#" matches, while "*123" and null do not.
        return !TextUtils.isEmpty(number) && number.startsWith("*") && number.endsWith("#");
    }

}
