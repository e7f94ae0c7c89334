/*
 * Follows an alarm from the broadcast AlarmManager fires, through the ringing screen's sound,
 * vibration, speech, volume and snooze, to the next-alarm notification and the rescheduling after
 * boot. setUp pauses frames, adds an accelerometer and gives the sound that Alarms.add stores a
 * day-long length. Settings go in through default shared preferences keys. The screen is built
 * with an "id" extra by ring, and results are read from the vibrator, notification, audio and
 * AlarmManager shadows.
 */
package co.uk.torratra.alarm.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.morse.MorseCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** A ringing alarm: dismiss, snooze, the next-alarm notification and restart. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

	private final Application app = (Application) Alarms.context();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Set in setUp once the accelerometer has been added, and used by flip to send readings.
	 */
	private SensorManager sensors;

	@Before
	public void setUp() {
		// frames run only when the clock is moved, so the clock's animations can't go on without end
		ShadowChoreographer.setPaused(true);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without an accelerometer the screen has nothing to listen to for the face-down snooze.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// a day long, so the looping sound never comes round during a test
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("content://media/internal/audio/media/7")),
				new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
	}

	/** Fires what AlarmManager holds for the alarm, and returns the screen it starts, or null. */
	private Intent fire(long alarmId) throws Exception {
		// Sends the PendingIntent held for the alarm and runs the main looper so the receiver
		// handles it. It then returns the activity that receiver started.
		ScheduledAlarm scheduled = Alarms.scheduled(alarmId);
		scheduled.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Starts the ringing screen directly with the "id" extra, bypassing the receiver.
	 */
	private ShowAlarmActivity ring(Alarm alarm) {
		Intent intent = new Intent(app, ShowAlarmActivity.class).putExtra("id", alarm.alarmId);
		return Robolectric.buildActivity(ShowAlarmActivity.class, intent).setup().get();
	}

	private Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Reads the text of the notification under the app's fixed id, or returns null when none is
	 * posted.
	 */
	private String notificationText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification notification = shadowOf(manager).getNotification(19721211);
		return notification == null ? null : notification.extras.getCharSequence("android.text").toString();
	}

	/**
	 * Sends two readings, z at +9.8 and then -9.8, which is the phone lying face up and then face
	 * down.
	 */
	private void flip() {
		for (float z : new float[] { 9.8f, -9.8f })
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { 0, 0, z }).build());
	}

	@Test
	public void alarmBroadcastStartsTheRingingScreenOnlyOnAMatchingDay() throws Exception {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the 0 to 6 index that
		// Alarms.add takes. (today + 1) % 7 is tomorrow, so Saturday, 6, wraps to Sunday, 0.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		Alarm oneOff = Alarms.add(7, 0, "Once", true);
		Alarm otherDay = Alarms.add(7, 0, "Other day", true, (today + 1) % 7);
		Alarm thisDay = Alarms.add(7, 0, "This day", true, today);
		for (Alarm alarm : new Alarm[] { oneOff, otherDay, thisDay })
			AlarmUtil.scheduleAlarm(app, alarm);

		// A one-off alarm rings on any day, an alarm for another weekday starts nothing, and an
		// alarm for today rings.
		Intent started = fire(oneOff.alarmId);
		assertEquals(ShowAlarmActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(oneOff.alarmId, started.getLongExtra("id", 0));
		assertNull(fire(otherDay.alarmId));
		assertEquals(thisDay.alarmId, fire(thisDay.alarmId).getLongExtra("id", 0));

		// An id with no stored alarm starts no screen.
		new TorraTraAlarmReceiver().onReceive(app, new Intent().putExtra("id", 99L));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void ringingScreenShowsPlaysVibratesMorseSpeaksAndEndsAOneOffAlarm() {
		prefs.edit().putBoolean("pref_speak", true).commit();
		Alarm alarm = Alarms.add(7, 0, "Wake up", true);
		// a zone where it is now the hour after midnight, which shows as 00
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// For example, 14:xx UTC gives GMT-14:00, where the local hour is 00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT-%02d:00", hour)));
		Calendar now = Calendar.getInstance();
		ShowAlarmActivity screen = ring(alarm);

		assertEquals(new SimpleDateFormat("HH:mm").format(now.getTime()),
				((TextView) screen.findViewById(R.id.textShowTime)).getText().toString());
		assertEquals("Wake up", ((TextView) screen.findViewById(R.id.textShowDesc)).getText().toString());
		// The player is held in a private field, so it is read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
		assertEquals(Uri.parse(alarm.sound), shadowOf(player).getSourceUri());
		assertTrue(shadowOf(player).isReallyPlaying());
		assertTrue(player.isLooping());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
		// The vibration is the Morse code of the hour and minute digits followed by a space.
		// Repeat index 0 loops it from the start.
		assertArrayEquals(MorseCode.encode(new SimpleDateFormat("HHmm").format(now.getTime()) + " "),
				shadowOf(vibrator()).getPattern());
		assertEquals(0, shadowOf(vibrator()).getRepeat());
		assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()
				.startsWith("The time is " + new SimpleDateFormat("HH:mm").format(now.getTime())));
		// Ringing switches a one-off alarm off in the store.
		assertEquals(0, Alarms.repository().getAlarm(alarm.alarmId).active);
	}

	@Test
	public void ringingScreenWithoutAnIdPlaysTheSettingsSoundAndCancels() {
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		prefs.edit().putString("pref_ringtone", sound.toString()).commit();
		// Built with no alarm id, so the sound comes from pref_ringtone and the description is
		// empty.
		ShowAlarmActivity screen = Robolectric.buildActivity(ShowAlarmActivity.class).setup().get();
		assertEquals("", ((TextView) screen.findViewById(R.id.textShowDesc)).getText().toString());
		MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
		assertEquals(sound, shadowOf(player).getSourceUri());
		screen.findViewById(R.id.btnShowCancel).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void clockStartedAgainResumesWhereItStopped() throws Exception {
		List<Long> ticks = new ArrayList<>();
		// The ticks list records every value the stopwatch reports.
		Stopwatch stopwatch = new Stopwatch(null, ticks::add);
		stopwatch.start();
		Thread.sleep(20);
		stopwatch.stop();
		stopwatch.start();
		// Each of the three calls is taken to report one tick. Equal second and third values mean
		// the time shown at the stop carries into the restart instead of moving.
		assertEquals(ticks.get(1), ticks.get(2));
	}

	@Test
	public void increasingVolumeStartsAtHalfAndRisesWhileRinging() {
		prefs.edit().putBoolean("pref_increase_sound", true).commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// The volume starts at its maximum, so the drop to half comes from the screen.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
		ring(Alarms.add(7, 0, "Wake up", true));
		// Half uses integer division, so a maximum of 7 starts at 3.
		assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

		// the ticks are timed on the wall clock, so their count in a stretch of the test's clock varies
		idleSeconds(20);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) > max / 2);
		// After ten more minutes the volume has climbed all the way to the maximum.
		idleSeconds(600);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	/** Moves the clock a second at a time, so that each tick comes due in turn. */
	private void idleSeconds(int seconds) {
		// One-second steps let each pending tick run at its own time, instead of jumping the clock
		// past all of them at once.
		for (int i = 0; i < seconds; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void vibrationIsThePlainPatternWithoutMorseAndNoneWhenTheAlarmHasItOff() {
		prefs.edit().putBoolean("pref_morse_code", false).commit();
		Alarm alarm = Alarms.add(7, 0, "Wake up", true);
		ShowAlarmActivity screen = ring(alarm);
		// With Morse code off, the vibration is this fixed pattern.
		assertArrayEquals(new long[] { 200, 900, 200, 1000 }, shadowOf(vibrator()).getPattern());
		screen.findViewById(R.id.btnShowCancel).performClick();
		assertFalse(shadowOf(vibrator()).isVibrating());

		// The stored alarm's own vibrate flag set to 0 stops any vibration, whatever the settings.
		alarm.vibrate = 0;
		Alarms.repository().update(alarm.alarmId, alarm);
		ring(alarm);
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void backKeyClosesTheRingingScreenOnlyWhenSet() {
		Alarm alarm = Alarms.add(7, 0, "Wake up", true);
		ShowAlarmActivity screen = ring(alarm);
		// Back is consumed without closing the screen unless pref_back_key is set.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(screen.isFinishing());

		prefs.edit().putBoolean("pref_back_key", true).commit();
		screen = ring(alarm);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelStopsSoundAndVibrationResetsSnoozesAndRefreshesTheNotification() {
		// Preset to 2 so that the reset to 0 on dismiss shows.
		prefs.edit().putInt("pref_snooze_counter", 2).commit();
		Alarm alarm = Alarms.add(7, 0, "Wake up", true);
		AlarmUtil.scheduleAlarm(app, alarm);
		// Scheduling posts the notification, so the null after dismissal means it was taken down.
		assertNotNull(notificationText());
		ShowAlarmActivity screen = ring(alarm);
		MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");

		screen.findViewById(R.id.btnShowCancel).performClick();

		assertFalse(shadowOf(player).isReallyPlaying());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(0, prefs.getInt("pref_snooze_counter", -1));
		// the one-off alarm was switched off when it rang, so no alarm is left to show
		assertNull(notificationText());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void snoozeReschedulesAfterTheSnoozeMinutesUpToTheMaximum() {
		// Each snooze is 10 minutes, with at most 2 snoozes.
		prefs.edit().putInt("pref_snooze_time", 10).putInt("pref_max_snooze", 2).commit();
		// a daily alarm at this minute, so it next rings tomorrow
		Calendar now = Calendar.getInstance();
		Alarm alarm = Alarms.add(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "Wake up", true, 0, 1, 2, 3, 4, 5, 6);
		ShowAlarmActivity screen = ring(alarm);
		Button snooze = screen.findViewById(R.id.btnShowSnooze);
		// The button shows the snooze length and how many snoozes are left.
		assertEquals("Snooze 10 mins\n2 left", snooze.getText().toString());

		// Worked out before the click and compared only to the minute, so the seconds the click
		// takes don't matter.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.MINUTE, 10);
		snooze.performClick();
		assertTrue(screen.isFinishing());
		assertEquals(1, prefs.getInt("pref_snooze_counter", 0));
		ScheduledAlarm scheduled = Alarms.scheduled(alarm.alarmId);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(scheduled.triggerAtTime);
		// The snooze is a single RTC_WAKEUP alarm at now plus 10 minutes, shown with its weekday
		// in the notification.
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
		assertEquals(new SimpleDateFormat("HH:mm").format(due.getTime()), new SimpleDateFormat("HH:mm").format(at.getTime()));
		assertEquals("Next Alarm : " + new SimpleDateFormat("E HH:mm").format(due.getTime()), notificationText());

		// the second snooze comes from turning the phone face down
		screen = ring(alarm);
		assertEquals("Snooze 10 mins\n1 left", ((Button) screen.findViewById(R.id.btnShowSnooze)).getText().toString());
		flip();
		assertTrue(screen.isFinishing());
		assertEquals(2, prefs.getInt("pref_snooze_counter", 0));

		screen = ring(alarm);
		// With both snoozes used, the button is disabled and turning the phone over no longer
		// closes the screen.
		assertFalse(screen.findViewById(R.id.btnShowSnooze).isEnabled());
		flip();
		assertFalse(screen.isFinishing());
		assertEquals(2, prefs.getInt("pref_snooze_counter", 0));

		// the one-off snooze replaced the daily repeat: dismissing sets it again
		screen.findViewById(R.id.btnShowCancel).performClick();
		scheduled = Alarms.scheduled(alarm.alarmId);
		// Dismissing restores the daily repeat, next due at this hour and minute tomorrow.
		assertEquals(AlarmManager.INTERVAL_DAY, scheduled.interval);
		now.add(Calendar.DAY_OF_MONTH, 1);
		at.setTimeInMillis(scheduled.triggerAtTime);
		assertEquals(new SimpleDateFormat("E HH:mm").format(now.getTime()), new SimpleDateFormat("E HH:mm").format(at.getTime()));
	}

	@Test
	public void notificationShowsTheEarliestAlarmOrSnoozeAndGoesWhenNoneIsActive() {
		Calendar inTwoDays = Calendar.getInstance();
		inTwoDays.add(Calendar.DAY_OF_MONTH, 2);
		inTwoDays.set(Calendar.HOUR_OF_DAY, 10);
		inTwoDays.set(Calendar.MINUTE, 0);
		// Repeats only on the weekday two days from now, at 10:00. The "Off" alarm is inactive, so
		// the earliest time is two days ahead.
		Alarm repeating = Alarms.add(10, 0, "Repeating", true, inTwoDays.get(Calendar.DAY_OF_WEEK) - 1);
		Alarms.add(0, 1, "Off", false);
		SimpleDateFormat format = new SimpleDateFormat("E HH:mm");

		// With no snooze, only the stored active alarms count.
		AlarmUtil.refreshNotification(app, null);
		assertEquals("Next Alarm : " + format.format(inTwoDays.getTime()), notificationText());

		// a snooze time already passed today, as when a snooze runs past midnight, is tomorrow
		Alarm snooze = new Alarm();
		Calendar passed = Calendar.getInstance();
		passed.add(Calendar.MINUTE, -1);
		snooze.hour = passed.get(Calendar.HOUR_OF_DAY);
		snooze.minute = passed.get(Calendar.MINUTE);
		snooze.snoozing = true;
		AlarmUtil.refreshNotification(app, snooze);
		passed.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals("Next Alarm : " + format.format(passed.getTime()), notificationText());

		// With the only active alarm switched off, the notification is taken down.
		repeating.active = 0;
		Alarms.repository().update(repeating.alarmId, repeating);
		AlarmUtil.refreshNotification(app, null);
		assertNull(notificationText());
	}

	@Test
	public void bootReschedulesEveryActiveAlarmAndTheWidgetUpdate() {
		Alarm on = Alarms.add(7, 0, "On", true);
		Alarm repeating = Alarms.add(8, 0, "Repeating", true, 1, 2);
		Alarm off = Alarms.add(9, 0, "Off", false);

		// After the boot broadcast, the active one-off and the daily repeating alarm are both
		// scheduled, but the inactive one is not.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(Alarms.scheduled(on.alarmId));
		assertEquals(AlarmManager.INTERVAL_DAY, Alarms.scheduled(repeating.alarmId).interval);
		assertNull(Alarms.scheduled(off.alarmId));
		boolean widgetUpdate = false;
		// Scans every scheduled entry for a widget update action, since those have no alarm id.
		for (ScheduledAlarm scheduled : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			widgetUpdate |= "android.appwidget.action.APPWIDGET_UPDATE".equals(shadowOf(scheduled.operation).getSavedIntent().getAction());
		assertTrue(widgetUpdate);
	}
}
