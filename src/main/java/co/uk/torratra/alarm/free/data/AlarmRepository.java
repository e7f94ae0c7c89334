/*
 * Wraps the content provider for the rest of the app. insert, update, getAlarm and delete map
 * Alarm objects to ContentValues and back, while getAllAlarms and getActiveAlarms copy provider
 * rows into in-memory MatrixCursors. Every read goes through fromCursor, which also fills the
 * display text through describeDays, using the day names loaded in the constructor.
 * getNextAlarmTime scans the active alarms and computes the earliest upcoming firing time from
 * hour, minute and day flags.
 */
package co.uk.torratra.alarm.free.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import co.uk.torratra.alarm.free.R;

import java.util.Calendar;

public class AlarmRepository {

	/**
	 * The column order must match the Object[] rows built in getAllAlarms and getActiveAlarms, or
	 * values land under the wrong names.
	 */
	private static String COLUMNS[] = { 
		AlarmDbHelper._ID, AlarmDbHelper.DESCRIPTION, 
		AlarmDbHelper.ALARMHOUR, AlarmDbHelper.ALARMMINUTE, 
		AlarmDbHelper.SUN, AlarmDbHelper.MON, 
		AlarmDbHelper.TUE, AlarmDbHelper.WED, 
		AlarmDbHelper.THU, AlarmDbHelper.FRI, 
		AlarmDbHelper.SAT, AlarmDbHelper.SOUND,
		AlarmDbHelper.VIBRATE, AlarmDbHelper.ACTIVE };

	private ContentResolver resolver;
	private String dayNames[];

	public AlarmRepository(Context context) {

		super();
		// describeDays indexes this array from 0 (Sunday) to 6 (Saturday), so the resource needs
		// at least seven entries.
		dayNames = context.getResources().getStringArray(R.array.day_names);
		resolver = context.getContentResolver();
	}

	/**
	 * Writes every field except active and alarmId, so a new row takes the column default for
	 * active. The row id is parsed from the returned URI, stored back into the alarm and returned.
	 */
	public long insert(Alarm alarm) {

		ContentValues values = new ContentValues();

		values.put(AlarmDbHelper.DESCRIPTION, alarm.description);
		values.put(AlarmDbHelper.ALARMHOUR, alarm.hour);
		values.put(AlarmDbHelper.ALARMMINUTE, alarm.minute);

		values.put(AlarmDbHelper.SUN, alarm.sunday);
		values.put(AlarmDbHelper.MON, alarm.monday);
		values.put(AlarmDbHelper.TUE, alarm.tuesday);
		values.put(AlarmDbHelper.WED, alarm.wednesday);
		values.put(AlarmDbHelper.THU, alarm.thursday);
		values.put(AlarmDbHelper.FRI, alarm.friday);
		values.put(AlarmDbHelper.SAT, alarm.saturday);

		values.put(AlarmDbHelper.SOUND, alarm.sound);
		values.put(AlarmDbHelper.VIBRATE, alarm.vibrate);

		// The provider returns CONTENT_URI with the new row id appended, which parseId reads back.
		alarm.alarmId = ContentUris.parseId(resolver.insert(
				AlarmContentProvider.CONTENT_URI, values));

		return alarm.alarmId;
	}

	/**
	 * Joins, with commas and no spaces, the names of days whose flag is exactly 1, Sunday first.
	 * Example: with Monday and Wednesday set it returns dayNames[1] + "," + dayNames[3]. With no
	 * day set it returns the literal "Never".
	 */
	public String describeDays(Alarm alarm) {

		StringBuilder builder = new StringBuilder();

		if (alarm.sunday == 1) {
			builder.append(dayNames[0]);
		}

		if (alarm.monday == 1) {
			// The comma is added only once the builder already holds a name, so the first chosen
			// day never gets a leading comma.
			builder.append(builder.length() > 0 ? "," : "");
			builder.append(dayNames[1]);
		}

		if (alarm.tuesday == 1) {
			builder.append(builder.length() > 0 ? "," : "");
			builder.append(dayNames[2]);
		}

		if (alarm.wednesday == 1) {
			builder.append(builder.length() > 0 ? "," : "");
			builder.append(dayNames[3]);
		}

		if (alarm.thursday == 1) {
			builder.append(builder.length() > 0 ? "," : "");
			builder.append(dayNames[4]);
		}

		if (alarm.friday == 1) {
			builder.append(builder.length() > 0 ? "," : "");
			builder.append(dayNames[5]);
		}

		if (alarm.saturday == 1) {
			builder.append(builder.length() > 0 ? "," : "");
			builder.append(dayNames[6]);
		}

		if (builder.length() == 0) {
			builder.append("Never");
		}

		return builder.toString();
	}

	/**
	 * Returns null when there is no active alarm; otherwise it returns a new Calendar holding the
	 * earliest candidate across all active alarms.
	 */
	public Calendar getNextAlarmTime() {

		Calendar nextAlarm = null;
		Cursor cursor = getActiveAlarms();

		while (cursor.moveToNext()) {
			Alarm alarm = fromCursor(cursor);

			// The seven flags add up to zero for a one-off alarm, which takes the branch below.
			int recurrence = alarm.sunday + alarm.monday + alarm.tuesday
					+ alarm.wednesday + alarm.thursday + alarm.friday
					+ alarm.saturday;

			if (recurrence == 0) {

				Calendar res = Calendar.getInstance();
				res.set(Calendar.HOUR_OF_DAY, alarm.hour);
				res.set(Calendar.MINUTE, alarm.minute);
				res.set(Calendar.SECOND, 0);

				// A time at or before the current instant moves to tomorrow. Example: at 08:00
				// now, an alarm set for 07:30 resolves to 07:30 tomorrow.
				if (res.compareTo(Calendar.getInstance()) <= 0) {
					res.add(Calendar.DAY_OF_MONTH, 1);
				}

				// Calendar.compareTo returns 1 when the kept value is later, so the earlier
				// candidate replaces it.
				if (nextAlarm == null || nextAlarm.compareTo(res) == 1) {
					nextAlarm = Calendar.getInstance();
					nextAlarm.setTimeInMillis(res.getTimeInMillis());
				}

				continue;
			}

			// Recurring alarms start from today's or tomorrow's occurrence, as above, and then
			// walk forward day by day.
			Calendar res = Calendar.getInstance();
			res.set(Calendar.HOUR_OF_DAY, alarm.hour);
			res.set(Calendar.MINUTE, alarm.minute);
			res.set(Calendar.SECOND, 0);

			if (res.compareTo(Calendar.getInstance()) <= 0) {
				res.add(Calendar.DAY_OF_MONTH, 1);
			}

			// Seven steps visit each weekday once. Example: at Monday 09:00, an alarm for 07:00 on
			// Mondays only starts at Tuesday 07:00 and matches next Monday 07:00 on the seventh
			// step.
			for (int i = 0; i < 7; i++) {

				switch (res.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					if (alarm.sunday == 1) {
						if (nextAlarm == null || nextAlarm.compareTo(res) > 0) {
							// The millis are copied into a fresh Calendar because res keeps
							// advancing through the loop.
							nextAlarm = Calendar.getInstance();
							nextAlarm.setTimeInMillis(res.getTimeInMillis());
						}
					}
					break;
				case Calendar.MONDAY:
					if (alarm.monday == 1) {
						if (nextAlarm == null || nextAlarm.compareTo(res) > 0) {
							nextAlarm = Calendar.getInstance();
							nextAlarm.setTimeInMillis(res.getTimeInMillis());
						}
					}
					break;
				case Calendar.TUESDAY:
					if (alarm.tuesday == 1) {
						if (nextAlarm == null || nextAlarm.compareTo(res) > 0) {
							nextAlarm = Calendar.getInstance();
							nextAlarm.setTimeInMillis(res.getTimeInMillis());
						}
					}
					break;
				case Calendar.WEDNESDAY:
					if (alarm.wednesday == 1) {
						if (nextAlarm == null || nextAlarm.compareTo(res) > 0) {
							nextAlarm = Calendar.getInstance();
							nextAlarm.setTimeInMillis(res.getTimeInMillis());
						}
					}
					break;
				case Calendar.THURSDAY:
					if (alarm.thursday == 1) {
						if (nextAlarm == null || nextAlarm.compareTo(res) > 0) {
							nextAlarm = Calendar.getInstance();
							nextAlarm.setTimeInMillis(res.getTimeInMillis());
						}
					}
					break;
				case Calendar.FRIDAY:
					if (alarm.friday == 1) {
						if (nextAlarm == null || nextAlarm.compareTo(res) > 0) {
							nextAlarm = Calendar.getInstance();
							nextAlarm.setTimeInMillis(res.getTimeInMillis());
						}
					}
					break;
				case Calendar.SATURDAY:
					if (alarm.saturday == 1) {
						if (nextAlarm == null || nextAlarm.compareTo(res) > 0) {
							nextAlarm = Calendar.getInstance();
							nextAlarm.setTimeInMillis(res.getTimeInMillis());
						}
					}
					break;
				}
				// Adding to DAY_OF_MONTH rolls over month and year boundaries.
				res.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		cursor.close();
		return nextAlarm;
	}

	/**
	 * Writes every field, including active, and reports whether any row changed. The id goes into
	 * the selection against the base URI, so the provider updates by that selection and notifies
	 * observers of CONTENT_URI.
	 */
	public boolean update(long id, Alarm alarm) {

		ContentValues values = new ContentValues();

		values.put(AlarmDbHelper.DESCRIPTION, alarm.description);
		values.put(AlarmDbHelper.ALARMHOUR, alarm.hour);
		values.put(AlarmDbHelper.ALARMMINUTE, alarm.minute);

		values.put(AlarmDbHelper.SUN, alarm.sunday);
		values.put(AlarmDbHelper.MON, alarm.monday);
		values.put(AlarmDbHelper.TUE, alarm.tuesday);
		values.put(AlarmDbHelper.WED, alarm.wednesday);
		values.put(AlarmDbHelper.THU, alarm.thursday);
		values.put(AlarmDbHelper.FRI, alarm.friday);
		values.put(AlarmDbHelper.SAT, alarm.saturday);

		values.put(AlarmDbHelper.SOUND, alarm.sound);
		values.put(AlarmDbHelper.VIBRATE, alarm.vibrate);

		values.put(AlarmDbHelper.ACTIVE, alarm.active);

		int updateCount = resolver.update(
				AlarmContentProvider.CONTENT_URI, values, "_id=" + id, null);

		return updateCount > 0;
	}

	/**
	 * For an id with no row, this returns a default Alarm with alarmId 0 rather than null.
	 */
	public Alarm getAlarm(long id) {

		Alarm result = new Alarm();
		Uri uri = ContentUris.withAppendedId(
				AlarmContentProvider.CONTENT_URI, id);
		// The null projection makes the provider return every column, which fromCursor needs.
		Cursor cursor = resolver.query(uri, null, null, null, null);

		if (cursor.moveToFirst()) {
			result = fromCursor(cursor);
		}
		cursor.close();
		return result;
	}

	/**
	 * Copies every row into a MatrixCursor so that the provider cursor can be closed before
	 * returning; the caller must close the returned cursor.
	 */
	public Cursor getAllAlarms() {

		MatrixCursor mtx = new MatrixCursor(COLUMNS);

		Uri uri = Uri.withAppendedPath(
				AlarmContentProvider.CONTENT_URI, "all");
		Cursor cursor = resolver.query(uri, null, null, null, null);

		while (cursor.moveToNext()) {
			Alarm alarm = fromCursor(cursor);

			mtx.addRow(new Object[] {
					alarm.alarmId,
					alarm.description,
					alarm.hour,
					alarm.minute,
					alarm.sunday,
					alarm.monday,
					alarm.tuesday,
					alarm.wednesday,
					alarm.thursday,
					alarm.friday,
					alarm.saturday,
					alarm.sound,
					alarm.vibrate,
					alarm.active
				});
		}
		cursor.close();
		return mtx;
	}

	public void delete(long id) {

		Uri uri = ContentUris.withAppendedId(
				AlarmContentProvider.CONTENT_URI, id);
		// The provider takes the id from the URI path and ignores this selection.
		resolver.delete(uri, "_id=" + id, null);
	}

	/**
	 * Reads all fourteen columns by name, so the cursor must contain each of them, as the
	 * MatrixCursors here and the default provider projection do.
	 */
	public Alarm fromCursor(Cursor cursor) {

		Alarm alarm = new Alarm();

		alarm.alarmId = cursor.getLong(cursor.getColumnIndex(AlarmDbHelper._ID));
		alarm.description = cursor.getString(cursor.getColumnIndex(AlarmDbHelper.DESCRIPTION));
		alarm.hour = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.ALARMHOUR));
		alarm.minute = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.ALARMMINUTE));

		alarm.active = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.ACTIVE));

		alarm.sunday = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.SUN));
		alarm.monday = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.MON));
		alarm.tuesday = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.TUE));
		alarm.wednesday = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.WED));
		alarm.thursday = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.THU));
		alarm.friday = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.FRI));
		alarm.saturday = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.SAT));

		alarm.sound = cursor.getString(cursor.getColumnIndex(AlarmDbHelper.SOUND));
		alarm.vibrate = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.VIBRATE));

		// This must come after the seven day fields are set, because describeDays reads them.
		alarm.daysText = describeDays(alarm);

		// dayFlags repeats the day columns as an array, with Sunday at index 0.
		alarm.dayFlags[0] = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.SUN));
		alarm.dayFlags[1] = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.MON));
		alarm.dayFlags[2] = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.TUE));
		alarm.dayFlags[3] = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.WED));
		alarm.dayFlags[4] = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.THU));
		alarm.dayFlags[5] = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.FRI));
		alarm.dayFlags[6] = cursor.getInt(cursor.getColumnIndex(AlarmDbHelper.SAT));

		return alarm;
	}
	
	/**
	 * Works like getAllAlarms, but over the active URI, so it only yields rows with active=1.
	 */
	public Cursor getActiveAlarms() {
		
		MatrixCursor mtx = new MatrixCursor(COLUMNS);
		Alarm alarm;
		
		Uri uri = Uri.withAppendedPath(
				AlarmContentProvider.CONTENT_URI, "active");
		Cursor cursor = resolver.query(uri, null, null, null, null);
		
		while (cursor.moveToNext()) {
			
			alarm = fromCursor(cursor);
			
			mtx.addRow(new Object[] {
					alarm.alarmId,
					alarm.description,
					alarm.hour,
					alarm.minute,
					alarm.sunday,
					alarm.monday,
					alarm.tuesday,
					alarm.wednesday,
					alarm.thursday,
					alarm.friday,
					alarm.saturday,
					alarm.sound,
					alarm.vibrate,
					alarm.active
			});
		}
		cursor.close();
		return mtx;
	}
}
