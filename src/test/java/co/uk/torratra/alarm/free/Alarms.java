/*
 * Test helper shared by the other test classes. It gives the application context, a new
 * AlarmRepository on each call, a way to store alarms with chosen days and active state, and a
 * lookup of what the shadowed AlarmManager holds for an alarm id.
 */
package co.uk.torratra.alarm.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.data.AlarmRepository;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Test helper: stores alarms and finds what AlarmManager holds for them. */
class Alarms {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static AlarmRepository repository() {
		return new AlarmRepository(context());
	}

	/** Stores an alarm; days are 0 (Sunday) to 6 (Saturday). */
	static Alarm add(int hour, int minute, String description, boolean active, int... days) {
		Alarm alarm = new Alarm();
		alarm.hour = hour;
		alarm.minute = minute;
		alarm.description = description;
		// Every alarm stored here gets this sound, which RingingTest registers with the media
		// player shadow.
		alarm.sound = "content://media/internal/audio/media/7";
		for (int day : days) {
			// Day numbers outside 0 to 6 match no case and are ignored.
			switch (day) {
			case 0: alarm.sunday = 1; break;
			case 1: alarm.monday = 1; break;
			case 2: alarm.tuesday = 1; break;
			case 3: alarm.wednesday = 1; break;
			case 4: alarm.thursday = 1; break;
			case 5: alarm.friday = 1; break;
			case 6: alarm.saturday = 1; break;
			}
		}
		// The insert fills in alarm.alarmId. active is then set and written by an update, and the
		// row is read back so callers get what the store holds.
		repository().insert(alarm);
		alarm.active = active ? 1 : 0;
		repository().update(alarm.alarmId, alarm);
		return repository().getAlarm(alarm.alarmId);
	}

	/** The alarm AlarmManager holds for this alarm id, or null. */
	static ScheduledAlarm scheduled(long alarmId) {
		AlarmManager manager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		// Matches on the long extra "id" in each scheduled PendingIntent's saved intent and
		// returns the first match. Entries with no operation are skipped.
		for (ScheduledAlarm scheduled : shadowOf(manager).getScheduledAlarms()) {
			if (scheduled.operation != null
					&& shadowOf(scheduled.operation).getSavedIntent().getLongExtra("id", -1) == alarmId)
				return scheduled;
		}
		return null;
	}
}
