/*
 * Checks the folder list screen. Its row order is header ("New message"), Inbox, Outbox, Sent,
 * Drafts, Starred, then user folders, and each row shows a count. The screen refreshes when
 * messages change and releases its cursors and observers. Its menu opens About and search, and a
 * clicked row starts the composer or FolderMsgListActivity with the box's type and title. start()
 * is shared by the other tests in this package.
 */
package com.zenletor.mmsfolder.box.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.zenletor.mmsfolder.Messages;
import com.zenletor.mmsfolder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderListActivityTest {

    @Before
    public void setUp() {
        Messages.setUpDevice();
    }

    /**
     * Package-private so the other tests here open the folder list the same way.
     */
    static FolderListActivity start() {
        return Robolectric.buildActivity(FolderListActivity.class).setup().get();
    }

    @Test
    public void showsEachBoxWithItsCountAndRefreshesOnChange() {
        // Inbox gets one unread and one read message, giving "1/2"; types 4, 5 and 6 all count
        // toward Outbox ( 3 ); an SMS and an MMS each go to Drafts and Starred.
        Messages.addSms(1, "5550101", "unread", 0, 0);
        Messages.addSms(1, "5550101", "read", 1, 0);
        Messages.addSms(4, "queued");
        Messages.addSms(5, "failed");
        Messages.addSms(6, "waiting");
        Messages.addSms(2, "sent");
        Messages.addSms(3, "draft");
        Messages.addMms(3, "mms draft", 0);
        Messages.addSms(9, "starred");
        Messages.addMms(9, "starred mms", 0);

        FolderListActivity activity = start();

        // Starred is the last box row, so once it shows its count the first six rows can be
        // compared.
        Messages.assertShows(activity, "Starred ( 2 )");
        assertEquals(Arrays.asList("New message", "Inbox ( 1/2 )", "Outbox ( 3 )", "Sent ( 1 )",
                "Drafts ( 2 )", "Starred ( 2 )"), Messages.rows(activity).subList(0, 6));
        // Added after start, this must reach the screen through its change observer, turning the
        // Inbox row into 2/3.
        Messages.addSms(1, "5550102", "another", 0, 0);
        Messages.assertShows(activity, "Inbox ( 2/3 )");
    }

    @Test
    public void closesWhatItReadsAndStopsWatchingOnceDestroyed() {
        // Begun before the activity opens, so every cursor it reads is recorded.
        List<Cursor> cursors = Messages.recordCursors();
        Messages.addSms(1, "inbox");
        ActivityController<FolderListActivity> controller =
                Robolectric.buildActivity(FolderListActivity.class).setup();
        Messages.assertShows(controller.get(), "Inbox ( 1 )");

        assertTrue(Messages.allClosed(cursors));
        controller.pause().stop().destroy();
        assertTrue(shadowOf(controller.get().getContentResolver())
                .getContentObservers(Uri.parse("content://mms-sms")).isEmpty());
    }

    @Test
    public void aboutOpensItsDialog() {
        FolderListActivity activity = start();

        shadowOf(activity).clickMenuItem(FolderListActivity.MENU_ABOUT);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().contains("Email"));
    }

    @Test
    public void aFolderRowOpensItsMessagesUnderItsNameAndTheHeaderComposes() {
        Messages.addFolder("Work");
        FolderListActivity activity = start();
        Messages.assertShows(activity, "Work ( 0 )");
        ListView list = activity.getListView();

        // Row 2 is Outbox (box type 4), row 6 is the first user folder Work (type 10), row 0 the
        // header, which starts the composer with exit_on_sent.
        shadowOf(list).performItemClick(2);
        Intent outbox = shadowOf(activity).getNextStartedActivity();
        shadowOf(list).performItemClick(6);
        Intent work = shadowOf(activity).getNextStartedActivity();
        shadowOf(list).performItemClick(0);
        Intent compose = shadowOf(activity).getNextStartedActivity();

        assertEquals(FolderMsgListActivity.class.getName(), outbox.getComponent().getClassName());
        assertEquals(4, outbox.getIntExtra("type", 0));
        assertEquals("Outbox", outbox.getStringExtra("title"));
        assertEquals(10, work.getIntExtra("type", 0));
        assertEquals("Work", work.getStringExtra("title"));
        assertEquals(ComposeMsgActivity.class.getName(), compose.getComponent().getClassName());
        assertTrue(compose.getBooleanExtra("exit_on_sent", false));
    }

    @Test
    public void searchFromTheMenuFindsTheSearchableActivity() throws Exception {
        FolderListActivity activity = start();
        PackageManager pm = activity.getPackageManager();

        shadowOf(activity).clickMenuItem(FolderListActivity.MENU_SEARCH);

        // As the system's search manager finds the searchable info of the folder list.
        String searchable = pm.getActivityInfo(activity.getComponentName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
        ActivityInfo search = pm.getActivityInfo(new ComponentName(activity.getPackageName(),
                activity.getPackageName() + searchable), PackageManager.GET_META_DATA);
        SearchableInfo info = SearchableInfo.getActivityMetaData(activity, search, 0);
        assertEquals(R.string.search_hint, info.getHintId());
        // Exactly one activity in the package answers ACTION_SEARCH.
        assertEquals(1, pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH)
                .setPackage(activity.getPackageName()), 0).size());
    }
}
