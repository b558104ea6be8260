/*
 * Reuses the folder message list to show search results: the query comes from the search intent
 * and matches text anywhere in a message body, newest first.
 */
package com.zenletor.mmsfolder.ui;

import android.app.SearchManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.zenletor.mmsfolder.R;
import com.zenletor.mmsfolder.box.ui.FolderMsgListActivity;

/**
 * The messages whose text holds the search query, in the rows of a folder's message list.
 */
public class SearchActivity extends FolderMsgListActivity {

    private static final Uri sAllMessageUri = Uri.parse("content://mms-sms/complete-conversations");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the title the parent set from its title extra.
        setTitle(getIntent().getStringExtra(SearchManager.QUERY));
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.search_empty);
    }

    /**
     * super.onCreate calls startQuery, so this override replaces the folder query from the start;
     * results reach the list through the inherited handler.
     */
    @Override
    protected void startQuery() {
        mQueryHandler.startQuery(MESSAGE_LIST_QUERY_TOKEN, null, sAllMessageUri, null,
                "body LIKE ?", new String[] {"%" + getIntent().getStringExtra(SearchManager.QUERY) + "%"},
                "date DESC");
    }
}
