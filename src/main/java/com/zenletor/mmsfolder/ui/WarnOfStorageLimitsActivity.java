/*
 * Shows a storage-limit warning dialog with no layout of its own and offers to open the settings.
 * Whichever way the dialog closes, the activity finishes with it.
 */
package com.zenletor.mmsfolder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zenletor.mmsfolder.R;

/**
 * Warns that some conversation holds more messages than the storage limit, and offers the
 * settings where auto-delete is turned on.
 */
public class WarnOfStorageLimitsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.storage_limits_title)
                .setMessage(R.string.storage_limits_message)
                .setPositiveButton(R.string.storage_limits_setting,
                        new DialogInterface.OnClickListener() {
                            // Starts the settings screen; the dialog then dismisses, which
                            // finishes this activity.
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(WarnOfStorageLimitsActivity.this,
                                        MessagingPreferenceActivity.class));
                            }
                        })
                .setNegativeButton(R.string.storage_limits_setting_dismiss, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs for either button and for a back press, so no empty activity is left
                    // open.
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
