// Stand-in of the device's content providers for the Robolectric host; it registers the fixtures
// the app expects on a phone, and is not a defect of the app. It also holds the host's small
// helpers to let the app's background work land and to read a list screen.
package com.zenletor.mmsfolder.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Registers the telephony and contacts stand-ins under the device's authorities. */
public final class Device {

    private static final long WAIT_MILLIS = 5000;

    private Device() {
    }

    /** Registers TelephonyProvider (sms, mms, mms-sms) and ContactsProvider (contacts). */
    public static void install() {
        Robolectric.buildContentProvider(TelephonyProvider.class).create("sms;mms;mms-sms");
        Robolectric.buildContentProvider(ContactsProvider.class).create("contacts");
    }

    /**
     * Runs the main looper until the condition holds, while the app's query and worker threads
     * post their results to it; false when it still fails after five seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * The text of each row the list shows, its text views joined by spaces; none before the list
     * has its adapter.
     */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(' ').append(text(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
