/*
 * Tests user folders on the folder list: adding, renaming, deleting one or several, and the name
 * rule in FolderMsgUtils.isLegalFolderName. It also covers which rows offer rename and delete, and
 * each folder's message count. User folders follow the header and five box rows, so the first sits
 * at row 6 with box type 10 and the next gets 11. start() creates folders and opens the list, and
 * most actions then answer a dialog through typeAndConfirm or the positive button.
 */
package com.zenletor.mmsfolder.box.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenletor.mmsfolder.Messages;
import com.zenletor.mmsfolder.R;
import com.zenletor.mmsfolder.box.FolderInfo;
import com.zenletor.mmsfolder.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserFoldersTest {

    private FolderListActivity activity;

    @Before
    public void setUp() {
        Messages.setUpDevice();
    }

    /**
     * Needs at least one name, since the last one is read to wait for; that folder's row showing
     * zero means all rows have loaded.
     */
    private void start(String... folders) {
        for (String folder : folders) {
            Messages.addFolder(folder);
        }
        activity = FolderListActivityTest.start();
        Messages.assertShows(activity, folders[folders.length - 1] + " ( 0 )");
    }

    /**
     * Works on the most recent dialog, so the menu or context item that opens it must come first;
     * idling lets the confirmed change reach the list.
     */
    private AlertDialog typeAndConfirm(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private List<String> folderRows() {
        List<String> rows = Messages.rows(activity);
        // Drops the header and five box rows before position 6 and the final row, leaving only
        // user folder rows in order.
        return rows.subList(6, rows.size() - 1);
    }

    @Test
    public void addFolderShowsANewRowAtTheEnd() {
        start("Work");

        shadowOf(activity).clickMenuItem(FolderListActivity.MENU_ADD_FOLDER);
        typeAndConfirm("Family");

        Messages.assertShows(activity, "Family ( 0 )");
        assertEquals(Arrays.asList("Work ( 0 )", "Family ( 0 )"), folderRows());
    }

    @Test
    public void anEmptyOrUsedNameIsRefused() {
        start("Work");

        shadowOf(activity).clickMenuItem(FolderListActivity.MENU_ADD_FOLDER);
        // A name of blanks only is refused with folder_name_error and adds no row.
        typeAndConfirm(" ");
        assertEquals(activity.getString(R.string.folder_name_error),
                ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion can only pass on a fresh toast from the duplicate name.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(FolderListActivity.MENU_ADD_FOLDER);
        typeAndConfirm("Work");
        assertEquals(activity.getString(R.string.folder_name_error),
                ShadowToast.getTextOfLatestToast());

        assertEquals(Arrays.asList("Work ( 0 )"), folderRows());
    }

    @Test
    public void theNameRule() {
        // Names are checked against every folder passed in, boxes such as Inbox included.
        List<FolderInfo> folders = Arrays.asList(new FolderInfo(1, "Inbox"),
                new FolderInfo(10, "Work"));

        assertFalse(FolderMsgUtils.isLegalFolderName("", folders));
        assertFalse(FolderMsgUtils.isLegalFolderName("  ", folders));
        assertFalse(FolderMsgUtils.isLegalFolderName("Inbox", folders));
        assertFalse(FolderMsgUtils.isLegalFolderName("Work", folders));
        assertTrue(FolderMsgUtils.isLegalFolderName("Home", folders));
    }

    @Test
    public void renameChangesTheRow() {
        start("Work", "Home");

        // Row 7 is the second user folder, Home; it keeps its place after the rename.
        Messages.contextItem(activity, FolderListActivity.MENU_FOLDER_RENAME, 7);
        typeAndConfirm("House");

        Messages.assertShows(activity, "House ( 0 )");
        assertEquals(Arrays.asList("Work ( 0 )", "House ( 0 )"), folderRows());
    }

    @Test
    public void deleteRemovesTheFolder() {
        start("Work", "Home");

        // Row 6 is Work; deletion completes asynchronously, hence the wait below.
        Messages.contextItem(activity, FolderListActivity.MENU_DELETE_FOLDER, 6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();

        assertTrue(Device.waitFor(() -> folderRows().equals(Arrays.asList("Home ( 0 )"))));
    }

    @Test
    public void deleteSeveralRemovesTheTickedFoldersOnly() {
        start("Work", "Home", "Club");

        shadowOf(activity).clickMenuItem(FolderListActivity.MENU_DELETE_FOLDER_ALL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = (ListView) shadowOf(dialog).getView();
        // Only user folders are offered, Starred not among them.
        assertEquals(3, choices.getAdapter().getCount());
        // Ticking positions 0 and 2, Work and Club, leaves Home as the only folder.
        shadowOf(choices).performItemClick(0);
        shadowOf(choices).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Device.waitFor(() -> folderRows().equals(Arrays.asList("Home ( 0 )"))));
    }

    @Test
    public void renameAndDeleteAreOfferedForUserFoldersOnly() {
        start("Work");
        // Each builder collects the items the list's context-menu listener adds for one row.
        ContextMenuBuilder starred = new ContextMenuBuilder(activity);
        ContextMenuBuilder work = new ContextMenuBuilder(activity);
        View.OnCreateContextMenuListener listener =
                shadowOf(activity.getListView()).getOnCreateContextMenuListener();

        // Position 5 is Starred and 6 is Work, and ids equal positions; only the user folder gets
        // rename and delete.
        listener.onCreateContextMenu(starred, activity.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, 5, 5));
        listener.onCreateContextMenu(work, activity.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, 6, 6));

        assertNull(starred.findItem(FolderListActivity.MENU_FOLDER_RENAME));
        assertNull(starred.findItem(FolderListActivity.MENU_DELETE_FOLDER));
        assertNotNull(work.findItem(FolderListActivity.MENU_FOLDER_RENAME));
        assertNotNull(work.findItem(FolderListActivity.MENU_DELETE_FOLDER));
    }

    @Test
    public void eachUserFolderCountsItsMessagesAndStarredStaysRight() {
        start("Work", "Home");
        // Types 10 and 11 are Work and Home in creation order; the running list updates all three
        // counts.
        Messages.addSms(10, "for work");
        Messages.addSms(11, "for home");
        Messages.addMms(11, "for home too", 0);
        Messages.addSms(9, "starred");

        Messages.assertShows(activity, "Home ( 2 )");
        Messages.assertShows(activity, "Work ( 1 )");
        Messages.assertShows(activity, "Starred ( 1 )");
    }
}
