/*
 * Lists the conversations, reloading them each time the activity starts and rebuilding the adapter
 * once the load finishes. The options menu offers only the settings screen.
 */
package com.zenletor.mmsfolder.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.zenletor.mmsfolder.R;
import com.zenletor.mmsfolder.data.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The conversations, one row each with the other party and the latest text; shown in place of
 * the folder list when folder mode is off.
 */
public class ConversationList extends ListActivity {

    private static final int MENU_PREFERENCES = 4;

    @Override
    protected void onStart() {
        super.onStart();
        // The Runnable runs on the main thread after init's background load, so it may set the
        // adapter; rows keep the newest-first order in which init loads them.
        Conversation.init(this, new Runnable() {
            public void run() {
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                // getAll returns the list the just-finished load stored, and messageRow turns each
                // address into a contact name where one exists.
                for (Conversation conversation : Conversation.getAll()) {
                    rows.add(MessageUtils.messageRow(ConversationList.this,
                            conversation.getAddress(), conversation.getSnippet()));
                }
                setListAdapter(MessageUtils.messageAdapter(ConversationList.this, rows));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(
                android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items fall through to the platform's handling.
        if (item.getItemId() == MENU_PREFERENCES) {
            startActivity(new Intent(this, MessagingPreferenceActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
