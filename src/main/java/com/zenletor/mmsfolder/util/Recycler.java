/*
 * Checks SMS counts per conversation against a fixed limit of 200, and reads whether auto-delete
 * is on.
 */
package com.zenletor.mmsfolder.util;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import java.util.HashMap;

/**
 * The storage limit of conversations: how many SMS one conversation may hold.
 */
public class Recycler {

    public static final String AUTO_DELETE = "pref_key_auto_delete";
    public static final int SMS_MESSAGE_LIMIT = 200;

    public static boolean isAutoDeleteEnabled(Context context) {
        // Off unless the user has turned the setting on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTO_DELETE, false);
    }

    /** True when some conversation holds more SMS than the limit. */
    public static boolean checkForThreadsOverLimit(Context context) {
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {"thread_id"}, null, null, null);
        // No cursor counts as no conversation over the limit.
        if (cursor == null) {
            return false;
        }
        HashMap<Long, Integer> counts = new HashMap<Long, Integer>();
        boolean overLimit = false;
        // Stops reading at the first conversation to pass the limit: its 201st SMS makes merge
        // return 201, which exceeds 200.
        while (!overLimit && cursor.moveToNext()) {
            int count = counts.merge(cursor.getLong(0), 1, Integer::sum);
            overLimit = count > SMS_MESSAGE_LIMIT;
        }
        cursor.close();
        return overLimit;
    }
}
