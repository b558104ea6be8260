/*
 * Stores the user folders in a SQLite table and serves them as a content provider, passing each
 * caller's selection, values and sort order straight to that table. The uri argument does not pick
 * the table. The table is created on first open, with its id sequence seeded so that the first
 * folder gets id 10.
 */
package com.zenletor.mmsfolder.box;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The user folders: _id and folder_name. An id is the box value that the folder's messages
 * carry, so ids start at 10, past the built-in boxes 1 to 9.
 */
public class FolderProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.zenletor.mmsfolder.folders/folders");

	private static final String TABLE = "folders";
	/**
	 * Seeded into sqlite_sequence as 9, because AUTOINCREMENT gives a new row one more than the
	 * larger of that seq and the table's highest id.
	 */
	private static final int FIRST_FOLDER_ID = 10;

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new SQLiteOpenHelper(getContext(), "folders.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_name TEXT)");
				// Runs right after the CREATE TABLE, which is what makes SQLite create
				// sqlite_sequence; the seeded row makes the first insert get id 10, the next 11.
				db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)",
						new Object[] {TABLE, FIRST_FOLDER_ID - 1});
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
		return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLite's insert returns -1 on failure, which the caller receives as a null uri;
		// otherwise the new id, such as 10, is appended to CONTENT_URI.
		return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
