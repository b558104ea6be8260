/*
 * Runs SearchActivity on ACTION_SEARCH intents carrying a query. It checks that matching SMS and
 * MMS bodies are listed as "sender body" rows, and that a query with no match leaves the list
 * empty and shows the empty view's message.
 */
package com.zenletor.mmsfolder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenletor.mmsfolder.Messages;
import com.zenletor.mmsfolder.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() {
        Messages.setUpDevice();
    }

    /**
     * Starts the activity as the search system would, with the query in the SearchManager.QUERY
     * extra.
     */
    private static SearchActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(
                RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheMessagesHoldingTheQueryOrSaysNoneMatch() {
        Messages.addSms(1, "5550101", "Lunch at noon?", 1, 0);
        Messages.addSms(2, "5550102", "no, lunch is off", 1, 0);
        Messages.addSms(1, "5550101", "See you", 1, 0);
        Messages.addMms(1, "Lunch photos", 0);

        SearchActivity found = search("lunch");
        SearchActivity none = search("dinner");

        // "lunch" matches regardless of case and box: two SMS and the MMS, but not "See you", so
        // three rows.
        assertTrue(Device.waitFor(() -> Messages.rows(found).size() == 3));
        assertTrue(Messages.rows(found).containsAll(List.of("5550101 Lunch at noon?",
                "5550102 no, lunch is off", "5550199 Lunch photos")));
        // An empty result sets no rows to wait for, so the adapter being set marks the end of the
        // search.
        assertTrue(Device.waitFor(() -> none.getListAdapter() != null));
        assertTrue(Messages.rows(none).isEmpty());
        TextView empty = (TextView) none.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No messages match.", empty.getText().toString());
    }
}
