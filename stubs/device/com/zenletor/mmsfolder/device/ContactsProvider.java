// Stand-in of the device's contacts provider (content://contacts/phones) for the Robolectric host,
// where no such provider exists; it is a test fixture, not a defect of the app.
package com.zenletor.mmsfolder.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/** Phone entries (_id, name, display_name, number) on an in-memory SQLite database. */
public class ContactsProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name keeps the phones table in memory, so entries vanish with the
        // database, unlike the device's contacts provider, which keeps them on storage.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT, display_name TEXT, number TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkPhones(uri);
        return helper.getReadableDatabase().query("phones", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkPhones(uri);
        ContentValues v = new ContentValues(values);
        // Either name column fills the other, as the app reads display_name.
        if (!v.containsKey("display_name")) {
            v.put("display_name", v.getAsString("name"));
        }
        if (!v.containsKey("name")) {
            v.put("name", v.getAsString("display_name"));
        }
        long id = helper.getWritableDatabase().insertOrThrow("phones", null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes throw here, where the device's contacts provider carries them out.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static void checkPhones(Uri uri) {
        if (!uri.getPathSegments().equals(List.of("phones"))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
