/*
 * Inflates R.xml.preferences; PreferenceActivity writes each change straight to the default shared
 * preferences, so readers see it without a restart.
 */
package com.dalvavio.networkagent.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalvavio.networkagent.R;

/**
 * The settings that Utils reads: save password, automatic login, notifications, server address.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
