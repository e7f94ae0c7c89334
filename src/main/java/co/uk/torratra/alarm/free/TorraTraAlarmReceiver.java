package co.uk.torratra.alarm.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.data.AlarmRepository;
import co.uk.torratra.alarm.free.morse.MorseSettings;

import java.util.Calendar;

public class TorraTraAlarmReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{			
			// The ID stays 0 when the intent carries no extras. Note the key is "id", not the
			// "_id" used by the edit screen.
			long alarmId = 0;
			final Bundle extras = intent.getExtras();

			if(extras != null)
				alarmId = extras.getLong("id");

			AlarmRepository alarmRepo = new AlarmRepository(context);
			Alarm alarm = alarmRepo.getAlarm(alarmId);

			if (MorseSettings.debug)
				Log.d("AlarmReceiver", "Id:" + alarmId);
			
			// An alarm with alarmId 0 is not shown.
			if (alarm.alarmId == 0)
				return;
			
			Calendar cal = Calendar.getInstance();

			/* Create a new intent based around the showing ShowAlarm activity */
			Intent alarmIntent = new Intent(context, ShowAlarmActivity.class);

			/* start the activity in a new task, clearing any activities above it */
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			/* add the alarm id to the intent so that it is passed to the ShowAlarm activity */
			alarmIntent.putExtra("id", alarmId);			

			/* if alarm has not been set to repeat
			 * or a repeat is set and the current day is one of the days of the week stored in
			 * the alarm, then show the alarm
			 */
			int totalDays = alarm.sunday + alarm.monday + alarm.tuesday +
					alarm.wednesday + alarm.thursday + alarm.friday +
					alarm.saturday;

			// totalDays 0 means no repeat days, so the alarm shows whatever the day. Otherwise it
			// shows only when today's flag is 1. For example, with monday and friday set
			// (totalDays 2), a Tuesday firing shows nothing.
			if (totalDays == 0)
				context.startActivity(alarmIntent);
			else
			{				
				if (MorseSettings.debug)
				{
					Log.d("AlarmReceiver", "Today :" + cal.get(Calendar.DAY_OF_WEEK));
					Log.d("AlarmReceiver", "Record Wednesday :" + alarm.wednesday);
				}
				
				// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so every day has a case.
				switch(cal.get(Calendar.DAY_OF_WEEK))
				{
				case Calendar.SUNDAY:
					if(alarm.sunday == 1)
						context.startActivity(alarmIntent);
					break;
				case Calendar.MONDAY:
					if(alarm.monday == 1)
						context.startActivity(alarmIntent);
					break;
				case Calendar.TUESDAY:
					if(alarm.tuesday == 1)
						context.startActivity(alarmIntent);
					break;
				case Calendar.WEDNESDAY:
					if(alarm.wednesday == 1)
						context.startActivity(alarmIntent);
					break;
				case Calendar.THURSDAY:
					if(alarm.thursday == 1)
						context.startActivity(alarmIntent);
					break;
				case Calendar.FRIDAY:
					if(alarm.friday == 1)
						context.startActivity(alarmIntent);
					break;
				case Calendar.SATURDAY:
					if(alarm.saturday == 1)
						context.startActivity(alarmIntent);
					break;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is swallowed and only logged, so the receiver never throws.
			e.printStackTrace();
		}
	}
}
