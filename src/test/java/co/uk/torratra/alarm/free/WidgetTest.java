/*
 * Drives the home-screen clock widget under Robolectric, with native graphics so that the drawn
 * clock bitmap can be read pixel by pixel. update binds widget id 7 to the provider, sends the
 * update broadcast, idles the main looper and returns the view held by the shadow widget manager.
 * The tests change preferences between updates and read the new view each time. One test checks
 * the digital clock's colour, the date and next-alarm lines, the tap target and the refresh alarm;
 * the other picks an analog skin through the settings dialog and checks the face the widget draws.
 */
package co.uk.torratra.alarm.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.torratra.alarm.free.appwidget.AlarmAppWidgetProvider;
import co.uk.torratra.alarm.free.component.AnalogClockPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The clock widget, and the analog clock skin it draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	private final Context context = Alarms.context();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
	/**
	 * Any int works here, because update binds this id itself before broadcasting.
	 */
	private final int widgetId = 7;

	/** Sends the update broadcast for the bound widget and returns its view. */
	private View update() {
		// Binding must come before getViewFor, which returns the view only for a bound id.
		shadowOf(widgets).bindAppWidgetId(widgetId, new ComponentName(context, AlarmAppWidgetProvider.class));
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(context, AlarmAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		// The broadcast is delivered on the main looper, so the widget's views exist only after
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(widgets).getViewFor(widgetId);
	}

	private Bitmap clockImage(View widget) {
		// The time is drawn into a bitmap on an image view rather than set as text; a drawable
		// that is not a BitmapDrawable throws a ClassCastException.
		return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.imgWidgetTime)).getDrawable()).getBitmap();
	}

	@Test
	public void updateDrawsTheDigitalClockDateAndNextAlarmAndTapOpensTheApp() {
		// Stores red as the clock colour and hides the next-alarm line.
		prefs.edit().putInt("pref_widget_clock_color", Color.RED).putBoolean("pref_widget_show_next_alarm", false).commit();
		Alarms.add(7, 0, "Wake up", true);
		View widget = update();

		Bitmap time = clockImage(widget);
		// One pixel exactly equal to Color.RED is enough to show the time was drawn in the stored
		// colour, so blended edge pixels don't matter.
		boolean red = false;
		for (int x = 0; x < time.getWidth(); x++)
			for (int y = 0; y < time.getHeight(); y++)
				red |= time.getPixel(x, y) == Color.RED;
		assertTrue(red);
		TextView date = widget.findViewById(R.id.txtWidgetDate);
		assertEquals(View.VISIBLE, date.getVisibility());
		// For example "Mon, Jan 05": short weekday, standalone short month and two-digit day.
		assertEquals(new SimpleDateFormat("E, LLL dd").format(Calendar.getInstance().getTime()), date.getText().toString());
		assertEquals(Color.RED, date.getCurrentTextColor());
		assertEquals(View.GONE, widget.findViewById(R.id.txtWidgetNextAlarm).getVisibility());

		// Swaps the two lines, so the date hides and the next alarm shows.
		prefs.edit().putBoolean("pref_widget_show_next_alarm", true).putBoolean("pref_widget_show_date", false).commit();
		widget = update();
		assertEquals(View.GONE, widget.findViewById(R.id.txtWidgetDate).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.txtWidgetNextAlarm).getVisibility());

		widget.findViewById(R.id.layoutWidget).performClick();
		assertEquals(TorraTraAlarm.class.getName(), shadowOf((android.app.Application) context).getNextStartedActivity().getComponent().getClassName());

		// The refresh alarm is RTC and lands on a whole minute no more than 60 s ahead; for
		// example, at 07:00:42.500 the trigger is 07:01:00.000, which is 17,500 ms ahead.
		ScheduledAlarm next = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, next.type);
		assertEquals(0, next.triggerAtTime % 60000);
		long ahead = next.triggerAtTime - System.currentTimeMillis();
		assertTrue("ms ahead: " + ahead, ahead > 0 && ahead <= 60000);
	}

	@Test
	public void skinDialogStoresTheTappedFaceAndTheAnalogWidgetDrawsIt() {
		// false selects the analog clock for the next update.
		prefs.edit().putBoolean("pref_widget_clock_style", false).commit();
		// a point of the face that no hand or text reaches: white on skin 1, dark on skin 2
		assertEquals(Color.WHITE, clockImage(update()).getPixel(238, 238));

		AlarmPreferenceActivity settings = Robolectric.buildActivity(AlarmPreferenceActivity.class).setup().get();
		AnalogClockPreference skin = (AnalogClockPreference) settings.findPreference("pref_widget_analog_clock_skin");
		assertTrue(skin.isEnabled());
		skin.performClick(settings.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) skin.getDialog();
		GridView faces = dialog.findViewById(R.id.gridAnalogClock);
		// Two faces are offered; grid position 1 is stored as skin 2, so the stored number is the
		// position plus one.
		assertEquals(2, faces.getAdapter().getCount());
		faces.performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, prefs.getInt("pref_widget_analog_clock_skin", 0));
		assertFalse(dialog.isShowing());

		Bitmap face = clockImage(update());
		assertEquals(300, face.getWidth());
		// At skin 2 the face is 300 px wide and the sample point turns dark grey, rgb(33, 33, 33).
		assertEquals(Color.rgb(33, 33, 33), face.getPixel(238, 238));
	}
}
