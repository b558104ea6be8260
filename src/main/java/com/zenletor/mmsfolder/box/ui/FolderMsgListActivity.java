/*
 * Shows the messages of one box and lets a long-press move, star or trash a message. The list
 * query starts in onCreate and runs again after each change. Its result arrives in
 * onQueryComplete, which rebuilds the rows together with each row's message uri, in the same
 * order. A context menu pick looks up the uri by row position and hands it to FolderUtils; moving
 * to a user folder first asks which one through a dialog built from FolderProvider.
 */
package com.zenletor.mmsfolder.box.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.zenletor.mmsfolder.R;
import com.zenletor.mmsfolder.box.FolderProvider;
import com.zenletor.mmsfolder.box.FolderUtils;
import com.zenletor.mmsfolder.ui.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The messages of one folder (extra "type", the box value), titled by extra "title"; a
 * long-press moves a message to a user folder, to Starred or to trash.
 */
public class FolderMsgListActivity extends ListActivity {

    /**
     * Protected so that a subclass issuing its own query can reuse the token.
     */
    protected static final int MESSAGE_LIST_QUERY_TOKEN = 1901;

    private static final int MENU_MOVE_TO_FOLDER = 0;
    private static final int MENU_MOVE_TO_FAVORITES = 1;
    private static final int MENU_TRASH = 2;

    private static final int MESSAGE_FAVORITESBOX = 9;
    private static final int MESSAGE_TRASH = 6;

    protected AsyncQueryHandler mQueryHandler;
    private FolderUtils mFolderUtils;
    private int mType;
    private final List<Uri> mMessageUris = new ArrayList<Uri>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_message_activity);
        setTitle(getIntent().getStringExtra("title"));
        // Box 1 when the intent carries no type.
        mType = getIntent().getIntExtra("type", 1);
        // Every completed query, whatever its token, replaces the list.
        mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                showMessages(cursor);
            }
        };
        mFolderUtils = new FolderUtils(this, mQueryHandler);
        // Without this, a long-press on a row opens no context menu.
        registerForContextMenu(getListView());
        startQuery();
    }

    protected void startQuery() {
        mFolderUtils.startQueryForFolder(MESSAGE_LIST_QUERY_TOKEN, null, mType);
    }

    private void showMessages(Cursor cursor) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // mMessageUris and the adapter rows are built in step, so the row at position i belongs to
        // the uri at index i; a null cursor leaves both empty.
        mMessageUris.clear();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // As in the folder list, a nonzero msg_box marks an MMS row.
                boolean isMms = cursor.getLong(cursor.getColumnIndex("msg_box")) != 0;
                // The uri's id comes from the row's _id, so a row with _id 42 and a nonzero
                // msg_box becomes the MMS uri ending in /42.
                mMessageUris.add(ContentUris.withAppendedId(
                        isMms ? Telephony.Mms.CONTENT_URI : Telephony.Sms.CONTENT_URI, id));
                rows.add(MessageUtils.messageRow(this,
                        cursor.getString(cursor.getColumnIndex("address")),
                        cursor.getString(cursor.getColumnIndex("body"))));
            }
            // Closed once every row has been copied into the adapter's maps and the uri list,
            // which is all the list keeps.
            cursor.close();
        }
        setListAdapter(MessageUtils.messageAdapter(this, rows));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_MOVE_TO_FOLDER, 0, R.string.menu_move_to_folder);
        menu.add(0, MENU_MOVE_TO_FAVORITES, 0, R.string.menu_move_to_favorites);
        menu.add(0, MENU_TRASH, 0, R.string.trash);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-pressed row's position selects its message uri.
        final Uri msgUri = mMessageUris.get(
                ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
            case MENU_MOVE_TO_FOLDER:
                showMoveToFolderDialog(msgUri);
                // Returns at once, without requerying, because the dialog's click handler
                // requeries after the move.
                return true;
            case MENU_MOVE_TO_FAVORITES:
                FolderUtils.copyMessageToFavorites(this, msgUri, MESSAGE_FAVORITESBOX, 0);
                break;
            case MENU_TRASH:
                FolderUtils.moveMessageToTrash(this, msgUri, MESSAGE_TRASH, 0);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reloads the list after a star or trash change.
        startQuery();
        return true;
    }

    /** Lists the user folders; the one picked receives the message. */
    private void showMoveToFolderDialog(final Uri msgUri) {
        Cursor cursor = getContentResolver().query(FolderProvider.CONTENT_URI,
                new String[] {"_id", "folder_name"}, null, null, "_id");
        // Both arrays are sized to the row count and filled at each cursor position, so the
        // dialog's index which maps to the folder id at that same index; with no folders the
        // dialog lists nothing.
        final int[] folderIds = new int[cursor.getCount()];
        String[] folderNames = new String[cursor.getCount()];
        while (cursor.moveToNext()) {
            folderIds[cursor.getPosition()] = cursor.getInt(0);
            folderNames[cursor.getPosition()] = cursor.getString(1);
        }
        cursor.close();
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_move_to_folder)
                .setItems(folderNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FolderUtils.moveMessageToFolder(FolderMsgListActivity.this, msgUri,
                                folderIds[which], 0);
                        startQuery();
                    }
                })
                .show();
    }
}
