// The start of the app on the Robolectric host: registers the device stand-ins, puts a few
// messages on the device, starts the package's launcher activity and prints its screen. Run it
// with `mvn -q test -Dtest=StartApp`; its name keeps it out of the plain `mvn test`.
package com.zenletor.mmsfolder.device;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.install();
        Context context = RuntimeEnvironment.getApplication();
        addSms(context, "inbox", "5550101", "Lunch at noon?", 0);
        addSms(context, "inbox", "5550102", "See you tomorrow", 1);
        addSms(context, "sent", "5550101", "Yes, noon is fine", 1);
        addSms(context, "draft", "5550103", "Call me when", 1);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        print(activity);

        addSms(context, "inbox", "5550104", "A new message arrives", 0);
        System.out.println("-- a message arrives --");
        print(activity);
    }

    private static void addSms(Context context, String box, String address, String body,
            int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("read", read);
        context.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }

    private static void print(Activity activity) throws InterruptedException {
        // Lets every folder query of the refresh land.
        Device.waitFor(() -> !activity.getTitle().toString().endsWith("…"));
        Thread.sleep(500);
        Device.waitFor(() -> true);
        System.out.println(activity.getTitle());
        for (String row : Device.rows((ListView) activity.findViewById(android.R.id.list))) {
            // the ad footer's row shows nothing
            if (!row.isEmpty()) {
                System.out.println("  " + row);
            }
        }
    }
}
