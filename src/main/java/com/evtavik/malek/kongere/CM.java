package com.evtavik.malek.kongere;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings and session values shared by every screen. Settings live in the default
 * SharedPreferences, the store that pref_general fills.
 */
public class CM {
    /**
     * The app's version, sent to the server as VersionNumber; the manifest's versionName.
     */
    public static String ver = "1.0";
    /**
     * The user's type and phone number, set by LoginNorm after a login and shown on home.
     */
    public static String type;
    public static String number;

    /**
     * Returns the stored string, or null when there is none.
     */
    public static String getStg(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
    }

    public static void setstringstg(Context ctx, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
    }

    /**
     * Returns the stored boolean, or false when there is none.
     */
    public static boolean getbStg(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, false);
    }

    public static void setboolstg(Context ctx, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).apply();
    }
}
