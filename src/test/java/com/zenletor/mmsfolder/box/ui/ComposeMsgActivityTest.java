/*
 * Drives the message composer through Robolectric. Each test opens ComposeMsgActivity, either from
 * the folder list's header row or from createIntent, then fills the recipient and text editors and
 * presses send. It then checks the shadow SmsManager's last send, the addresses stored in the sent
 * box, whether the activity finishes and which toast shows. setUp seeds the simulated device and
 * clears the shadow's last-sent record, so a null record inside a test means that test sent
 * nothing.
 */
package com.zenletor.mmsfolder.box.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.zenletor.mmsfolder.Messages;
import com.zenletor.mmsfolder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComposeMsgActivityTest {

    @Before
    public void setUp() {
        Messages.setUpDevice();
        // Without this, a send left over from an earlier test could satisfy the null check in
        // withNoRecipientNothingIsSent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Runs the full create-start-resume lifecycle with the given intent, so the composer's views
     * can be looked up as soon as it returns.
     */
    private static ComposeMsgActivity compose(Intent intent) {
        return Robolectric.buildActivity(ComposeMsgActivity.class, intent).setup().get();
    }

    private static List<String> sentTo() {
        List<String> addresses = new ArrayList<String>();
        // Ordering by _id returns addresses in the order they were stored; after sending to
        // "5550101, 5550102" this gives [5550101, 5550102].
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://sms/sent"), new String[] {"address"}, null, null, "_id");
        while (cursor.moveToNext()) {
            addresses.add(cursor.getString(0));
        }
        cursor.close();
        return addresses;
    }

    @Test
    public void theHeaderRowComposesAndSendsToEachRecipient() {
        FolderListActivity folders = FolderListActivityTest.start();
        // Waiting for the Sent row ensures the list has loaded before row 0, the header, is
        // clicked; the intent it starts is captured and used to build the composer.
        Messages.assertShows(folders, "Sent ( 0 )");
        shadowOf(folders.getListView()).performItemClick(0);
        ComposeMsgActivity compose = compose(shadowOf(folders).getNextStartedActivity());

        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("5550101, 5550102");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Hi there");
        // One comma-separated recipients string yields a separate message per address.
        compose.findViewById(R.id.send_button).performClick();

        ShadowSmsManager.TextSmsParams last =
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The shadow keeps only the most recent send, so only the second address appears here; the
        // first is checked through the sent box below.
        assertEquals("5550102", last.getDestinationAddress());
        assertEquals("Hi there", last.getText());
        assertEquals(List.of("5550101", "5550102"), sentTo());
        assertTrue(compose.isFinishing());
        // The already-running folder list picks up both sent messages without being restarted.
        Messages.assertShows(folders, "Sent ( 2 )");
    }

    @Test
    public void pickedContactsFillTheRecipients() {
        // Recording starts before any activity queries, so allClosed can check every cursor opened
        // afterwards.
        List<Cursor> cursors = Messages.recordCursors();
        Messages.addContact("Bob", "5550102");
        Messages.addContact("Alice", "5550101");
        ComposeMsgActivity compose = compose(ComposeMsgActivity.createIntent(
                RuntimeEnvironment.getApplication(), 0));

        // The selector starts the picker for a result; Robolectric does not deliver it, so the
        // test builds the picker from that intent and hands its result back with receiveResult.
        compose.findViewById(R.id.contacts_selector).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        ContactsSelectedActivity contacts = Robolectric.buildActivity(
                ContactsSelectedActivity.class, pick.intent).setup().get();
        ListView list = contacts.getListView();
        // Alice comes first although Bob was added first, so the picker orders contacts by name,
        // showing each as "name number".
        assertEquals("Alice 5550101", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // Menu item 0 returns the ticked contacts; each number is appended with ", ", hence the
        // trailing separator expected below.
        shadowOf(contacts).clickMenuItem(0);
        shadowOf(compose).receiveResult(pick.intent, shadowOf(contacts).getResultCode(),
                shadowOf(contacts).getResultIntent());

        assertEquals("5550101, 5550102, ",
                ((EditText) compose.findViewById(R.id.recipients_editor)).getText().toString());
        assertTrue(Messages.allClosed(cursors));
    }

    @Test
    public void withNoRecipientNothingIsSent() {
        // exit_on_sent is set, so the composer not finishing below shows the send was refused
        // rather than the flag being absent.
        ComposeMsgActivity compose = compose(ComposeMsgActivity.createIntent(
                RuntimeEnvironment.getApplication(), 0).putExtra("exit_on_sent", true));

        ((EditText) compose.findViewById(R.id.recipients_editor)).setText(" , ");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Hi there");
        // " , " holds only blanks and a comma, which counts as no recipient: nothing is sent or
        // stored and the cannot_send_message_reason toast appears.
        compose.findViewById(R.id.send_button).performClick();

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(sentTo().isEmpty());
        assertFalse(compose.isFinishing());
        assertEquals(compose.getString(R.string.cannot_send_message_reason),
                ShadowToast.getTextOfLatestToast());
    }
}
