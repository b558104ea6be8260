package com.zenletor.mmsfolder;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenletor.mmsfolder.box.FolderProvider;
import com.zenletor.mmsfolder.data.Contact;
import com.zenletor.mmsfolder.device.ContactsProvider;
import com.zenletor.mmsfolder.device.Device;
import com.zenletor.mmsfolder.device.TelephonyProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Puts messages on the device stand-in and reads the app's list screens. */
public final class Messages {

    private static final List<Cursor> CURSORS = new CopyOnWriteArrayList<Cursor>();

    private Messages() {
    }

    /** The stand-ins below keep each cursor that they hand out. */
    private static Cursor keep(Cursor cursor) {
        CURSORS.add(cursor);
        return cursor;
    }

    public static class RecordingTelephonyProvider extends TelephonyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            return keep(super.query(uri, projection, where, args, order));
        }
    }

    public static class RecordingContactsProvider extends ContactsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            return keep(super.query(uri, projection, where, args, order));
        }
    }

    /**
     * Registers the device stand-ins afresh, empty, and returns the list of the cursors that
     * they hand out from now on.
     */
    public static List<Cursor> recordCursors() {
        CURSORS.clear();
        Robolectric.buildContentProvider(RecordingTelephonyProvider.class).create("sms;mms;mms-sms");
        Robolectric.buildContentProvider(RecordingContactsProvider.class).create("contacts");
        return CURSORS;
    }

    /** Waits until every cursor handed out, and at least one, has been closed. */
    public static boolean allClosed(List<Cursor> cursors) {
        return Device.waitFor(() -> !cursors.isEmpty() && cursors.stream().allMatch(Cursor::isClosed));
    }

    /** An SMS in box type (1 inbox, 2 sent, 3 draft, 4 outbox, 9 starred, or a folder id). */
    public static Uri addSms(int type, String address, String body, int read, int locked) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("address", address);
        values.put("body", body);
        values.put("read", read);
        values.put("locked", locked);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.parse("content://sms"), values);
    }

    public static Uri addSms(int type, String body) {
        return addSms(type, "5550100", body, 1, 0);
    }

    /** An MMS in box msgBox, its text as the subject. */
    public static Uri addMms(int msgBox, String sub, int locked) {
        ContentValues values = new ContentValues();
        values.put("msg_box", msgBox);
        values.put("address", "5550199");
        values.put("sub", sub);
        values.put("read", 1);
        values.put("locked", locked);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.parse("content://mms"), values);
    }

    /**
     * Registers the device stand-ins and empties the app's contact name cache, which would
     * otherwise outlive a test.
     */
    public static void setUpDevice() {
        Device.install();
        Contact.invalidateCache();
    }

    public static void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.parse("content://contacts/phones"), values);
    }

    /** A user folder, straight into the app's folder store. */
    public static void addFolder(String name) {
        ContentValues values = new ContentValues();
        values.put("folder_name", name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                FolderProvider.CONTENT_URI, values);
    }

    public static List<String> rows(Activity activity) {
        return Device.rows((ListView) activity.findViewById(android.R.id.list));
    }

    /** Picks a context menu item on the list row at position, as a long-press would. */
    public static void contextItem(Activity activity, int itemId, int position) {
        final AdapterView.AdapterContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(null, position, position);
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Waits until the activity's list shows the row. */
    public static void assertShows(Activity activity, String row) {
        boolean shown = Device.waitFor(() -> rows(activity).contains(row));
        assertTrue(rows(activity) + " lacks " + row, shown);
    }
}
