/*
 * Lists every stored alarm and opens EditAlarmActivity to add or change one. Each editor launch
 * uses request code 4059, and onActivityResult reloads the list for that code, so changes show on
 * return. A cursor adapter binds rows through AlarmRepository.fromCursor, and each row's image
 * toggles its alarm on or off, storing and rescheduling it at once. A long press offers edit and
 * delete; delete removes the row, schedules the alarm with active 0 and reloads. onCreate also
 * shows an ad unless MorseSettings.soundEnabled is set, and refreshes the notification and
 * widgets.
 */
package co.uk.torratra.alarm.free;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import co.uk.torratra.alarm.free.data.Alarm;
import co.uk.torratra.alarm.free.data.AlarmRepository;
import co.uk.torratra.alarm.free.morse.MorseSettings;

import java.util.Locale;

public class TorraTraAlarm extends AppCompatActivity 
{
	/**
	 * Reassigned by each load, toggle and delete; bindView reads rows through whichever instance
	 * was set last.
	 */
	private AlarmRepository alarmDatabase;

	private ListView listView;
	private TextView emptyView;

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// The reload happens for any result code, so a cancelled edit just rebuilds the same list.
		if (requestCode == 4059)
		{
			loadAlarms();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Handle Context Menu Selection based on entry on which the menu was launched
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids 1 and 2 are the edit and delete entries added in onCreateContextMenu.
		// menuInfo.id is the row id the cursor adapter takes from the _id column, which is the
		// alarm's database id.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 1:

			final long alarmId = menuInfo.id;

			Intent editAlarmIntent = new Intent(this, EditAlarmActivity.class);
			editAlarmIntent.putExtra("_id", alarmId);

			startActivityForResult(editAlarmIntent, 4059);

			return true;
		case 2:
			deleteAlarm(menuInfo.id);

			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, 1, 0, R.string.edit);
		menu.add(0, 2, 0, R.string.delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {

			}
		});

		AdView adView = (AdView)findViewById(R.id.adView);
		// With soundEnabled set, the ad view is hidden and no ad request is made.
		if(MorseSettings.soundEnabled)
			adView.setVisibility(View.GONE);
		else
		{
			adView.loadAd(AlarmUtil.buildAdRequest());
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				Intent editAlarmIntent = new Intent(TorraTraAlarm.this, EditAlarmActivity.class);

				startActivityForResult(editAlarmIntent, 4059);
			}
		});

		// With readAgain false, defaults from R.xml.preferences are written only once, so later
		// launches keep the stored settings.
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);

		listView = (ListView)findViewById(R.id.listAlarm);
		emptyView = (TextView) findViewById(R.id.txtNoAlarm);
		loadAlarms();

		registerForContextMenu(listView);

		AlarmUtil.refreshNotification(getApplicationContext(), null);
		AlarmUtil.updateWidgets(getApplicationContext());
		AlarmUtil.scheduleWidgetUpdate(getApplicationContext());
	}

	// Handle the Action Bar menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			final Intent intent = new Intent(TorraTraAlarm.this, AlarmPreferenceActivity.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Load and Bind data to cursor adapter
	 */
	private void loadAlarms()
	{
		// Get all the alarms to display from the database
		alarmDatabase = new AlarmRepository(this);
		Cursor alarmCursor = alarmDatabase.getAllAlarms();
		// The last reload's adapter lets go of its cursor, which closes it.
		if (listView.getAdapter() != null)
			((ResourceCursorAdapter) listView.getAdapter()).changeCursor(null);

		// If there are alarms display them - selecting an alarm loads it in Edit Alarm screen
		if(alarmCursor.getCount() > 0) {
			// A fresh adapter is made for each non-empty load. The click listener passes the row's
			// _id on, so tapping the row for alarm 7 opens the editor with "_id" 7.
			AlarmCursorAdapter alarmAdapter = new AlarmCursorAdapter(getApplicationContext(), R.layout.list_row, alarmCursor);
			listView.setAdapter (alarmAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					final Intent editAlarmIntent = new Intent(TorraTraAlarm.this, EditAlarmActivity.class);
					editAlarmIntent.putExtra("_id", id);

					startActivityForResult(editAlarmIntent, 4059);
				}
			});
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
		}
		else 							// If there are no alarms display a suitable message
		{
			listView.setVisibility (View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
			// With no rows no adapter takes the cursor, so it is closed here.
			alarmCursor.close();
		}
	}

	/**
	 * CursorAdapter needs an _id column in the cursor; that column supplies the ids used by the
	 * item click and the context menu.
	 */
	private class AlarmCursorAdapter extends ResourceCursorAdapter
	{
		AlarmCursorAdapter(Context context, int layout, Cursor c)
		{
			super(context, layout, c, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor curs) 
		{	
			TextView timeText = (TextView)view.findViewById(R.id.txtTime);
			TextView daysText = (TextView)view.findViewById(R.id.txtDays);
			final ImageView alarmImage = (ImageView)view.findViewById(R.id.imageAlarm);
			TextView descriptionText = (TextView)view.findViewById(R.id.txtDescription);

			final Alarm alarm = alarmDatabase.fromCursor(curs);
			// Pads both fields to two digits; for example, hour 7 and minute 5 show as "07:05".
			timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", alarm.hour, alarm.minute));

			descriptionText.setText(alarm.description);
			daysText.setText(alarm.daysText);

			if (alarm.active == 1)
				alarmImage.setImageResource(R.drawable.alarm_on);
			else
				alarmImage.setImageResource(R.drawable.alarm_off);

			// The listener is set again on every bind, so a recycled row's image acts on the alarm
			// bound to it. The image is swapped before the database write, so the tap shows at
			// once.
			alarmImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if (alarm.active == 1)
						((ImageView)v).setImageResource(R.drawable.alarm_off);
					else
						((ImageView)v).setImageResource(R.drawable.alarm_on);

					// 1 - active flips 1 to 0 and 0 to 1; scheduleAlarm then receives the new
					// state, and 0 is the value deleteAlarm passes to cancel.
					alarm.active = 1 - alarm.active;
					alarmDatabase = new AlarmRepository(TorraTraAlarm.this);
					alarmDatabase.update(alarm.alarmId, alarm);
					AlarmUtil.scheduleAlarm(TorraTraAlarm.this,alarm);
					// Rows are bound from the stored state from now on; the scroll position stays.
					changeCursor(alarmDatabase.getAllAlarms());
				}
			});	
		}

		/**
		 * Inflates a fresh list_row without attaching it to parent; the ListView adds it, and
		 * bindView fills it.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rowView = inflater.inflate(R.layout.list_row, parent, false);

			return rowView;
		}
	}

	// Delete an alarm and cancel its scheduled alarm
	private void deleteAlarm(long alarmId)
	{
		alarmDatabase = new AlarmRepository(this);
		// The alarm is read before its row is deleted, so the copy still exists to pass to
		// scheduleAlarm with active 0. loadAlarms then rebuilds the list without it.
		Alarm alarm =  alarmDatabase.getAlarm(alarmId);
		alarmDatabase.delete(alarmId);
		alarm.active = 0;
		AlarmUtil.scheduleAlarm(this, alarm);
		loadAlarms();
	}
}
