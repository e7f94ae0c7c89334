/*
 * Full-screen screen shown while an alarm rings. onCreate turns the screen on and holds a wake
 * lock, reads the user's settings, loads the alarm named by the "id" extra, and starts vibration,
 * a looping sound on the alarm stream and, optionally, repeated spoken time announcements. A
 * Stopwatch calls onTick to redraw and colour-fade the clock and to ramp the volume up. The screen
 * is ended by the cancel button, the snooze button, turning the phone face down, or the back key
 * when that is enabled; a snooze schedules a one-off alarm with the same id through AlarmUtil.
 * stopSound restores the original alarm volume, and onDestroy releases the wake lock, speech
 * engine, tickers, sensor listener and player.
 */
package co.uk.torratra.alarm.free;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AnalogClock;
import android.widget.Button;
import android.widget.TextView;

import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.data.AlarmRepository;
import co.uk.torratra.alarm.free.morse.MorseCode;
import co.uk.torratra.alarm.free.morse.MorseSettings;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ShowAlarmActivity extends Activity implements TickListener {

	private MediaPlayer mediaPlayer;
	/**
	 * Snooze length in minutes from "pref_snooze_time", 5 when unset.
	 */
	int snoozeMinutes;
	SharedPreferences prefs;
	SensorManager sensorManager;
	Sensor accelerometer;
	AudioManager audioManager;
	Vibrator vibrator;
	PowerManager.WakeLock wakeLock;
	TextView timeView;
	TextView descView;
	boolean backKey;
	SimpleDateFormat timeFormat;
	Alarm alarm;
	/**
	 * 0 means no limit on snoozes.
	 */
	private int maxSnooze;
	/**
	 * Stored in preferences so the count carries over to the next time this screen appears; a
	 * snooze increments it and the cancel button resets it to 0.
	 */
	private int snoozeCount;
	boolean increaseSound;
	boolean morseCode;
	boolean speak;
	boolean useAnalogClock;
	int volume = 0;
	/**
	 * Alarm-stream volume before this screen changed it, restored by stopSound.
	 */
	int originalVolume = 0;
	int maxVolume = 0;
	String speakMessage;
	TextToSpeech tts;
	Stopwatch clockTicker;
	Stopwatch speechTicker;
	HashMap<String, String> ttsParams;
	/**
	 * Stays 0 when the intent has no "id" extra; then a blank Alarm is used and the sound comes
	 * from the settings ringtone.
	 */
	long alarmId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// The lock turns the screen on as it is acquired and keeps it on with no timeout until
		// onDestroy releases it.
		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "AlarmApp");
		wakeLock.acquire();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.show_alarm);
		AdView adView = (AdView) findViewById(R.id.adView);
        // An ad is loaded only when MorseSettings.soundEnabled is false; otherwise the ad view is
        // hidden.
        if(!MorseSettings.soundEnabled){
            adView.loadAd(AlarmUtil.buildAdRequest());
        }else{
            adView.setVisibility(View.GONE);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		increaseSound = prefs.getBoolean("pref_increase_sound", false);
		morseCode = prefs.getBoolean("pref_morse_code", true);
		speak = prefs.getBoolean("pref_speak", false);
		speakMessage = prefs.getString("pref_speak_message", "It's time to get up.");
		useAnalogClock = prefs.getBoolean("pref_analog_clock", false);
		maxSnooze = prefs.getInt("pref_max_snooze", 0);
		snoozeCount = prefs.getInt("pref_snooze_counter", 0);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		timeFormat = new SimpleDateFormat("HH:mm");
		snoozeMinutes = prefs.getInt("pref_snooze_time", 5); 
		backKey = prefs.getBoolean("pref_back_key", false);
		timeView = (TextView) findViewById(R.id.textShowTime);
		descView = (TextView) findViewById(R.id.textShowDesc);

		if (useAnalogClock) {
			timeView.setVisibility(View.GONE);
			AnalogClock ac = (AnalogClock) findViewById(R.id.analogClock);
			ac.setVisibility(View.VISIBLE);
		} else {
			// Digital clock only. The analog clock updates itself, and onTick skips updateClock
			// while it is in use.
			updateClock();
		}

		if (speak) {
			ttsParams = new HashMap<>();
			// Speech goes to the alarm stream at 0.7 volume, so it follows the same volume control
			// as the ringtone.
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0.7f));

			// The engine starts asynchronously. The first announcement is made from onInit, using
			// QUEUE_FLUSH to clear anything already queued, and English is used when the device
			// locale is not supported.
			tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						int result = tts.setLanguage(Locale.getDefault());
						if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
							tts.setLanguage(Locale.ENGLISH);
						}
						tts.setSpeechRate(0.9f);
						Calendar calendar = Calendar.getInstance();
						if (!tts.isSpeaking()) {
							final String announcement = String.format("The time is %s %s", timeFormat.format(calendar.getTime()), speakMessage);
							tts.speak(announcement, TextToSpeech.QUEUE_FLUSH, ttsParams);
							// The 2 seconds of silence keep isSpeaking true a little longer, which
							// spaces out the ticker's announcements.
							tts.playSilence(2000, TextToSpeech.QUEUE_ADD, ttsParams);
						}
					} else {
						Log.v("SPEECH", "Error");
					}
				}
			});
		}

		Bundle bundle = getIntent().getExtras();
		// getLong gives 0 when the key is absent, which leads to the no-alarm branch below.
		if (bundle != null) alarmId = bundle.getLong("id");

		if (alarmId > 0) {
			AlarmRepository alarmRepository = new AlarmRepository(this);
			alarm = alarmRepository.getAlarm(alarmId);
			descView.setText(alarm.description);
			// Turn off alarm if no days selected
			if ((alarm.sunday + alarm.monday + alarm.tuesday + alarm.wednesday + alarm.thursday + alarm.friday + alarm.saturday) == 0) {
				alarm.active = 0;
				// Written back so the stored one-off alarm no longer counts as active in the
				// repository or the notification.
				alarmRepository.update(alarmId, alarm);
			}
		}else{
			descView.setText("");
			alarm = new Alarm();
		}

		Button cancelButton = (Button) findViewById(R.id.btnShowCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				// The stored alarm is scheduled again, which sets back a daily repeat that a snooze
				// replaced, and refreshes the notification.
				AlarmUtil.scheduleAlarm(getApplicationContext(), new AlarmRepository(getApplicationContext()).getAlarm(alarmId));
				// The counter goes back to 0 so the next alarm starts with the full number of
				// snoozes; commit writes it before finish.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("pref_snooze_counter", 0);
				editor.commit();
				finish();
			}
		});

		Button snoozeButton = (Button) findViewById(R.id.btnShowSnooze);
		setSnoozeLabel(snoozeButton);
		snoozeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				snooze();
			}
		});

		// For example, with a limit of 3 and 3 snoozes already used, the button is disabled;
		// snooze() also checks this, which covers shake snoozes.
		if (maxSnooze > 0 && snoozeCount >= maxSnooze)
			snoozeButton.setEnabled(false);

		Uri alertSound = null;


		// Start Stopwatch
		clockTicker = new Stopwatch(null, this);
		// The activity is the tick listener, so onTick redraws the clock and ramps the volume.
		clockTicker.start();

		if (speak) {
			speechTicker = new Stopwatch(null, speechListener, 1);
			speechTicker.start();
		}

		String streamToneStr = prefs.getString("pref_ringtone", "");
		
		// An alarm's own sound replaces the settings ringtone, which plays when no alarm is named.
		if (alarmId > 0) streamToneStr = alarm.sound;

		// A null or empty URI leaves alertSound null, so the screen only vibrates and the early
		// return below skips the player.
		if (!TextUtils.isEmpty(streamToneStr)) {
			alertSound = Uri.parse(streamToneStr);
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

		originalVolume = volume;

		// A muted alarm stream is raised to half volume, using integer division: a maximum of 7
		// gives 3.
		if (volume == 0) {
			volume = maxVolume / 2;
		}
		// A ramp that started at maximum could not rise, so it restarts from half.
		if (increaseSound && volume == maxVolume) {
			// reset volume if too loud
			volume = maxVolume / 2;
		}


		// The Morse pattern encodes the current time as HHmm followed by a space (07:30 becomes
		// "0730 "). Repeat index 0 loops the whole pattern until it is cancelled. In the fixed
		// pattern, which also begins with an off time, the values alternate between off and on.
		if (alarm.vibrate == 1) {
			// Use morse code to vibrate phone
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (morseCode) {
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("HHmm");
				long[] mCode = MorseCode.encode(df.format(calendar.getTime()) + " ");
				vibrator.vibrate(mCode, 0);
			} else {
				vibrator.vibrate(new long[] { 200, 900, 200, 1000 }, 0);
			}
		}
		// With no sound the player is never created, and onTick's volume ramp stays idle because
		// mediaPlayer is null.
		if (null == alertSound) return;
		// Play alarm sound
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

		// A failure to open or prepare the sound is only printed, and the screen stays up.
		try {
			mediaPlayer.setDataSource(this, alertSound);
			mediaPlayer.prepare();
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {

		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

		// Pairs with the registration in onStart.
		sensorManager.unregisterListener(sensorListener);
		if (vibrator != null) vibrator.cancel();

		if (clockTicker != null) {
			clockTicker.stop();
			clockTicker = null;
		}

		if (speechTicker != null) {
			speechTicker.stop();
			speechTicker = null;
		}

		super.onDestroy();
		// The wake lock is released only if it is still held.
		if (wakeLock.isHeld())
			wakeLock.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	// Consume the back key if not programmed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the back-key setting on, back acts as dismiss but, unlike the cancel button, does
		// not reset the snooze counter or reschedule the alarm. With it off, returning true
		// swallows the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backKey) {
				stopSound();
				finish();
				return false;
			} else
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		// The listener is registered on every onStart; onDestroy unregisters it.
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		super.onStart();
	}

	float lastAccelZ = -100;
	int volumeTick = 0;
	short shakeState = 0; // 0 - poised, -1 - top half, 1- bottom half
	private SensorEventListener sensorListener = new SensorEventListener() {

		// The z axis reads about +9.8 with the screen facing up and about -9.8 facing down. The
		// first reading sets the starting side. From face up (state 1), dropping to -8 or below
		// means the phone was turned over, which snoozes. A phone that starts face down (state -1)
		// must first pass +8 before a later turn-over can snooze.
		public void onSensorChanged(SensorEvent event) {
			lastAccelZ = event.values[2];
			if (shakeState == 0) {
				if (lastAccelZ >= -0.0f)
					shakeState = 1;
				else
					shakeState = -1;
			} else if (shakeState == 1 && lastAccelZ <= -8.0f) {
				shakeState = -1;
				snooze();
			} else if (shakeState == -1 && lastAccelZ >= 8.0f) {
				shakeState = 1;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};

	private void snooze() {
		// Extra checks the limit again because the shake path ignores the disabled button.
		if (maxSnooze > 0 && snoozeCount >= maxSnooze) return;
		stopSound();
		// The incremented count is committed before finish so the next ringing screen reads it.
		snoozeCount++;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_snooze_counter", snoozeCount);
		editor.commit();

		Calendar calendar = Calendar.getInstance();		
		calendar.add(Calendar.MINUTE, snoozeMinutes);
		// When MorseSettings.debug is set, the snooze fires 4 seconds from now instead
		// of after snoozeMinutes.
		if (MorseSettings.debug) {
			calendar = Calendar.getInstance();		
			calendar.add(Calendar.SECOND, 4);
		}

		Alarm snoozeAlarm = new Alarm();
		// The snooze keeps the ringing alarm's id, and AlarmUtil uses that id as the request code
		// and extra. Only hour and minute are carried over, with seconds dropped. For example,
		// 07:58:30 plus 5 minutes is scheduled for 08:03:00. No days are set, so it is scheduled
		// as a one-off, which replaces a daily repeat until Cancel sets it again.
		snoozeAlarm.alarmId = alarm.alarmId;
		snoozeAlarm.active = 1;
		snoozeAlarm.hour = calendar.get(Calendar.HOUR_OF_DAY);
		snoozeAlarm.minute = calendar.get(Calendar.MINUTE);
		snoozeAlarm.sound = alarm.sound;
		snoozeAlarm.vibrate = alarm.vibrate;
		// snoozing marks this as a snooze for refreshNotification.
		snoozeAlarm.snoozing = true;
		AlarmUtil.scheduleAlarm(this, snoozeAlarm);
		finish();
	}

	@Override
	public void onTick(long interval) {

		if (!useAnalogClock) updateClock();

		if (increaseSound) {
			if (volumeTick >= 10 && mediaPlayer != null) {
				if (volume < maxVolume)
					volume += 1;
				if (volume > maxVolume)
					volume = maxVolume;
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
				// Reset counter
				volumeTick = 0;
			} else volumeTick += Stopwatch.defaultSpeed;
		}
	}

	/**
	 * Runs only when speech is enabled, since speechTicker is created only then. An announcement
	 * is queued only while the engine is silent, so they do not pile up.
	 */
	private TickListener speechListener = new TickListener() {
		@Override
		public void onTick(long interval) {
			Calendar calendar = Calendar.getInstance();
			// If speaking already then wait for next tick.
			if (!tts.isSpeaking()) {
				String announcement = String.format("The time is %s %s.", timeFormat.format(calendar.getTime()), speakMessage);
				tts.speak(announcement, TextToSpeech.QUEUE_ADD, ttsParams);
				tts.playSilence(2000, TextToSpeech.QUEUE_ADD, ttsParams);
			}
		}
	};

	/**
	 * The clock colour cycles white, red, green, blue and back to white, moving one step per
	 * updateClock call. Any other value would fade to transparent.
	 */
	private int textColor = Color.WHITE;
	private void updateClock() {

		// Refresh clock
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat();
		df.applyPattern("HH:mm");
		timeView.setText(df.format(calendar.getTime()));

		// The two arrays are final so the animator listener can read them after updateClock
		// returns.
		final float hsv[] = new float[3];
		final float nextHsv[] = new float[3];

		int nextColor;
		if (textColor == Color.BLUE) nextColor = Color.WHITE;
		else if (textColor == Color.GREEN) nextColor = Color.BLUE;
		else if (textColor == Color.RED) nextColor = Color.GREEN;
		else if (textColor == Color.WHITE) nextColor = Color.RED;
		else nextColor = Color.TRANSPARENT;

		Color.colorToHSV(textColor,  hsv);
		Color.colorToHSV(nextColor,  nextHsv);
		textColor = nextColor;

		ValueAnimator colorAnim = ValueAnimator.ofFloat(0, 1);
		colorAnim.setDuration(2000);
		final float[] to = new float[3];
		colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator colorAnimator) {
				// Each HSV channel is interpolated linearly over 2 seconds. Going from white
				// (0,0,1) to red (0,1,1), halfway gives (0,0.5,1), a pale red.
				to[0] = hsv[0] + (nextHsv[0] - hsv[0]) * colorAnimator.getAnimatedFraction();
				to[1] = hsv[1] + (nextHsv[1] - hsv[1]) * colorAnimator.getAnimatedFraction();
				to[2] = hsv[2] + (nextHsv[2] - hsv[2]) * colorAnimator.getAnimatedFraction();
				timeView.setTextColor(Color.HSVToColor(to));
			}
		});
		colorAnim.start();

		// Shake time
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		timeView.startAnimation(shake);
	}

	/**
	 * When vibrate is 1, vibrator was set in onCreate. The original volume is restored only when a
	 * player existed, since that is the only case where the volume was changed.
	 */
	private void stopSound() {
		if (alarm.vibrate == 1)
			vibrator.cancel();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * The main line shows the snooze minutes at 40dp. With a limit set, a second line at 20dp
	 * shows the snoozes left: a limit of 3 with 1 used shows 2.
	 */
	private void setSnoozeLabel(Button b) {
		String title = String.format(getString(R.string.snooze_button_label), snoozeMinutes);
        Spannable textSpan;
		if (maxSnooze > 0) {
            title += "\n" + String.format(getString(R.string.snooze_button_sublabel), maxSnooze - snoozeCount);
            textSpan = new SpannableString(title);
			int lineBreak = title.indexOf("\n");
			int len = title.length();
            textSpan.setSpan(new AbsoluteSizeSpan(40, true), 0, lineBreak, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            textSpan.setSpan(new AbsoluteSizeSpan(20, true), lineBreak+1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }else{
            textSpan = new SpannableString(title);
			textSpan.setSpan(new AbsoluteSizeSpan(40, true), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        b.setText(textSpan);
	}
}
