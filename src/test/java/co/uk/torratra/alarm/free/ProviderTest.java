/*
 * Tests the alarm content provider through the ContentResolver, using the "all" and "active" paths
 * and single-row id paths under CONTENT_URI. It also checks two rules the alarms rest on: a
 * one-off alarm set for the current minute is due the next day, and text is encoded as Morse
 * vibration timings.
 */
package co.uk.torratra.alarm.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.data.AlarmContentProvider;
import co.uk.torratra.alarm.free.morse.MorseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The alarm provider, and the rules the alarms rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private final ContentResolver resolver = Alarms.context().getContentResolver();
	private final Uri alarms = AlarmContentProvider.CONTENT_URI;

	/**
	 * Stores a row at hour 6 with the given description and active flag, and returns the new row's
	 * URI.
	 */
	private Uri insert(String description, int active) {
		ContentValues values = new ContentValues();
		values.put("description", description);
		values.put("alarmhour", 6);
		values.put("active", active);
		return resolver.insert(alarms, values);
	}

	/**
	 * Counts the rows under a path appended to CONTENT_URI, closing the cursor afterwards.
	 */
	private int count(String path) {
		try (Cursor cursor = resolver.query(Uri.withAppendedPath(alarms, path), null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void providerInsertsQueriesUpdatesAndDeletesRows() {
		Uri first = insert("First", 1);
		// The first row in the empty table gets id 1, returned as that id appended to CONTENT_URI.
		assertEquals(Uri.withAppendedPath(alarms, "1"), first);
		insert("Second", 0);
		assertEquals(2, count("all"));
		// The "active" path counts only rows whose active is 1.
		assertEquals(1, count("active"));
		try (Cursor one = resolver.query(first, null, null, null, null)) {
			one.moveToFirst();
			assertEquals(1, one.getCount());
			assertEquals("First", one.getString(one.getColumnIndex("description")));
		}

		// The selection and sort order pass through on the "all" path. Both rows have hour 6, and
		// descending description puts "Second" first.
		try (Cursor sorted = resolver.query(Uri.withAppendedPath(alarms, "all"), null, "alarmhour=?", new String[] { "6" }, "description DESC")) {
			sorted.moveToFirst();
			assertEquals(2, sorted.getCount());
			assertEquals("Second", sorted.getString(sorted.getColumnIndex("description")));
		}

		ContentValues active = new ContentValues();
		active.put("active", 1);
		// An update on the base URI with an _id selection changes exactly the one row.
		assertEquals(1, resolver.update(alarms, active, "_id=?", new String[] { "2" }));
		assertEquals(2, count("active"));

		// A delete on the "all" path removes nothing, while a delete by id removes that row.
		assertEquals(0, resolver.delete(Uri.withAppendedPath(alarms, "all"), null, null));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals(1, count("all"));
		assertEquals(0, count(String.valueOf(ContentUris.parseId(first))));

		// The two list paths report the directory type. An id URI has no type and throws, and an
		// unknown path throws on delete.
		assertEquals("vnd.android.cursor.dir", resolver.getType(Uri.withAppendedPath(alarms, "all")));
		assertEquals("vnd.android.cursor.dir", resolver.getType(Uri.withAppendedPath(alarms, "active")));
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(first));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(Uri.withAppendedPath(alarms, "x"), null, null));
	}

	@Test
	public void oneOffAlarmAtAPassedTimeIsDueTomorrow() {
		Calendar now = Calendar.getInstance();
		// Set for the current hour and minute, which the clock has already reached.
		Alarm alarm = Alarms.add(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "", true);
		AlarmUtil.scheduleAlarm(Alarms.context(), alarm);

		// Expected at the same hour and minute tomorrow, with seconds and milliseconds cleared,
		// compared in whole seconds.
		Calendar tomorrow = (Calendar) now.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		Calendar next = Alarms.repository().getNextAlarmTime();
		assertEquals(tomorrow.getTimeInMillis() / 1000, next.getTimeInMillis() / 1000);
		assertEquals(tomorrow.getTimeInMillis() / 1000, Alarms.scheduled(alarm.alarmId).triggerAtTime / 1000);
	}

	@Test
	public void morseCodeSeparatesMarksLettersAndWords() {
		// Patterns alternate wait and vibrate times, starting with a wait of 0. In "E E", the dot
		// is 250, the gap between words is 1750 and the pattern ends with 0. In " TA ", the
		// leading space adds nothing and the trailing one adds the word gap. The dash in T is 750,
		// followed by a letter gap of 750, and the gap inside A is 250. V is three dots and a
		// dash, separated by 250 gaps.
		assertArrayEquals(new long[] { 0, 250, 1750, 250, 0 }, MorseCode.encode("E E"));
		assertArrayEquals(new long[] { 0, 750, 750, 250, 250, 750, 1750, 0 }, MorseCode.encode(" TA "));
		assertArrayEquals(new long[] { 0, 250, 250, 250, 250, 250, 250, 750, 0 }, MorseCode.encode("V"));
	}
}
