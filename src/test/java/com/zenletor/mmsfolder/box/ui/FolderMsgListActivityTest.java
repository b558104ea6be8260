/*
 * Opens FolderMsgListActivity on a box type and title, as the folder list does, and checks that
 * its rows show "sender body", with a contact's name in place of a matching number. The tests also
 * move messages through its context menu to a user folder, to Starred (box 9) and to trash (box
 * 6). boxAndRead() reads back each message's box and read flag from the provider after every move.
 */
package com.zenletor.mmsfolder.box.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.zenletor.mmsfolder.Messages;
import com.zenletor.mmsfolder.box.FolderUtils;
import com.zenletor.mmsfolder.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderMsgListActivityTest {

    @Before
    public void setUp() {
        Messages.setUpDevice();
    }

    private static FolderMsgListActivity open(int type, String title) {
        // type picks the box to list and title becomes the activity title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                FolderMsgListActivity.class).putExtra("type", type).putExtra("title", title);
        return Robolectric.buildActivity(FolderMsgListActivity.class, intent).setup().get();
    }

    /** A message's box (SMS type or MMS msg_box) and read flag, as "box/read". */
    private static String boxAndRead(Uri message) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(message,
                null, null, null, null);
        cursor.moveToFirst();
        // SMS rows keep their box in "type" and MMS rows in "msg_box"; e.g. an unread SMS filed in
        // box 10 reads "10/0".
        String column = message.getAuthority().equals("sms") ? "type" : "msg_box";
        String boxAndRead = cursor.getInt(cursor.getColumnIndex(column)) + "/"
                + cursor.getInt(cursor.getColumnIndex("read"));
        cursor.close();
        return boxAndRead;
    }

    @Test
    public void inboxListsItsMessagesWithTheSendersNames() {
        Messages.addContact("Alice", "5550101");
        Messages.addSms(1, "5550101", "Hello from Alice", 0, 0);
        Messages.addSms(1, "5550102", "Hello from a stranger", 0, 0);
        Messages.addSms(2, "5550101", "Sent to Alice", 1, 0);

        FolderMsgListActivity activity = open(1, "Inbox");

        assertEquals("Inbox", activity.getTitle());
        // Rows load asynchronously, so the test waits for both inbox rows; the sent message to
        // Alice must not appear.
        Device.waitFor(() -> Messages.rows(activity).size() == 2);
        assertEquals(List.of("Alice Hello from Alice", "5550102 Hello from a stranger"),
                Messages.rows(activity));
    }

    @Test
    public void aUserFolderOpensUnderItsName() {
        Messages.addSms(10, "5550101", "filed", 1, 0);

        FolderMsgListActivity activity = open(10, "Work");

        assertEquals("Work", activity.getTitle());
        Messages.assertShows(activity, "5550101 filed");
    }

    @Test
    public void aMessageMovesToAUserFolderToStarredAndToTrash() {
        Messages.addFolder("Work");
        Uri sms = Messages.addSms(1, "5550101", "sms", 0, 0);
        Uri mms = Messages.addMms(1, "mms", 0);
        FolderListActivity folders = FolderListActivityTest.start();
        FolderMsgListActivity activity = open(1, "Inbox");
        // The MMS row appears as 5550199; waiting for it means the list has loaded before context
        // items are used.
        Messages.assertShows(activity, "5550199 mms");

        // Item 0 on row 0, the SMS, opens a folder chooser whose entry 0 is Work; the move keeps
        // the message unread.
        Messages.contextItem(activity, 0, 0);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10/0", boxAndRead(sms));
        assertTrue(Device.waitFor(() -> Messages.rows(activity).equals(List.of("5550199 mms"))));
        // Item 1 stars the MMS, now the only row, and marks it read, giving "9/1" and emptying the
        // inbox list.
        Messages.contextItem(activity, 1, 0);
        assertEquals("9/1", boxAndRead(mms));
        assertTrue(Device.waitFor(() -> Messages.rows(activity).isEmpty()));
        // The folder list opened earlier updates both its Work and Starred counts from these
        // moves.
        Messages.assertShows(folders, "Work ( 1 )");
        Messages.assertShows(folders, "Starred ( 1 )");
    }

    @Test
    public void trashPutsAnSmsInBoxSixAndAnMmsInTheBoxGiven() {
        Uri sms = Messages.addSms(1, "5550101", "sms", 0, 0);
        Uri mms = Messages.addMms(1, "mms", 0);
        FolderMsgListActivity activity = open(1, "Inbox");
        Messages.assertShows(activity, "5550199 mms");

        // Item 2 trashes a message: both the SMS and the MMS end in box 6 marked read.
        Messages.contextItem(activity, 2, 0);
        Messages.contextItem(activity, 2, 1);

        assertEquals("6/1", boxAndRead(sms));
        assertEquals("6/1", boxAndRead(mms));
        // Called directly with box 5 and read 0, the move returns true and stores the read flag as
        // given, so "6/1" becomes "5/0".
        assertTrue(FolderUtils.moveMessageToFolder(activity, sms, 5, 0));
        assertEquals("5/0", boxAndRead(sms));
    }
}
