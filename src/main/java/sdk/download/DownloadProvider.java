/*
 * Backs the downloads table with a SQLite database that onCreate opens and every other method
 * uses. A URI with more than one path segment addresses one row by its last segment, which becomes
 * the _id argument. Every write then notifies observers of the whole downloads URI, which is how
 * the service learns of new and changed rows.
 */
package sdk.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/*
 * The downloads table: "downloads" is every row, "downloads/<id>" one.
 */
public class DownloadProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// CREATE IF NOT EXISTS keeps rows across restarts; new rows start at status 190, the
		// pending value, with zero byte counts.
		db = getContext().openOrCreateDatabase("downloads.db", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
				+ " hint TEXT, description TEXT, destination INTEGER, _data TEXT, status INTEGER DEFAULT 190,"
				+ " total_bytes INTEGER DEFAULT 0, current_bytes INTEGER DEFAULT 0, data_6 TEXT, data_10 TEXT,"
				+ " iswebicon INTEGER)");
		return true;
	}

	/**
	 * Gives {"5"} for downloads/5 and null for the bare downloads URI, so query returns every row
	 * in the second case.
	 */
	private static String[] id(Uri uri) {
		return uri.getPathSegments().size() > 1 ? new String[] { uri.getLastPathSegment() } : null;
	}

	private int changed(int rows) {
		getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
		return rows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("downloads", projection, id(uri) != null ? "_id=?" : null, id(uri), null, null, null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id passes through changed, so observers are told before the caller gets
		// downloads/<id> back.
		return ContentUris.withAppendedId(Downloads.CONTENT_URI, changed((int) db.insert("downloads", null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return changed(db.update("downloads", values, "_id=?", id(uri)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return changed(db.delete("downloads", "_id=?", id(uri)));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
