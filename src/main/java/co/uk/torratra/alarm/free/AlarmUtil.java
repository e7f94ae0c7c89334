/*
 * Schedules and cancels alarm broadcasts through AlarmManager, keeps one ongoing "next alarm"
 * notification in step with them, refreshes home-screen widgets and builds the ad request.
 * scheduleAlarm first redraws the widgets, then cancels or sets a broadcast PendingIntent keyed by
 * the alarm id, and always ends in refreshNotification. refreshNotification reads the active
 * alarms and the next stored time from AlarmRepository, lets an earlier snooze take its place,
 * broadcasts whether any alarm is set, and then posts or removes the notification.
 * scheduleWidgetUpdate arms a single widget refresh at the start of the next minute, and
 * buildAdRequest builds one AdRequest and keeps it in a static field.
 */
package co.uk.torratra.alarm.free;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.uk.torratra.alarm.free.appwidget.AlarmAppWidgetProvider;
import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.data.AlarmRepository;
import co.uk.torratra.alarm.free.morse.MorseSettings;

import com.google.android.gms.ads.AdRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmUtil {
	/**
	 * Fixed request code for the widget-update PendingIntent, so each scheduleWidgetUpdate call
	 * rebuilds the same pending broadcast and the new setExact replaces the earlier one.
	 */
	private static int requestCode = 11121972;
	/**
	 * Built lazily by buildAdRequest and then shared by every caller in the process.
	 */
	private static AdRequest adRequest = null;

	/**
	 * An inactive alarm (active == 0) is cancelled; otherwise it is set as a one-off when no
	 * weekday flag is set, or as a daily repeat. Both paths use the alarm id cast to int as the
	 * request code on an intent for the same receiver, so a cancel matches the earlier set,
	 * because PendingIntent matching ignores extras.
	 */
	public static void scheduleAlarm(Context context, Alarm alarm) {
		AlarmUtil.updateWidgets(context);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		if (alarm.active == 0) {
			Intent intent = new Intent(context, TorraTraAlarmReceiver.class);
			intent.putExtra("id", alarm.alarmId);
			PendingIntent sender = PendingIntent.getBroadcast(context, (int)alarm.alarmId, intent, 0);

			if (MorseSettings.debug)
				Log.v("ALARMUTIL", "Cancel Alarm : " + alarm.alarmId);

			alarmManager.cancel(sender);
		} else {
			// Turn on daily alarm - or one off alarm
			{ // Turn on alarm
				PendingIntent sender;
				int reqCode = (int) alarm.alarmId;
                Intent intent = new Intent(context, TorraTraAlarmReceiver.class);
				intent.putExtra("id", alarm.alarmId);
                sender = PendingIntent.getBroadcast(context, reqCode, intent, 0);

                if (MorseSettings.debug)
					Log.v("ALARMUTIL", "Set Alarm : " + alarm.alarmId);

				// one off alarm if no days selected.
				if ((alarm.sunday + alarm.monday + alarm.tuesday + alarm.wednesday + alarm.thursday + alarm.friday + alarm.saturday) == 0) {
					// Builds today's hour:minute:00, keeping the current milliseconds. For
					// example, at 10:00 an alarm for 07:30 is already past, so it moves to 07:30
					// tomorrow. A time equal to now also moves a day ahead because the test is <=
					// 0.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
					calendar.set(Calendar.MINUTE, alarm.minute);
					calendar.set(Calendar.SECOND, 0);
					if (calendar.compareTo(Calendar.getInstance()) <= 0) {
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					}

					// In debug mode the computed time is thrown away and the alarm fires 4 seconds
					// from now.
					if(MorseSettings.debug){
                        // check in 4 seconds
                        calendar = Calendar.getInstance();
                        calendar.add(Calendar.SECOND, 4);
                    }

					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
				} else {
					// The first trigger is the next hour:minute, worked out the same way as for a
					// one-off. This code does not check which weekdays are set, so the repeat
					// below fires every 24 hours from that point.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
					calendar.set(Calendar.MINUTE, alarm.minute);
					calendar.set(Calendar.SECOND, 0);
					Calendar now = Calendar.getInstance();
					if (calendar.compareTo(now) <= 0) {
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					}

					if (MorseSettings.debug) {
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						Log.d("ALARMUTIL", "Compare to Now : " + calendar.compareTo(now));
						Log.d("ALARMUTIL", "Alarm Time : " + df.format(calendar.getTime()));
					}

					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (AlarmManager.INTERVAL_DAY), sender);
				}
			}
		}

		if (MorseSettings.debug)
			Log.d("ALARMUTIL", "Alarm Record is null :" + (alarm == null));
		// The alarm just scheduled is passed on, so a snooze alarm can replace the next time
		// shown.
		refreshNotification(context, alarm);
	}

	/**
	 * alarmSet starts true when the repository has any active row. The next time can be null, and
	 * then the notification text stays empty. The broadcast is sent on every call; the
	 * notification is posted when something is set and cancelled when nothing is.
	 */
	public static void refreshNotification(Context context, Alarm nextAlarm) {

		AlarmRepository alarmRepository = new AlarmRepository(context);
		Cursor c = alarmRepository.getActiveAlarms();
		// Only the row count is needed, so the cursor is closed at once.
		boolean alarmSet = c.getCount() > 0;
		c.close();

		// Get Next alarm Time
		Calendar calendar = alarmRepository.getNextAlarmTime();

		// An earlier snooze replaces the next scheduled time. The snooze time is built from hour
		// and minute on today's date, or tomorrow's when that time has passed.
		if (nextAlarm != null && nextAlarm.snoozing) {
			// A snooze counts as set even when no stored alarm is active.
			alarmSet = true;
			Calendar snoozeCalendar = Calendar.getInstance();
			snoozeCalendar.set(Calendar.HOUR_OF_DAY, nextAlarm.hour);
			snoozeCalendar.set(Calendar.MINUTE, nextAlarm.minute);
			snoozeCalendar.set(Calendar.SECOND, 0);
			if (snoozeCalendar.compareTo(Calendar.getInstance()) <= 0) {
				snoozeCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			if(MorseSettings.debug) {
                snoozeCalendar = Calendar.getInstance();
                snoozeCalendar.add(Calendar.SECOND, 5);
                SimpleDateFormat df = new SimpleDateFormat("E HH:mm");
                Log.d("SNOOZE", "Snooze Time: " + df.format(snoozeCalendar.getTime()));
            }

			// Update next time if snooze is earlier than current calc time
			if (calendar == null || calendar.compareTo(snoozeCalendar) > 0) {
				// For example, if the next stored alarm is 07:00 tomorrow and the snooze is at
				// 06:35, the snooze time is shown instead.
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(snoozeCalendar.getTimeInMillis());
			}
			if(MorseSettings.debug) {
                SimpleDateFormat df = new SimpleDateFormat("E HH:mm");
                Log.d("SNOOZE", "Next Alarm Time: " + df.format(calendar.getTime()));
            }
		}

		// The extra carries the flag worked out above, including the case where a snooze forced it
		// to true.
		Intent i = new Intent("android.intent.action.ALARM_CHANGED");
		i.putExtra("alarmSet", alarmSet);
		context.sendBroadcast(i);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (alarmSet) {
			String time = "";
			if (calendar != null) {
				SimpleDateFormat df = new SimpleDateFormat("E HH:mm");
				time = String.format("Next Alarm : %s", df.format(calendar.getTime()));
			}

			Resources res = context.getResources();
			// On Android O and later a notification needs a channel. The id "Default" here must
			// match the id given to the builder below, and creating an existing channel again does
			// not make a duplicate.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelName = context.getString(R.string.app_name);
				NotificationChannel mChannel = new NotificationChannel("Default", channelName, NotificationManager.IMPORTANCE_HIGH);
				mChannel.setDescription("Notification Settings");
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.enableVibration(true);
				NotificationManager notificationService = context.getSystemService(NotificationManager.class);
				notificationService.createNotificationChannel(mChannel);
			}
			NotificationCompat.Builder b = new NotificationCompat.Builder(context, "Default");

			b.setSmallIcon(R.drawable.ic_notification);
			b.setContentTitle(res.getString(R.string.app_name));
			b.setContentText(time);
			Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
			b.setLargeIcon(bitmap);

			Intent mainIntent = new Intent(context, TorraTraAlarm.class);

			// Tapping the notification opens the main activity. FLAG_UPDATE_CURRENT reuses the
			// same PendingIntent on each refresh.
			PendingIntent pMainIntent =  PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			b.setContentIntent(pMainIntent);
			b.setAutoCancel(false);
			// Ongoing and not auto-cancelled, so the user cannot dismiss it; it goes away only
			// through the cancel in the else branch.
			b.setOngoing(true);
			// From Lollipop on, the small icon set above is replaced by the _21 variant and the
			// content is shown in full on the lock screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				b.setSmallIcon(R.drawable.ic_notification_21);
			} 
			// notify and cancel use the same fixed id, so every refresh replaces the single
			// notification instead of adding another.
			notificationManager.notify(19721211, b.build());
		} else {
			notificationManager.cancel(19721211);
		}
	}

	/**
	 * Rounds down to the whole minute and adds one, so a call at 10:15:42.300 fires at
	 * 10:16:00.000. RTC does not wake the device; a trigger that comes due while the device sleeps
	 * is delivered when it next wakes. Each call arms one delivery only.
	 */
	public static void scheduleWidgetUpdate(Context context) {
		Intent intent = new Intent(context, AlarmAppWidgetProvider.class);
		intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);        
        calendar.add(Calendar.MINUTE, 1);
		alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), sender); 
	}

	/**
	 * Starts with the widget ids for this app's provider. Any installed provider whose package
	 * starts with the prefix then replaces that array, so the last match in the list wins. The ids
	 * go straight to onUpdate on a new provider instance instead of through a broadcast.
	 */
	public static void updateWidgets(Context ctx) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(ctx, AlarmAppWidgetProvider.class));
		for (AppWidgetProviderInfo info : widgetManager.getInstalledProviders()) {
			String name = info.provider.getPackageName();
			if (name.startsWith("co.uk.torratra.alarm")) {
				appWidgetIds = widgetManager.getAppWidgetIds(info.provider);
			}
		}

		// Update the widgets
		AlarmAppWidgetProvider appWidgetProvider = new AlarmAppWidgetProvider();
		appWidgetProvider.onUpdate(ctx, widgetManager, appWidgetIds);
	}

	/**
	 * The builder runs only on the first call. Later calls return the cached request, so test
	 * devices added here apply to every ad load.
	 */
	public static AdRequest buildAdRequest() {
		// Build the ad request once
		if (adRequest == null) {
			AdRequest.Builder builder = new AdRequest.Builder();
			// Add test devices
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			builder.addTestDevice("23484B63F88AD3530A14AE563E4B5AA8");
			builder.addTestDevice("8A30C3B0EC7D4B8AB81D7B7169E3C8B2");
			builder.addTestDevice("3569B880FA004FFA7BADD9EC87817E3A");
			builder.addTestDevice("B50B42B7CD1504AED639E83AFA0887EC");
			builder.addTestDevice("5CA9FA4DEB4ACFA14430A50F9010E8C1");

			adRequest = builder.build();
		}

		return adRequest;
	}
}
