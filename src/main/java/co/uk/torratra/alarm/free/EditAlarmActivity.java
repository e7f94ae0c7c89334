/*
 * Edits one alarm, new or existing, and saves it through AlarmRepository and AlarmUtil. onCreate
 * reads the "_id" extra, finds the views and then calls loadAlarm. loadAlarm fills the time
 * picker, description, sound, vibrate switch and repeat text from the stored row, or from defaults
 * for a new alarm. The repeat dialog and the system ringtone picker change the in-memory alarm.
 * saveAlarm then copies the view values into it, writes and reschedules it, and finishes. An
 * alarmId of 0 means a new alarm throughout.
 */
package co.uk.torratra.alarm.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import co.uk.torratra.alarm.free.component.RepeatDialog;
import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.data.AlarmRepository;
import co.uk.torratra.alarm.free.morse.MorseSettings;

import java.util.Calendar;

public class EditAlarmActivity extends AppCompatActivity
{
	/**
	 * Working copy of the alarm: onCreate creates it, loadAlarm replaces it for an existing id,
	 * and the repeat and sound choices change it until saveAlarm stores it.
	 */
	Alarm alarm;
	private long alarmId = 0;
	EditText descriptionEdit;
	TextView soundText;
	SwitchCompat vibrateSwitch;
	SharedPreferences prefs;
	TextView repeatText;
	private TimePicker timePicker;

	/**
	 * The dialog hands back an updated alarm that replaces the working copy; nothing reaches the
	 * database until saveAlarm.
	 */
	private View.OnClickListener repeatClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			RepeatDialog repeatDialog = new RepeatDialog(EditAlarmActivity.this, alarm, 
					new RepeatDialog.OnRepeatSelectedListener() {

						@Override
						public void onRepeatSelected(Alarm updatedAlarm) {
							alarm = updatedAlarm;
							AlarmRepository ar = new AlarmRepository(getApplicationContext());
							repeatText.setText(ar.describeDays(alarm));
						}
					});

			repeatDialog.show();
		}
	};

	private View.OnClickListener saveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			saveAlarm();
		}
	};

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// 1324 is the request code the sound row uses to start the ringtone picker, and a
		// cancelled picker is ignored. A null picked URI means the silent entry was chosen, which
		// is stored as an empty sound string.
		if (requestCode == 1324 && resultCode == RESULT_OK)
		{
			Uri pickedUri = data.getParcelableExtra(
			        RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (pickedUri == null)
			{
				alarm.sound = "";
				soundText.setText("Silent");
			}
			else
			{
				Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), pickedUri);
				String title = "Default";
				if (ringtone != null)
					title = ringtone.getTitle(getApplicationContext());
				soundText.setText(title);
				alarm.sound = pickedUri.toString();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadAlarm()
	{	
		// A new alarm keeps the Alarm made in onCreate and is set to the current time plus one
		// minute; for example, 23:59 becomes 00:00 because Calendar carries into the next hour and
		// day. Its sound comes from the pref_ringtone setting, or from the system default alarm
		// URI when none is stored.
		if(alarmId != 0)
		{
			AlarmRepository ar = new AlarmRepository(this);
			alarm = ar.getAlarm(alarmId);

			descriptionEdit.setText(alarm.description);
			timePicker.setCurrentHour(alarm.hour);
			timePicker.setCurrentMinute(alarm.minute);
		}
		else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 1);
			alarm.hour = calendar.get(Calendar.HOUR_OF_DAY);
			alarm.minute = calendar.get(Calendar.MINUTE);
			timePicker.setCurrentHour(alarm.hour);
			timePicker.setCurrentMinute(alarm.minute);
			alarm.sound = prefs.getString("pref_ringtone", "");
			if (TextUtils.isEmpty(alarm.sound))
			{
				Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);		
				alarm.sound = alarmUri.toString();
			}
		}

		// The label shows the ringtone's title, or "Default" when RingtoneManager resolves nothing
		// for the stored URI.
		Uri ringtoneUri = Uri.parse(alarm.sound);
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
		String title = "Default";
		if (ringtone != null)
			title = ringtone.getTitle(getApplicationContext());
		soundText.setText(title);
		vibrateSwitch.setChecked(alarm.vibrate == 1);

		AlarmRepository alarmRepository = new AlarmRepository(getApplicationContext());
		repeatText.setText(alarmRepository.describeDays(alarm));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.edit_alarm, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_save:

        		saveAlarm();
        		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Saving always sets active to 1, so saving a switched-off alarm switches it back on.
	 */
	private void saveAlarm()
	{
		alarm.description = descriptionEdit.getText().toString();
		alarm.hour = timePicker.getCurrentHour();
		alarm.minute = timePicker.getCurrentMinute();
		alarm.vibrate = vibrateSwitch.isChecked() ? 1 : 0;
		alarm.active = 1;

		AlarmRepository alarmRepo = new AlarmRepository(this);
		// A new alarm takes the row id returned by insert before it is scheduled, so the scheduled
		// alarm carries its database id.
		if(alarmId == 0)
		{
			alarm.alarmId = alarmRepo.insert(alarm);
			if (MorseSettings.debug)
				Log.d("EDITALARM", "Alarm ID : " + alarm.alarmId);
	  	  	  
			AlarmUtil.scheduleAlarm(this, alarm);
		}
		else
		{	
			// Scheduling first with active 0 runs the path deleteAlarm in TorraTraAlarm uses to
			// cancel an alarm. Only after that are the edited values stored and scheduled again
			// with active 1.
			alarm.active = 0;
			AlarmUtil.scheduleAlarm(this, alarm);

			alarm.active = 1;

			alarmRepo.update(alarmId, alarm);
			AlarmUtil.scheduleAlarm(this, alarm);
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.edit_alarm);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Bundle extras = getIntent().getExtras();
	      
		// Without extras, alarmId stays 0 and a new alarm is created; extras lacking "_id" also
		// give 0 from getLong.
		if(extras != null) {
			alarmId = extras.getLong("_id");
	  	}
		
		// Every view is looked up before loadAlarm runs at the end, because loadAlarm writes into
		// them.
		alarm = new Alarm();
		timePicker = (TimePicker)findViewById(R.id.timePickerAlarm);
		timePicker.setIs24HourView(true);	

		descriptionEdit = (EditText)findViewById(R.id.editDescription);
		vibrateSwitch = (SwitchCompat)findViewById(R.id.switchVibrate);

		Button saveButton = (Button)findViewById(R.id.btnSave); 
		soundText = (TextView)findViewById(R.id.textSound);


		saveButton.setOnClickListener(saveClickListener);
		
		repeatText = (TextView)findViewById(R.id.textRepeat);
		LinearLayout repeatLayout = (LinearLayout)findViewById(R.id.layoutRepeat);
		repeatLayout.setOnClickListener(repeatClickListener);

		LinearLayout soundLayout = (LinearLayout)findViewById(R.id.layoutSound);
		soundLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 1324 must match the check in onActivityResult. The current sound is passed as
				// the existing URI so the picker opens on it. The (Uri) cast selects the
				// Parcelable overload of putExtra for a null value.
				final int requestCode = 1324;

				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose Alarm Ringtone");
				intent.putExtra("android.intent.extra.ringtone.INCLUDE_DRM", true);
				String alarmSound = EditAlarmActivity.this.alarm.sound;
				if (alarmSound != null)
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alarmSound));
				else
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

				EditAlarmActivity.this.startActivityForResult(intent, requestCode);
			}
		});

		loadAlarm();
	}
}
