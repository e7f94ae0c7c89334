/*
 * Shows the app's settings from R.xml.preferences inside a layout with its own toolbar, and keeps
 * each preference's summary in step with its stored value. onCreate fills the summaries once from
 * SharedPreferences. After that, a listener registered on the default shared preferences rewrites
 * them and refreshes the widgets on each change, until onDestroy unregisters it. Tapping the
 * snooze time entry opens SnoozeTimeActivity. An empty stored ringtone is replaced by the system
 * default alarm URI the first time the screen opens.
 */
package co.uk.torratra.alarm.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import co.uk.torratra.alarm.free.component.AnalogClockPreference;
import co.uk.torratra.alarm.free.component.NumberSliderPreference;

import java.io.IOException;
import java.util.ArrayList;

public class AlarmPreferenceActivity extends PreferenceActivity
{
	private Toolbar toolbar;

	/**
	 * Runs before the new ringtone value is stored, and returning true lets it be saved; the
	 * summary becomes the ringtone's title, or "Default" when RingtoneManager resolves nothing for
	 * the URI.
	 */
	private Preference.OnPreferenceChangeListener ringtoneChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Uri ringtoneUri = Uri.parse((String) newValue);
			Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
			if (ringtone != null)
				preference.setSummary(ringtone.getTitle(getApplicationContext()));
			else
				preference.setSummary("Default");
			return true;
		}
	};

	SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Widgets are refreshed for every changed key, including keys that have no summary
			// case below.
			AlarmUtil.updateWidgets(getApplicationContext());

			switch (key) {
			case "pref_snooze_time":
				Preference snoozeTimePref = findPreference(key);
				// 5 is the same fallback onCreate uses, so the summary reads "5 mins" until a
				// value is stored.
				int time = sharedPreferences.getInt(key, 5);
				snoozeTimePref.setSummary(String.valueOf(time) + " mins");
				break;
			case "pref_max_snooze":
				NumberSliderPreference snoozeCountPref = (NumberSliderPreference) findPreference(key);
				int count = sharedPreferences.getInt(key, 0);
				// A stored count of 0 means no snooze limit and is shown with the no_limit string
				// rather than "0".
				if (count == 0)
					snoozeCountPref.setSummary(getString(R.string.no_limit));
				else
					snoozeCountPref.setSummary(String.valueOf(count));
				break;
			case "pref_widget_clock_font_size":
				NumberSliderPreference fontSizePref = (NumberSliderPreference) findPreference(key);
				fontSizePref.setSummary(String.valueOf(sharedPreferences.getInt(key, 80)));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Wraps each layout the activity sets inside content_wrapper under the toolbar, whose
	 * navigation button closes the screen. toolbar is assigned here, so toolbar.setTitle in
	 * onCreate depends on super.onCreate having set its layout through this override.
	 */
	@Override
	public void setContentView(int resourceId)
	{
		// Inflating against a throwaway LinearLayout with attach false gives the root its layout
		// params without adding it anywhere; getWindow().setContentView then installs it without
		// re-entering this override.
		ViewGroup contentView = (ViewGroup)LayoutInflater.from(this)
				.inflate(R.layout.settings_activity, new LinearLayout(this), false);

		toolbar = (Toolbar) contentView.findViewById(R.id.action_bar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
		LayoutInflater.from(this).inflate(resourceId, contentWrapper, true);

		getWindow().setContentView(contentView);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		toolbar.setTitle(getTitle());

		// The listener goes on the app-wide default preferences; the matching unregister is in
		// onDestroy.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);

		Preference snoozeTimePref = findPreference("pref_snooze_time");
		SharedPreferences preferences = snoozeTimePref.getSharedPreferences();
		int time = preferences.getInt("pref_snooze_time", 5);
		snoozeTimePref.setSummary(String.valueOf(time) + " mins");
		// Snooze time is edited in SnoozeTimeActivity rather than in place; when that activity
		// stores a new value, prefsChangeListener updates this summary.
		snoozeTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference pref) {
				Intent snoozeIntent = new Intent(getApplicationContext(), SnoozeTimeActivity.class);
				startActivity(snoozeIntent);
				return true;
			}
		});

		Preference snoozeCountPref = findPreference("pref_max_snooze");
		preferences = snoozeCountPref.getSharedPreferences();
		int count = preferences.getInt("pref_max_snooze", 0);
		if (count == 0)
			snoozeCountPref.setSummary(getString(R.string.no_limit));
		else
			snoozeCountPref.setSummary(String.valueOf(count));

		String existingValue = prefs.getString("pref_ringtone", "");
		RingtonePreference ringtonePref = (RingtonePreference) findPreference("pref_ringtone");
		ringtonePref.setOnPreferenceChangeListener(ringtoneChangeListener);
		ringtonePref.setSummary(existingValue);

		// With no ringtone stored yet, the default alarm URI is written back, so later reads of
		// pref_ringtone, such as a new alarm's sound in EditAlarmActivity, get a concrete URI.
		Uri alarmUri = null;
		if (TextUtils.isEmpty(prefs.getString("pref_ringtone", "")))
		{
			alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_ringtone", alarmUri.toString());
			editor.apply();
		}
		else
			alarmUri = Uri.parse(prefs.getString("pref_ringtone", ""));
		
		// Replaces the summary set from the raw stored string with the ringtone's title, falling
		// back to "Default" when no ringtone resolves.
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmUri);
		if (ringtone != null)
		{
			String title = ringtone.getTitle(this);
			ringtonePref.setSummary(title);
		}
		else
		{
			ringtonePref.setSummary("Default");
		}

		// Collects asset names under fonts that contain ".ttf" or ".otf" anywhere in the name; a
		// failed listing is printed and leaves the list empty.
		ArrayList<String> fontNameList = new ArrayList<String>();
		AssetManager am = this.getAssets();
		try {
			String[] assets = am.list("fonts");
			for (String asset : assets)
				if (asset.contains(".ttf") || asset.contains(".otf"))
					fontNameList.add(asset);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 80 matches the fallback in prefsChangeListener, so both show the same size before a
		// value is stored.
		Preference fontSizePref = findPreference("pref_widget_clock_font_size");
		fontSizePref.setSummary(String.valueOf(prefs.getInt("pref_widget_clock_font_size", 80)));

		AnalogClockPreference clockPref = (AnalogClockPreference) findPreference("pref_widget_analog_clock_skin");
		clockPref.setDefaultValue(1);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
		super.onDestroy();
	}
}
