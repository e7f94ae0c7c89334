package co.uk.torratra.alarm.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.data.AlarmRepository;

/**
 * Receiver necessary to re-enable alarms when the phone is restarted
 *
 */

public class AlarmBootReceiver extends BroadcastReceiver
{
	/**
	 * Resets alarms when the phone is restarted
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only rows with active == 1 are rescheduled. Inactive alarms stay off after a restart.
		AlarmRepository alarmRepo = new AlarmRepository(context);
		Cursor cursor = alarmRepo.getAllAlarms();
		while (cursor.moveToNext())
		{
			Alarm alarm = alarmRepo.fromCursor(cursor);

			if (alarm.active == 1)
				AlarmUtil.scheduleAlarm(context, alarm);
		}
		// The cursor is closed only after every row has been read.
		cursor.close();

		// The widget update is scheduled even when no alarm is active.
		AlarmUtil.scheduleWidgetUpdate(context);
	}
}
