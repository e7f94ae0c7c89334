/*
 * Lets the user set the snooze length in minutes. The picker starts from the stored
 * "pref_snooze_time", which defaults to 5, the same default ShowAlarmActivity uses.
 */
package co.uk.torratra.alarm.free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.torratra.lib.picker.NumberPicker;

public class SnoozeTimeActivity extends Activity {
	SharedPreferences prefs;
	private NumberPicker picker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snooze_time_entry);
        setTitle(R.string.snooze_time);
        
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		picker = (NumberPicker)findViewById(R.id.npSnoozeTime);
		picker.setValue(prefs.getInt("pref_snooze_time", 5));
		
		Button b = (Button)findViewById(R.id.btnSnoozeOk);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("pref_snooze_time", picker.getValue());
				// apply saves the value in the background; ShowAlarmActivity reads it the next
				// time it is created.
				editor.apply();
				finish();
			}
		});
	}
}
