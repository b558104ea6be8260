// Part of the Robolectric host, not of the app: the host's stand-in of the system's activity
// manager answers startActivityIfNeeded without starting anything. On a device the activity is
// started unless it is the caller itself; the app never asks for itself, so this shadow starts
// it the way startActivityForResult does.
// It is named in src/test/resources/robolectric.properties.
package com.zenletor.mmsfolder.device;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ActivityStartsAsOnDevice extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
