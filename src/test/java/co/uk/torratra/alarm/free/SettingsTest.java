/*
 * Drives the settings screen under Robolectric and checks what reaches the default shared
 * preferences and the row summaries. Each test opens the screen from the alarm list's menu, taps
 * rows by key, works the dialog or screen that opens, and reads the store. openSettings, tap,
 * dialogOf and press chain together, and tap and press idle the main looper so that posted clicks
 * and dialog work run before the asserts. The tests write prefs directly to seed values, and read
 * it to see what a dialog stored.
 */
package co.uk.torratra.alarm.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

/** The settings screen and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * This is the store the screens read and write, so values put here show up in the open
	 * screen's summaries without reopening it.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Alarms.context());

	/**
	 * Reaches the settings as a user would, through the list's settings menu item, then builds the
	 * screen from that same intent so that any extras it carries arrive.
	 */
	private AlarmPreferenceActivity openSettings() {
		TorraTraAlarm list = Robolectric.buildActivity(TorraTraAlarm.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(AlarmPreferenceActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmPreferenceActivity.class, started).setup().get();
	}

	/**
	 * Throws a NullPointerException when no preference has the key or its summary is null.
	 */
	private String summary(AlarmPreferenceActivity settings, String key) {
		return settings.findPreference(key).getSummary().toString();
	}

	/** Taps the preference's row in the settings list. */
	private Preference tap(AlarmPreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Scans the adapter because performItemClick needs the row position; items that are not a
		// Preference are skipped.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				// Runs the click's posted work, such as showing a dialog, before the caller looks
				// at it.
				shadowOf(Looper.getMainLooper()).idle();
				return (Preference) item;
			}
		}
		// Fails the test when no row carries the key.
		throw new AssertionError("no row " + key);
	}

	/**
	 * Works only for DialogPreference rows; any other row throws a ClassCastException here.
	 */
	private AlertDialog dialogOf(AlarmPreferenceActivity settings, String key) {
		AlertDialog dialog = (AlertDialog) ((DialogPreference) tap(settings, key)).getDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * button is an AlertDialog constant such as BUTTON_POSITIVE; idling lets the dialog's listener
	 * store its value before the caller asserts.
	 */
	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsMenuShowsTheSummariesAndToolbarBackClosesIt() {
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// Registers the URI with the shadow media player, so a player given that sound treats it
		// as a known data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Alarms.context(), sound), new ShadowMediaPlayer.MediaInfo());
		prefs.edit().putString("pref_ringtone", sound.toString()).commit();
		AlarmPreferenceActivity settings = openSettings();
		// With nothing stored, the summaries show the defaults: 5 mins, no limit, font size 80.
		assertEquals("5 mins", summary(settings, "pref_snooze_time"));
		assertEquals("No limit", summary(settings, "pref_max_snooze"));
		assertEquals("80", summary(settings, "pref_widget_clock_font_size"));
		// the sound's title: with no media provider here, the last segment of its URI
		assertEquals("7", summary(settings, "pref_ringtone"));

		// The summaries follow the store while the screen stays open.
		prefs.edit().putInt("pref_max_snooze", 3).putInt("pref_snooze_time", 10).commit();
		assertEquals("3", summary(settings, "pref_max_snooze"));
		assertEquals("10 mins", summary(settings, "pref_snooze_time"));
		// A stored maximum of 0 reads "No limit" again, the same as unset.
		prefs.edit().putInt("pref_max_snooze", 0).putInt("pref_widget_clock_font_size", 60).commit();
		assertEquals("No limit", summary(settings, "pref_max_snooze"));
		assertEquals("60", summary(settings, "pref_widget_clock_font_size"));

		// The toolbar takes the activity's title, and its ImageButton child is the up button,
		// which must finish the screen.
		Toolbar toolbar = settings.findViewById(R.id.action_bar);
		assertEquals(settings.getTitle(), toolbar.getTitle());
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void snoozeTimeScreenStoresThePickedMinutesForTheRingingScreen() {
		AlarmPreferenceActivity settings = openSettings();
		tap(settings, "pref_snooze_time");
		// This row starts an activity rather than a dialog, so the test takes the intent and
		// builds that activity itself.
		Intent started = shadowOf(settings).getNextStartedActivity();
		SnoozeTimeActivity snooze = Robolectric.buildActivity(SnoozeTimeActivity.class, started).setup().get();
		NumberPicker picker = snooze.findViewById(R.id.npSnoozeTime);
		// With nothing stored, the picker opens at the default of 5.
		assertEquals(5, picker.getValue());
		picker.setValue(12);
		snooze.findViewById(R.id.btnSnoozeOk).performClick();
		assertTrue(snooze.isFinishing());
		assertEquals(12, prefs.getInt("pref_snooze_time", 0));

		// frames run only when the clock is moved, so the clock's animations can't go on without end
		ShadowChoreographer.setPaused(true);
		// A ringing screen opened for a new alarm's id must show the stored 12 minutes on its
		// snooze button.
		Intent ring = new Intent(Alarms.context(), ShowAlarmActivity.class)
				.putExtra("id", Alarms.add(7, 0, "", true).alarmId);
		ShowAlarmActivity screen = Robolectric.buildActivity(ShowAlarmActivity.class, ring).setup().get();
		assertEquals("Snooze 12 mins", ((Button) screen.findViewById(R.id.btnShowSnooze)).getText().toString());
	}

	@Test
	public void numberSliderOkStoresTheValueAndCancelKeepsTheOldOne() {
		AlarmPreferenceActivity settings = openSettings();
		AlertDialog dialog = dialogOf(settings, "pref_widget_clock_font_size");
		SeekBar slider = dialog.findViewById(R.id.seekBar1);
		// Slider progress is the value minus 30, so the default 80 sits at 50 and progress 10
		// reads "40".
		assertEquals(80 - 30, slider.getProgress());
		slider.setProgress(10);
		assertEquals("40", ((TextView) dialog.findViewById(R.id.txtNumber)).getText().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(40, prefs.getInt("pref_widget_clock_font_size", 0));
		assertEquals("40", summary(settings, "pref_widget_clock_font_size"));

		// The max snooze slider is moved to 4 and then cancelled, so the stored value must stay 0
		// or unset.
		dialog = dialogOf(settings, "pref_max_snooze");
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(4);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, prefs.getInt("pref_max_snooze", 0));
	}

	@Test
	public void fontDialogListsTheFontsAndStoresTheTappedOne() {
		AlarmPreferenceActivity settings = openSettings();
		AlertDialog dialog = dialogOf(settings, "pref_widget_clock_font");
		ListView fonts = dialog.findViewById(R.id.listFontPreference);
		// Only one font is listed.
		assertEquals(1, fonts.getAdapter().getCount());
		Calendar now = Calendar.getInstance();
		View row = fonts.getAdapter().getView(0, null, fonts);
		// The row previews the current time as a two-digit hour (0 to 23) and minute, for example
		// "07:05".
		assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
				((TextView) row.findViewById(R.id.txtFontText)).getText().toString());

		// Tapping a row stores its font file name and closes the dialog; no OK press is needed.
		fonts.performItemClick(row, 0, fonts.getAdapter().getItemId(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AndroidClock.ttf", prefs.getString("pref_widget_clock_font", ""));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void colourDialogOkStoresThePickedColourAndCancelKeepsTheOldOne() {
		AlarmPreferenceActivity settings = openSettings();
		AlertDialog dialog = dialogOf(settings, "pref_widget_clock_color");
		ColorPicker picker = dialog.findViewById(R.id.picker);
		picker.setColor(Color.RED);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		// Cancel leaves the key absent, not set to 0.
		assertFalse(prefs.contains("pref_widget_clock_color"));

		dialog = dialogOf(settings, "pref_widget_clock_color");
		picker = dialog.findViewById(R.id.picker);
		picker.setColor(Color.RED);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// On OK, the stored int must equal the colour the picker reports.
		assertEquals(picker.getColor(), prefs.getInt("pref_widget_clock_color", 0));
	}
}
