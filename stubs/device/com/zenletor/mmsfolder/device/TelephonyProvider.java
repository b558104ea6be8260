// Stand-in of the device's telephony provider (sms, mms, mms-sms) for the Robolectric host,
// where no such provider exists; it is a test fixture, not a defect of the app.
package com.zenletor.mmsfolder.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

/** SMS, MMS and combined message views on an in-memory SQLite database. */
public class TelephonyProvider extends ContentProvider {

    /** Uri notified on every change, matched by observers of content://mms-sms. */
    public static final Uri MMS_SMS_ROOT = Uri.parse("content://mms-sms/");

    private static final String[] SMS_BOXES =
            {"inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final int SMS = 1;
    private static final int SMS_BOX = 2;
    private static final int SMS_ID = 3;
    private static final int MMS = 4;
    private static final int MMS_ID = 5;
    private static final int COMPLETE = 6;
    private static final int DRAFT = 7;
    private static final int CONVERSATIONS = 8;

    /** Combined-row column lists; the CASTs keep INTEGER affinity so "msg_box = ?" matches. */
    private static final String SMS_ROWS = "SELECT _id, read, CAST(NULL AS INTEGER) AS msg_box,"
            + " type, locked, thread_id, address, body, date FROM sms";
    private static final String MMS_ROWS = "SELECT _id, read, msg_box, CAST(NULL AS INTEGER)"
            + " AS type, locked, thread_id, address, sub AS body, date FROM mms";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        for (String box : SMS_BOXES) {
            MATCHER.addURI("sms", box, SMS_BOX);
        }
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms-sms", "complete-conversations", COMPLETE);
        MATCHER.addURI("mms-sms", "draft", DRAFT);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name keeps every table in memory, so messages and threads vanish with
        // the database, unlike the device's telephony provider, which stores them.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // A thread here holds exactly one address, and threadFor reuses it only on an
                // exact address match; the device's provider keys threads by their set of
                // recipients.
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " address TEXT UNIQUE)");
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, address TEXT, body TEXT, date INTEGER,"
                        + " read INTEGER DEFAULT 0, type INTEGER, locked INTEGER DEFAULT 0,"
                        + " error_code INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, address TEXT, sub TEXT, date INTEGER,"
                        + " read INTEGER DEFAULT 0, msg_box INTEGER, locked INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW messages AS " + SMS_ROWS + " UNION ALL " + MMS_ROWS);
                db.execSQL("CREATE VIEW conversations AS SELECT m.thread_id AS _id,"
                        + " t.address AS address, (SELECT body FROM messages x"
                        // Of messages stamped in the same millisecond, the last one written.
                        + " WHERE x.thread_id = m.thread_id ORDER BY date DESC, _id DESC LIMIT 1)"
                        + " AS snippet,"
                        + " MAX(m.date) AS date, COUNT(*) AS message_count, MIN(m.read) AS read"
                        + " FROM messages m LEFT JOIN threads t ON t._id = m.thread_id"
                        + " WHERE m.thread_id IS NOT NULL GROUP BY m.thread_id");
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
        Target t = target(uri, selection, selectionArgs);
        return helper.getReadableDatabase().query(t.table, projection, t.where, t.args,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (match == SMS_BOX) {
            v.put("type", boxOf(uri));
        } else if (match != SMS && match != MMS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (!v.containsKey("thread_id") && v.getAsString("address") != null) {
            v.put("thread_id", threadFor(v.getAsString("address")));
        }
        if (!v.containsKey("date")) {
            v.put("date", System.currentTimeMillis());
        }
        String table = match == MMS ? "mms" : "sms";
        long id = helper.getWritableDatabase().insertOrThrow(table, null, v);
        notifyChanged(uri);
        return ContentUris.withAppendedId(Uri.parse("content://" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        if (!t.table.equals("sms") && !t.table.equals("mms")) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        int count = helper.getWritableDatabase().update(t.table, values, t.where, t.args);
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        int match = MATCHER.match(uri);
        if (match == COMPLETE || match == CONVERSATIONS) {
            // The selection names combined columns (msg_box, type), so it runs on each row list.
            String where = selection == null ? "1" : selection;
            count = db.delete("sms", "_id IN (SELECT _id FROM (" + SMS_ROWS + ") WHERE "
                    + where + ")", selectionArgs);
            count += db.delete("mms", "_id IN (SELECT _id FROM (" + MMS_ROWS + ") WHERE "
                    + where + ")", selectionArgs);
        } else {
            Target t = target(uri, selection, selectionArgs);
            if (!t.table.equals("sms") && !t.table.equals("mms")) {
                throw new IllegalArgumentException("Cannot delete " + uri);
            }
            count = db.delete(t.table, t.where, t.args);
        }
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, where the device's telephony provider answers its uris with
        // MIME types.
        return null;
    }

    /** Table and full where clause that a uri and the caller's selection address. */
    private static final class Target {
        final String table;
        final String where;
        final String[] args;

        Target(String table, String where, String[] args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }
    }

    private Target target(Uri uri, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case SMS:
                return new Target("sms", selection, args);
            case SMS_BOX:
                return and("sms", selection, args, "type = ?", String.valueOf(boxOf(uri)));
            case SMS_ID:
                return and("sms", selection, args, "_id = ?", uri.getLastPathSegment());
            case MMS:
                return new Target("mms", selection, args);
            case MMS_ID:
                return and("mms", selection, args, "_id = ?", uri.getLastPathSegment());
            case COMPLETE:
                return new Target("messages", selection, args);
            case DRAFT:
                return and("messages", selection, args, "(type = ? OR msg_box = ?)", "3", "3");
            case CONVERSATIONS:
                return new Target("conversations", selection, args);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /** Adds a clause with its own parameters after the caller's selection and arguments. */
    private static Target and(String table, String selection, String[] args, String clause,
            String... values) {
        String where = selection == null || selection.isEmpty()
                ? clause : "(" + selection + ") AND " + clause;
        String[] all = args == null ? new String[0] : args;
        all = Arrays.copyOf(all, all.length + values.length);
        System.arraycopy(values, 0, all, all.length - values.length, values.length);
        return new Target(table, where, all);
    }

    private static int boxOf(Uri uri) {
        return Arrays.asList(SMS_BOXES).indexOf(uri.getLastPathSegment()) + 1;
    }

    /** Thread id of an address, allocating a new thread when it has none. */
    private long threadFor(String address) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor c = db.query("threads", new String[] {"_id"}, "address = ?",
                new String[] {address}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db.insertOrThrow("threads", null, v);
    }

    private void notifyChanged(Uri uri) {
        getContext().getContentResolver().notifyChange(MMS_SMS_ROOT, null);
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
