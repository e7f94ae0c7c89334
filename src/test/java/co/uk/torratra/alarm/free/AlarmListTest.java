/*
 * Drives the alarm list and the edit screen under Robolectric, and checks what the user sees
 * against what the repository and AlarmManager hold. Each test stores alarms through Alarms and
 * opens the list with openList. openEdit then builds the edit screen from the intent the list
 * started, and returnTo hands a result back so the list shows the change. Rows are bound by
 * calling the adapter directly, and context-menu actions are fed in through contextItem, whose
 * menu info carries the alarm id. The repeat dialog and the sound picker are driven from the edit
 * screen on its own.
 */
package co.uk.torratra.alarm.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import co.uk.torratra.alarm.free.component.RepeatDialog;
import co.uk.torratra.alarm.free.data.Alarm;

import com.torratra.lib.selection.SelectionGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

/** The alarm list, add, edit, delete, on/off, repeat days and sound. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

	/**
	 * setup() creates, starts and resumes the activity, so calling this again after adding alarms
	 * gives a screen that has loaded them.
	 */
	private TorraTraAlarm openList() {
		return Robolectric.buildActivity(TorraTraAlarm.class).setup().get();
	}

	/**
	 * Passes no view to reuse, so the adapter binds a new row from the data it holds at the time
	 * of the call, not a row already on screen.
	 */
	private View row(TorraTraAlarm list, int position) {
		ListView listView = list.findViewById(R.id.listAlarm);
		return listView.getAdapter().getView(position, null, listView);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Searches from the window's decor view, so any view in the activity's layout can be read by
	 * id.
	 */
	private String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Gives the drawable resource the row's image was made from, which is how the tests tell
	 * alarm_on from alarm_off.
	 */
	private int image(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.imageAlarm)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Takes the next start-for-result the list recorded and checks that it targets the edit screen
	 * with the list's request code. It then builds that screen from the same intent, so any alarm
	 * id the list put in it reaches the editor.
	 */
	private EditAlarmActivity openEdit(TorraTraAlarm list) {
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(4059, started.requestCode);
		assertEquals(EditAlarmActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(EditAlarmActivity.class, started.intent).setup().get();
	}

	/**
	 * The editor must already be finishing. RESULT_OK with no data is then delivered to the list,
	 * and the checks that follow rely on the list showing the change.
	 */
	private void returnTo(TorraTraAlarm list, Activity edit) {
		assertTrue(edit.isFinishing());
		shadowOf(list).receiveResult(new Intent(list, EditAlarmActivity.class), Activity.RESULT_OK, null);
	}

	/**
	 * onContextItemSelected reads the alarm id from AdapterContextMenuInfo, so the overridden
	 * getMenuInfo supplies the row, position 0 and that id. In these tests item 1 opens the editor
	 * and item 2 deletes.
	 */
	private RoboMenuItem contextItem(int itemId, final View row, final long alarmId) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, alarmId);
			}
		};
	}

	@Test
	public void listShowsEachAlarmOrTheNoAlarmText() {
		TorraTraAlarm list = openList();
		// With no alarms the list is made INVISIBLE rather than GONE, and the empty text shows.
		assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoAlarm).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.listAlarm).getVisibility());

		// Days 1 and 5 are Monday and Friday, shown as "Mon,Fri". The second alarm has no days,
		// which shows as "Never".
		Alarms.add(7, 5, "Work", true, 1, 5);
		Alarms.add(22, 30, "Late", false);
		// Opened again, because the first screen was built before these rows existed.
		list = openList();
		assertEquals(View.INVISIBLE, list.findViewById(R.id.txtNoAlarm).getVisibility());
		assertEquals(2, ((ListView) list.findViewById(R.id.listAlarm)).getAdapter().getCount());
		View first = row(list, 0);
		// The hour and minute are padded to two digits, so 7:05 shows as "07:05".
		assertEquals("07:05", text(first, R.id.txtTime));
		assertEquals("Mon,Fri", text(first, R.id.txtDays));
		assertEquals("Work", text(first, R.id.txtDescription));
		assertEquals(R.drawable.alarm_on, image(first));
		View second = row(list, 1);
		assertEquals("22:30", text(second, R.id.txtTime));
		assertEquals("Never", text(second, R.id.txtDays));
		assertEquals(R.drawable.alarm_off, image(second));
		// the next-alarm notification is refreshed on start
		NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		// The next-alarm notification is posted under the fixed id this app uses, and opening the
		// list posts it.
		assertNotNull(shadowOf(notifications).getNotification(19721211));
	}

	@Test
	public void addButtonCreatesAnAlarmOneMinuteAheadWithTheDefaultSound() {
		TorraTraAlarm list = openList();
		// Taken before the click, so the time the new alarm gets can only be later than this.
		Calendar before = Calendar.getInstance();
		list.findViewById(R.id.fabAdd).performClick();
		EditAlarmActivity edit = openEdit(list);

		TimePicker picker = edit.findViewById(R.id.timePickerAlarm);
		// Minutes from the captured time to the picker's time, wrapped over midnight by adding
		// 1440 and taking the remainder. For example, 23:59 captured and 00:00 picked gives (0 -
		// 1439 + 1440) % 1440 = 1. Two is allowed in case the clock passes a minute boundary
		// between the capture and the editor reading the time.
		int ahead = (picker.getHour() * 60 + picker.getMinute()
				- before.get(Calendar.HOUR_OF_DAY) * 60 - before.get(Calendar.MINUTE) + 1440) % 1440;
		assertTrue("minutes ahead: " + ahead, ahead == 1 || ahead == 2);
		edit.findViewById(R.id.btnSave).performClick();

		// Id 1 is the first row inserted into this test's empty store.
		Alarm saved = Alarms.repository().getAlarm(1);
		assertEquals(picker.getHour(), saved.hour);
		assertEquals(picker.getMinute(), saved.minute);
		assertEquals(1, saved.active);
		// A new alarm stores the platform's default alarm ringtone as a URI string.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(), saved.sound);
		// Saving schedules the alarm with AlarmManager straight away, before the list sees the
		// result.
		assertNotNull(Alarms.scheduled(saved.alarmId));
		returnTo(list, edit);
		assertEquals(1, ((ListView) list.findViewById(R.id.listAlarm)).getAdapter().getCount());
	}

	@Test
	public void rowTapAndEditMenuOpenTheAlarmAndSaveReschedulesIt() {
		Alarm alarm = Alarms.add(6, 0, "Gym", true);
		TorraTraAlarm list = openList();
		ListView listView = list.findViewById(R.id.listAlarm);
		View first = row(list, 0);

		// Item 1 from the context menu opens the editor for the id carried in the menu info.
		assertTrue(list.onContextItemSelected(contextItem(1, first, alarm.alarmId)));
		EditAlarmActivity edit = openEdit(list);
		assertEquals("Gym", text(edit, R.id.editDescription));
		// Up goes to the list without saving, as Back does; the host here takes it without closing the screen
		((TextView) edit.findViewById(R.id.editDescription)).setText("Run");
		assertTrue(shadowOf(edit).clickMenuItem(android.R.id.home));
		// The parent intent names the list screen, and the stored description is still "Gym",
		// which shows that Up saved nothing.
		assertEquals(TorraTraAlarm.class.getName(), edit.getSupportParentActivityIntent().getComponent().getClassName());
		assertEquals("Gym", Alarms.repository().getAlarm(alarm.alarmId).description);

		// A tap on the row passes the adapter's item id and opens the same editor.
		listView.performItemClick(first, 0, listView.getAdapter().getItemId(0));
		edit = openEdit(list);
		TimePicker picker = edit.findViewById(R.id.timePickerAlarm);
		assertEquals(6, picker.getHour());
		((TextView) edit.findViewById(R.id.editDescription)).setText("Run");
		picker.setHour(9);
		picker.setMinute(45);
		// The action bar save item stores the edited text and time just as the save button does.
		shadowOf(edit).clickMenuItem(R.id.action_save);

		Alarm saved = Alarms.repository().getAlarm(alarm.alarmId);
		assertEquals("Run", saved.description);
		assertEquals(9, saved.hour);
		assertEquals(45, saved.minute);
		assertNotNull(Alarms.scheduled(alarm.alarmId));
		returnTo(list, edit);
		// A row bound again after the result shows the new time.
		assertEquals("09:45", text(row(list, 0), R.id.txtTime));
	}

	@Test
	public void deleteRemovesTheRowAndCancelsItsAlarm() {
		Alarm alarm = Alarms.add(6, 0, "Gym", true);
		// Scheduled here so the delete below has something in AlarmManager to cancel.
		AlarmUtil.scheduleAlarm(Alarms.context(), alarm);
		TorraTraAlarm list = openList();

		// Item 2 deletes the alarm named by the id in the menu info.
		assertTrue(list.onContextItemSelected(contextItem(2, row(list, 0), alarm.alarmId)));

		// Deleting the only row brings the empty text back.
		assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoAlarm).getVisibility());
		assertEquals(0, Alarms.repository().getAllAlarms().getCount());
		assertNull(Alarms.scheduled(alarm.alarmId));
	}

	@Test
	public void rowImageSwitchesTheAlarmOffAndOn() {
		Alarm alarm = Alarms.add(6, 0, "Gym", true);
		TorraTraAlarm list = openList();
		ImageView image = row(list, 0).findViewById(R.id.imageAlarm);

		// Tapping the image switches the alarm and swaps that image's drawable in place.
		image.performClick();
		assertEquals(R.drawable.alarm_off, shadowOf(image.getDrawable()).getCreatedFromResId());
		// a row bound again, as when scrolled back into view, shows the stored state
		assertEquals(R.drawable.alarm_off, image(row(list, 0)));
		// Switching off clears active in the store and takes the alarm out of AlarmManager.
		assertEquals(0, Alarms.repository().getAlarm(alarm.alarmId).active);
		assertNull(Alarms.scheduled(alarm.alarmId));

		// A second tap switches the alarm back on and schedules it again.
		image.performClick();
		assertEquals(R.drawable.alarm_on, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(1, Alarms.repository().getAlarm(alarm.alarmId).active);
		assertNotNull(Alarms.scheduled(alarm.alarmId));
	}

	/**
	 * Tapping the repeat row must show a RepeatDialog as the most recent dialog.
	 */
	private Dialog openRepeat(EditAlarmActivity edit) {
		edit.findViewById(R.id.layoutRepeat).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RepeatDialog);
		return dialog;
	}

	/**
	 * Sends a full touch to one option, down then up at point (1, 1) inside it, with the same
	 * timestamp.
	 */
	private void tap(SelectionGroup days, int index) {
		long now = SystemClock.uptimeMillis();
		days.getChildAt(index).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		days.getChildAt(index).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void repeatDialogSetsTheTickedDaysAndCancelKeepsThem() {
		// Built with no alarm id, so the editor starts on a new alarm whose repeat text is
		// "Never".
		EditAlarmActivity edit = Robolectric.buildActivity(EditAlarmActivity.class).setup().get();
		assertEquals("Never", text(edit, R.id.textRepeat));

		Dialog dialog = openRepeat(edit);
		SelectionGroup days = dialog.findViewById(R.id.selectionDay);
		// Options are indexed from Sunday at 0, so 1 and 5 tick Monday and Friday.
		tap(days, 1);
		tap(days, 5);
		// OK copies the ticks to the editor's repeat text.
		dialog.findViewById(R.id.btnOK).performClick();
		assertEquals("Mon,Fri", text(edit, R.id.textRepeat));

		dialog = openRepeat(edit);
		days = dialog.findViewById(R.id.selectionDay);
		// Reopening shows the saved ticks. Unticking Monday and then pressing Cancel leaves the
		// text as it was.
		assertTrue(days.getChildAt(1).isSelected());
		tap(days, 1);
		dialog.findViewById(R.id.btnCancel).performClick();
		assertEquals("Mon,Fri", text(edit, R.id.textRepeat));

		edit.findViewById(R.id.btnSave).performClick();
		Alarm saved = Alarms.repository().getAlarm(1);
		// The day flags are joined Sunday to Saturday, so "0100010" means only Monday and Friday
		// are set.
		assertEquals("0100010", "" + saved.sunday + saved.monday + saved.tuesday + saved.wednesday
				+ saved.thursday + saved.friday + saved.saturday);
	}

	@Test
	public void singleChoiceDaysKeepOneSelectedFitTheirSizeAndShowANewColour() {
		EditAlarmActivity edit = Robolectric.buildActivity(EditAlarmActivity.class).setup().get();
		SelectionGroup days = openRepeat(edit).findViewById(R.id.selectionDay);
		// In single-choice mode a new tap replaces the earlier choice.
		days.setMultipleSelect(false);
		tap(days, 2);
		tap(days, 4);
		assertArrayEquals(new int[] { 4 }, days.getSelectedOptions());

		// Setting the colour repaints the background of the option already selected.
		days.setSelectedColor(Color.RED);
		assertEquals(Color.RED, ((GradientDrawable) days.getChildAt(4).getBackground()).getColor().getDefaultColor());

		View day = days.getChildAt(0);
		day.setPadding(10, 10, 10, 10);
		// With an exact width of 100, the day takes that width even with its padding.
		day.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
		assertEquals(100, day.getMeasuredWidth());
	}

	@Test
	public void pickedSoundIsShownAndSavedAndSilentSavesNoSound() {
		Alarm alarm = Alarms.add(6, 0, "Gym", true);
		// The "_id" extra opens the editor on the stored alarm.
		Intent intent = new Intent(Alarms.context(), EditAlarmActivity.class).putExtra("_id", alarm.alarmId);
		EditAlarmActivity edit = Robolectric.buildActivity(EditAlarmActivity.class, intent).setup().get();

		edit.findViewById(R.id.layoutSound).performClick();
		IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		// The sound row starts the platform ringtone picker for a result.
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri picked = Uri.parse("content://media/internal/audio/media/42");
		// a sound the media player knows; with no media provider here, its title is the last segment
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Alarms.context(), picked), new MediaInfo());
		// The picked URI returns in EXTRA_RINGTONE_PICKED_URI, and the editor shows its title.
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		assertEquals("42", text(edit, R.id.textSound));
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals(picked.toString(), Alarms.repository().getAlarm(alarm.alarmId).sound);

		// A new editor for the same alarm gets a result with no picked URI. That counts as
		// "Silent" and saves an empty sound string.
		edit = Robolectric.buildActivity(EditAlarmActivity.class, intent).setup().get();
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Silent", text(edit, R.id.textSound));
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("", Alarms.repository().getAlarm(alarm.alarmId).sound);
	}
}
