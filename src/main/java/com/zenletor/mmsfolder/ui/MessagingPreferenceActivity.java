/*
 * Shows the settings screen, its entries inflated from the preferences XML resource.
 */
package com.zenletor.mmsfolder.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zenletor.mmsfolder.R;

/**
 * The settings: folder mode and auto-delete.
 */
public class MessagingPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
