/*
 * Creates the SQLite file holding the single alarm table. It publishes the table and column names
 * that the provider and repository use for SQL, projections and ContentValues.
 */
package co.uk.torratra.alarm.free.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmDbHelper extends SQLiteOpenHelper {

	/**
	 * onUpgrade does nothing, so raising this value changes no existing schema.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public static String TABLE = "alarm";
	public static String _ID = "_id";
	
	public static String DESCRIPTION = "description";
	public static String ALARMHOUR = "alarmhour";
	public static String ALARMMINUTE = "alarmminute";
	
	public static String SUN = "sun";
	public static String MON = "mon";
	public static String TUE = "tue";
	public static String WED = "wed";
	public static String THU = "thu";
	public static String FRI = "fri";
	public static String SAT = "sat";
	public static String SOUND = "sound";
	public static String VIBRATE = "vibrate";
	
	public static String ACTIVE = "active";
	/**
	 * This is the default projection for provider queries when the caller passes none; the
	 * trailing comma adds no element.
	 */
	public static String COLUMNS[] = { _ID, DESCRIPTION, ALARMHOUR, ALARMMINUTE, SUN, MON, TUE, WED, THU, FRI, SAT, SOUND, VIBRATE, ACTIVE, };

	public AlarmDbHelper(Context context) {
		super(context, "torratra_alarm.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Column defaults fill whatever an insert omits. AlarmRepository.insert sends no active
		// value, so new rows start active at 1, and vibrate also defaults to 1.
		String createString = 
				"CREATE TABLE " + TABLE + " (" + 
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				DESCRIPTION + " TEXT NOT NULL DEFAULT '', " + 
				ALARMHOUR + " INTEGER NOT NULL DEFAULT 0, "	+
				ALARMMINUTE + " INTEGER NOT NULL DEFAULT 0, " + 
				SUN + " INTEGER NOT NULL DEFAULT 0, " + 
				MON + " INTEGER NOT NULL DEFAULT 0, " + 
				TUE + " INTEGER NOT NULL DEFAULT 0, " + 
				WED + " INTEGER NOT NULL DEFAULT 0, " + 
				THU + " INTEGER NOT NULL DEFAULT 0, " + 
				FRI + " INTEGER NOT NULL DEFAULT 0, " + 
				SAT + " INTEGER NOT NULL DEFAULT 0, " +
				SOUND + " TEXT NOT NULL DEFAULT '', " +
				VIBRATE + " INTEGER NOT NULL DEFAULT 1, " +
				ACTIVE + " INTEGER NOT NULL DEFAULT 1);";

		db.execSQL(createString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
