package com.evtavik.malek.kongere;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows pref_general; the preferences store what the user changes in the default
 * SharedPreferences, where CM reads it.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
