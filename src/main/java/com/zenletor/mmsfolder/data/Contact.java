package com.zenletor.mmsfolder.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;

import java.util.HashMap;

/**
 * Looks up the name the contacts provider holds for a phone number, cached by number.
 */
public class Contact {

    private static final HashMap<String, String> sNames = new HashMap<String, String>();

    /**
     * The contact's name for the number, or the number itself when no contact has it.
     */
    public static synchronized String getName(Context context, String number) {
        if (number == null) {
            return "";
        }
        String name = sNames.get(number);
        if (name == null) {
            name = number;
            Cursor cursor = context.getContentResolver().query(Contacts.Phones.CONTENT_URI,
                    new String[] {Contacts.PeopleColumns.DISPLAY_NAME},
                    Contacts.PhonesColumns.NUMBER + "=?", new String[] {number}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
            sNames.put(number, name);
        }
        return name;
    }

    /** Empties the cache, so a changed name shows on the next lookup. */
    public static synchronized void invalidateCache() {
        sNames.clear();
    }
}
