package com.zenletor.mmsfolder.ui;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.zenletor.mmsfolder.data.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageUtils {

    /**
     * Runs the callback once the read report for the message is handled. This app holds no MMS
     * transport to send read reports through, so there is nothing to send first.
     */
    public static void handleReadReport(Context context, long threadId, int status,
            Runnable callback) {
        callback.run();
    }

    /** A row of a message list: who (the contact's name, else the number) and the text. */
    public static Map<String, String> messageRow(Context context, String address, String text) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("who", Contact.getName(context, address));
        row.put("text", text);
        return row;
    }

    /** Shows rows made by messageRow, two lines each. */
    public static ListAdapter messageAdapter(Context context, List<Map<String, String>> rows) {
        return new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
                new String[] {"who", "text"}, new int[] {android.R.id.text1, android.R.id.text2});
    }
}
