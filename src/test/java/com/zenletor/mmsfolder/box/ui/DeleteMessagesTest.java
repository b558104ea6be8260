/*
 * Exercises the three ways messages get deleted from the folder list: the Clear context item on a
 * whole box, the Delete key on a selected row, and FolderUtils.startDeleteAll called directly.
 * Each path goes through a confirmation dialog or an asynchronous delete. The tests therefore
 * click the positive button, idle the main looper and poll with Device.waitFor until bodies()
 * shows what remains. A locked message survives unless the dialog's delete_locked box is ticked or
 * startDeleteAll is passed true.
 */
package com.zenletor.mmsfolder.box.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zenletor.mmsfolder.Messages;
import com.zenletor.mmsfolder.R;
import com.zenletor.mmsfolder.box.FolderUtils;
import com.zenletor.mmsfolder.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeleteMessagesTest {

    /**
     * Set by pressDeleteOn, so each call replaces the folder list the previous call started.
     */
    private FolderListActivity activity;

    @Before
    public void setUp() {
        Messages.setUpDevice();
    }

    /** The bodies of the messages left on the device. */
    private static List<String> bodies() {
        List<String> bodies = new ArrayList<String>();
        // complete-conversations covers SMS and MMS together; ordering by body makes the result
        // directly comparable to sorted lists such as [inbox, outbox locked].
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://mms-sms/complete-conversations"), new String[] {"body"},
                null, null, "body");
        while (cursor.moveToNext()) {
            bodies.add(cursor.getString(0));
        }
        cursor.close();
        return bodies;
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the delete posted by the button click run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the list row at position and presses the Delete key on it. */
    private AlertDialog pressDeleteOn(int position) {
        activity = FolderListActivityTest.start();
        // Starred is the last box row, so waiting for it ensures every row exists before one is
        // selected.
        Messages.assertShows(activity, "Starred ( 0 )");
        // Outside touch mode, setSelection leaves a selected row, which is the row the Delete key
        // acts on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ListView list = activity.getListView();
        list.requestFocus();
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // The dialog can appear only after background work, so it is polled for rather than read
        // once.
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void clearEmptiesTheFolder() {
        Messages.addSms(2, "sent sms");
        Messages.addMms(2, "sent mms", 1);
        Messages.addSms(1, "inbox");
        activity = FolderListActivityTest.start();
        Messages.assertShows(activity, "Sent ( 2 )");

        // Row 3 is Sent, counting the header as row 0 and then Inbox, Outbox and Sent; both its
        // SMS and its MMS go, while the inbox message stays.
        Messages.contextItem(activity, FolderListActivity.MENU_CLEAR, 3);
        confirm(ShadowAlertDialog.getLatestAlertDialog());

        Messages.assertShows(activity, "Sent ( 0 )");
        assertEquals(List.of("inbox"), bodies());
    }

    @Test
    public void deleteKeyKeepsLockedMessagesUnlessTicked() {
        Messages.addSms(4, "5550100", "outbox locked", 1, 1);
        Messages.addSms(5, "outbox failed");
        Messages.addMms(4, "outbox mms", 0);
        Messages.addSms(1, "inbox");

        // Row 2 is Outbox, which here holds the box-4 and box-5 messages including the locked one,
        // so the checkbox is shown.
        AlertDialog dialog = pressDeleteOn(2);
        CheckBox deleteLocked = (CheckBox) dialog.findViewById(R.id.delete_locked);
        assertEquals(View.VISIBLE, deleteLocked.getVisibility());
        confirm(dialog);

        // Confirming with the box unticked removes every Outbox message except "outbox locked".
        assertTrue(Device.waitFor(() -> bodies().equals(List.of("inbox", "outbox locked"))));
        // Without resetting, the next pressDeleteOn would return the old, already-confirmed dialog
        // at once.
        ShadowAlertDialog.reset();
        dialog = pressDeleteOn(2);
        ((CheckBox) dialog.findViewById(R.id.delete_locked)).performClick();
        confirm(dialog);

        assertTrue(Device.waitFor(() -> bodies().equals(List.of("inbox"))));
    }

    @Test
    public void deleteKeyOnAFolderWithoutLockedMessagesShowsNoCheckbox() {
        Messages.addSms(1, "inbox");

        AlertDialog dialog = pressDeleteOn(1);

        // A folder with no locked message hides the checkbox entirely instead of showing it
        // unticked.
        assertEquals(View.GONE, dialog.findViewById(R.id.delete_locked).getVisibility());
        confirm(dialog);
        assertTrue(Device.waitFor(() -> bodies().isEmpty()));
    }

    @Test
    public void startDeleteAllDeletesABoxThroughTheThreadsUri() {
        Messages.addSms(2, "5550100", "sent locked", 1, 1);
        Messages.addSms(2, "sent");
        Messages.addMms(2, "sent mms", 0);
        Messages.addSms(1, "inbox");
        // AsyncQueryHandler is abstract, hence the empty anonymous subclass; no completion
        // callback is needed because results are polled.
        AsyncQueryHandler handler = new AsyncQueryHandler(
                RuntimeEnvironment.getApplication().getContentResolver()) {
        };

        // Token 1, no cookie, box 2 (Sent). With false the locked sent message survives; the call
        // with true below removes it as well.
        FolderUtils.startDeleteAll(handler, 1, null, 2, false);
        assertTrue(Device.waitFor(() -> bodies().equals(List.of("inbox", "sent locked"))));
        FolderUtils.startDeleteAll(handler, 1, null, 2, true);
        assertTrue(Device.waitFor(() -> bodies().equals(List.of("inbox"))));
    }
}
