/*
 * Serves the alarm table through three URI forms (all, active and a numeric id), matched to codes
 * 1, 2 and 3. onCreate opens one writable database that the other methods share. query turns the
 * code into a WHERE clause, and delete removes rows only for an id URI. insert, update and delete
 * notify the content resolver afterwards so that observers see the change.
 */
package co.uk.torratra.alarm.free.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class AlarmContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://co.uk.torratra.alarm.free.provider/alarms");
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	private AlarmDbHelper dbHelper;
	private SQLiteDatabase db;

	static {
		URI_MATCHER.addURI("co.uk.torratra.alarm.free.provider", "alarms/all", 1);
		URI_MATCHER.addURI("co.uk.torratra.alarm.free.provider", "alarms/active", 2);
		// '#' matches only digits, so the all and active paths can never be read as an id.
		URI_MATCHER.addURI("co.uk.torratra.alarm.free.provider", "alarms/#", 3);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		long id = 0;
		int result = 0;
		
		switch (URI_MATCHER.match(uri)) {
			case 1:
			// Bulk deletes fall through to the break and return 0.
			case 2:
				// not implemented
				break;
			case 3:
				id = Long.parseLong(uri.getLastPathSegment());
				// The row comes from the id in the path; the caller's selection is ignored.
				result = db.delete(AlarmDbHelper.TABLE, AlarmDbHelper._ID + "=" + id, selectionArgs);
				// Notify ContentResolver that underlying data has changed
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri.toString());
		}
		
		return result;
	}

	@Override
	public String getType(Uri uri) {

		switch (URI_MATCHER.match(uri)) {
			case 1:
			case 2:
				// An id URI has no type here and throws just like an unmatched one.
				return "vnd.android.cursor.dir";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri.toString());
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		         
		// Insert row into database
		long rowId = db.insert(AlarmDbHelper.TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so any id that is not positive raises
		// SQLException.
		if (rowId > 0) {
			Uri instanceUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(instanceUri, null);
			return instanceUri;
		}
		throw new SQLException("Insert failure " + uri);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new AlarmDbHelper(getContext());
		db = dbHelper.getWritableDatabase();
		return db != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		// There is no default case, so an unmatched URI keeps the caller's selection and queries
		// the table as given.
		switch (URI_MATCHER.match(uri)) {
			case 1: // all
				break;
			case 2:  // active
				// Example: selection "alarmhour>6" becomes "alarmhour>6 AND active=1", and an
				// empty one becomes "active=1".
				selection = TextUtils.isEmpty(selection) ? AlarmDbHelper.ACTIVE + "=1" : selection
					+ " AND " + AlarmDbHelper.ACTIVE + "=1";
				break;
			case 3: // instance
				// Any caller selection is replaced by the id from the path.
				selection = "_id=" + uri.getLastPathSegment();
				break;
		}	
		
		// A null or empty projection falls back to every column, which AlarmRepository.fromCursor
		// relies on.
		projection = projection == null || projection.length == 0 ? AlarmDbHelper.COLUMNS : projection;
		
		return db.query(AlarmDbHelper.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// The URI is not matched, so the selection alone picks the rows to change.
		int updateCount = db.update(AlarmDbHelper.TABLE, values, selection, selectionArgs);
	    // Notify ContentResolver that underlying data has changed
	    getContext().getContentResolver().notifyChange(uri, null);
	    return updateCount;
	}
}
