/*
 * Draws the home-screen clock widget and reschedules its next update whenever it receives a
 * broadcast. onReceive asks AlarmUtil to schedule the next update, then passes every id of this
 * provider to onUpdate. onUpdate rebuilds each widget through updateWidget and, if the hourly-beep
 * preference is on and the minute is zero, plays a one-second DTMF tone. updateWidget reads the
 * default shared preferences and either renders the time as a text bitmap with separate date and
 * next-alarm views, or renders an analog face with the date and next alarm drawn into the image.
 * Tapping either layout opens TorraTraAlarm.
 */
package co.uk.torratra.alarm.free.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import co.uk.torratra.alarm.free.AlarmUtil;
import co.uk.torratra.alarm.free.TorraTraAlarm;
import co.uk.torratra.alarm.free.R;
import co.uk.torratra.alarm.free.data.AlarmRepository;
import co.uk.torratra.alarm.free.morse.MorseSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Placing the first instance starts the update schedule.
		AlarmUtil.scheduleWidgetUpdate(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// For an update broadcast, super.onReceive itself calls onUpdate, so the redraw below runs
		// a second time for that broadcast.
		AlarmUtil.scheduleWidgetUpdate(context);		
		
	    // Get all ids
	    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
	    // Ids come from this provider's ComponentName rather than the intent, so every placed
	    // instance is redrawn, whatever the broadcast was.
	    int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(),
	    			AlarmAppWidgetProvider.class));
	    // Build the widget update
	    if(ids != null && ids.length > 0)
	    	onUpdate(context, widgetManager, ids);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager widgetManager, int[] ids) {
		super.onUpdate(context, widgetManager, ids);
		for (int i = 0; i < ids.length; i++) {
			int appWidgetId = ids[i];
			updateWidget(context, widgetManager, appWidgetId);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the minute is tested, so the beep sounds on each update that runs during minute
		// zero of an hour.
		if (prefs.getBoolean("pref_widget_beep_hourly", false)) {
			Calendar cal = Calendar.getInstance();
			if (cal.get(Calendar.MINUTE) == 0) {
				try {
					// Any exception from creating or starting the tone is swallowed, so a beep
					// failure cannot undo the widget updates already sent above.
					final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_DTMF,
							ToneGenerator.MAX_VOLUME);
	
					tone.startTone(ToneGenerator.TONE_DTMF_9, 1000);
					// Released once the one-second tone has played; releasing at once cuts it off.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							tone.release();
						}
					}, 1000);
				} catch (Exception e) {				
				}
			}
		}
	}

	void updateWidget(Context context, AppWidgetManager widgetManager, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
		
    	// Build an update that holds the updated widget contents
    	
    	Calendar now = Calendar.getInstance();
    	
    	// In 12-hour mode this is replaced by "hh:mm", which has no AM/PM marker, so 21:05 shows
    	// as 09:05.
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    	SimpleDateFormat sdfDate = new SimpleDateFormat("E, LLL dd", Locale.getDefault());

    	AlarmRepository alarmRepository = new AlarmRepository(context);    	
    	// Null means no next alarm; both layouts check for it before formatting.
    	Calendar calNextAlarmTime = alarmRepository.getNextAlarmTime();
    	
    	boolean is24hrs = DateFormat.is24HourFormat(context);
		
		if(!is24hrs) {
    		sdf = new SimpleDateFormat("hh:mm", Locale.getDefault());
    	}
    	
		String strNow = sdf.format(now.getTime());
		String strNextAlarm = "";
		
		// True, the default, selects the digital text bitmap; false selects the analog face.
		if (prefs.getBoolean("pref_widget_clock_style", true)) {
			remoteViews.setImageViewBitmap(R.id.imgWidgetTime, renderClockTime(context, strNow));

			remoteViews.setTextViewText(R.id.txtWidgetDate, sdfDate.format(now.getTime()));
    		
	    	//get clock color
			int color = prefs.getInt("pref_widget_clock_color", Color.WHITE);
    	
    	
	    	//show date
			if (prefs.getBoolean("pref_widget_show_date", true)) {	    	
	    		remoteViews.setTextColor(R.id.txtWidgetDate, color);
	    		remoteViews.setViewVisibility(R.id.txtWidgetDate, View.VISIBLE);
			} else {
	    		remoteViews.setViewVisibility(R.id.txtWidgetDate, View.GONE);
			}
		
			//show next alarm
			if (calNextAlarmTime != null && prefs.getBoolean("pref_widget_show_next_alarm", true)) {
    			// The next alarm uses the date pattern, so it shows the alarm's day and not its
    			// time of day.
    			remoteViews.setTextViewText(R.id.txtWidgetNextAlarm, sdfDate.format(calNextAlarmTime.getTime()));
	    		remoteViews.setViewVisibility(R.id.txtWidgetNextAlarm, View.VISIBLE);
	    		remoteViews.setViewVisibility(R.id.imgWidgetAlarm, View.VISIBLE);
	    		remoteViews.setTextColor(R.id.txtWidgetNextAlarm, color);
			} else {
	    		remoteViews.setViewVisibility(R.id.txtWidgetNextAlarm, View.GONE);
	    		remoteViews.setViewVisibility(R.id.imgWidgetAlarm, View.GONE);
		
			}
		} else {
			// In the analog layout the date and next alarm are drawn inside the bitmap, so the
			// separate views are hidden. An empty string tells renderAnalogClock to skip the alarm
			// line.
			strNextAlarm = "";

			if (calNextAlarmTime != null)
				strNextAlarm = sdfDate.format(calNextAlarmTime.getTime());

			remoteViews.setImageViewBitmap(R.id.imgWidgetTime, renderAnalogClock(context,
					sdfDate.format(now.getTime()), strNextAlarm));
			remoteViews.setViewVisibility(R.id.txtWidgetDate, View.GONE);
			remoteViews.setViewVisibility(R.id.txtWidgetNextAlarm, View.GONE);
			remoteViews.setViewVisibility(R.id.imgWidgetAlarm, View.GONE);
		}
    	//set onclick
    	Intent launchIntent = new Intent(context, TorraTraAlarm.class);
    	// Request code 0 and no flags, so every widget instance gets an equivalent intent to the
    	// main activity.
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
    	
    	remoteViews.setOnClickPendingIntent(R.id.layoutWidget, pendingIntent);
    	
    	// This replaces the whole view state for the id, which is why each branch above sets the
    	// visibility of all three optional views on every call.
    	widgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

    
    /**
     * Renders strTime in the chosen font and colour into a bitmap sized to the text's tight bounds
     * plus a little padding.
     */
    public Bitmap renderClockTime(Context context, String strTime) {
    
        // convert dp to pixel    	
		float density = context.getResources().getDisplayMetrics().density;
		float scale = 0.9f;
		// Caps the text size at 99 dp. At density 2 the cap is 198 px: the default size of 80
		// becomes 160 px and is kept, while a size of 120 becomes 240 px and is clamped to 198.
		float baseHeight = 110f * density * scale; 
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference must name a file in the assets fonts folder, because the Typeface is
		// built from that path.
		String fontName = "fonts/" + prefs.getString(
				"pref_widget_clock_font", 
				"AndroidClock.ttf");
		int color = prefs.getInt(
				"pref_widget_clock_color", 
				Color.WHITE);
		
		Paint paint = new Paint();
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
		paint.setTypeface(typeface);
		   
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);	
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setTextSize(prefs.getInt("pref_widget_clock_font_size", 80) * density);
		paint.setTextAlign(Paint.Align.CENTER);
	
		if (baseHeight < paint.getTextSize()) {
			paint.setTextSize(baseHeight);
		}
		
		Rect rect = new Rect();  
		paint.getTextBounds(strTime, 0, strTime.length(), rect);
	
		// Pads the bitmap by 20 px in width and 10 px in height beyond the measured bounds.
		float textHeight = rect.height() + 10;  
		float textWidth = rect.width() + 20;	
	    
		
		Bitmap bitmap = Bitmap.createBitmap((int)(textWidth), (int)(textHeight), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap); 
	        
	    float x = canvas.getWidth()/2f;
	    // With CENTER alignment x is the middle, and a baseline at rect.height() puts the top of
	    // glyphs that end on the baseline, such as digits, at the bitmap's top edge.
	    float y = rect.height();
	    canvas.drawText(strTime, x, y, paint);

	    // When debug is on, logs the measurements and draws a yellow diagonal over the returned
	    // bitmap.
	    if (MorseSettings.debug) {
		    Log.d("DRAWTEXT", "Font : " + fontName);
		    Log.d("DRAWTEXT", "Bounds Top / Bottom : " + 
		    		rect.top + " / " + rect.bottom + " / " + (rect.height()));
		    Log.d("DRAWTEXT", "Canvas Width / Height : " + 
		    		canvas.getWidth() + " / " + canvas.getHeight());
		    Log.d("DRAWTEXT", "Paint Descent / Ascent / Font Spacing: " +
		    		paint.descent() + " / " + paint.ascent() + " / " + paint.getFontSpacing() + 
		    		" / " + (paint.getFontSpacing() - paint.descent() + paint.ascent()));
		    Log.d("DRAWTEXT", "Text Width / Height / Measure Text: " + 
		    		textWidth + " / " + textHeight + "  # " + paint.measureText(strTime));    
		    Log.d("DRAWTEXT", "Location x/y: " +
		    		x + " / " + y);
		    
		    //draw a line across bitmap for debugging
		    paint = new Paint(); 
		    paint.setStyle(Paint.Style.STROKE); 
		    paint.setColor(Color.YELLOW);
		    canvas.drawLine(0, 0, textWidth, textHeight, paint); 
	    }

	    return bitmap;
	}

	/**
	 * Draws the hour and minute hands, a centre dot and optional date and next-alarm text onto a
	 * 300 by 300 copy of the skin's face image.
	 */
	private Bitmap renderAnalogClock(Context context, String strDate, String strNextAlarm) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Paint clockFacePaint = new Paint();
		Paint clockFaceCenterCircle = new Paint();
		Paint textPaint = new Paint();
		Bitmap faceBitmap = null;
		int skin = prefs.getInt("pref_widget_analog_clock_skin", 1);
		// Skin 1 uses black hands and text on analog_clock_1, and skin 2 uses white hands and text
		// on analog_clock_2. Skin 3 and any other value use white hands with black text on
		// analog_clock_2.
		switch (skin) {
			case 1:
				clockFacePaint.setColor(Color.BLACK);
				clockFaceCenterCircle.setColor(Color.WHITE);
				textPaint.setColor(Color.BLACK);
				faceBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.analog_clock_1);
			break;
			
			case 2:
				clockFacePaint.setColor(Color.WHITE);
				clockFaceCenterCircle.setColor(Color.BLACK);
				textPaint.setColor(Color.WHITE);
				faceBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.analog_clock_2);				
			break;  
	
			case 3:  
			default:
				clockFacePaint.setColor(Color.WHITE);
				clockFaceCenterCircle.setColor(Color.BLACK);
				textPaint.setColor(Color.BLACK);
				faceBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.analog_clock_2);				
			break;  
		}

		
	    // All geometry below is in these fixed 300 px, whatever the screen density.
	    Bitmap scaledbmp=Bitmap.createScaledBitmap(faceBitmap, 300, 300, false);

		Canvas canvas = new Canvas(scaledbmp);
	    
	    clockFacePaint.setStrokeWidth(2f);
	    clockFacePaint.setAntiAlias(true);
	    clockFacePaint.setDither(false);
	    clockFacePaint.setStyle(Paint.Style.FILL);
	    
		Calendar timeCal = Calendar.getInstance();
		// HOUR is 0 to 11, so noon and midnight both give 0.
		float hours = timeCal.get(Calendar.HOUR);
		float minutes = timeCal.get(Calendar.MINUTE);
		
		// Modulo binds to minutes / 2f, which stays below 30, so the hour hand advances half a
		// degree per minute: 3:40 gives 90 + 20 = 110 degrees.
		float rotation = hours * 30f + minutes/ 2f % 30f;
		
		// half widths of the hands at the base and at the tip
		float handWidthHour = 5f;
		float handWidthMin = 4f;
		float handTipWidth = 2f;

		// Both hands are built pointing at 12 o'clock from 20 px below the centre (y 170): the
		// hour tip is at y 78 and the minute tip at y 45.
		float handStartYHour = canvas.getHeight() / 2f + 20;
		float handStopYHour = canvas.getHeight() / 2f * 0.52f;      

		float handStartYMin = canvas.getHeight() / 2f + 20;
		float handStopYMin = canvas.getHeight() / 2f * 0.3f;      
		
		
		// Trapezoid 8 px wide at the base and 4 px at the tip, closed back to its start.
		Path path = new Path();
		path.moveTo((float)canvas.getWidth() / 2 + handWidthMin, handStartYMin);
		path.lineTo((float)canvas.getWidth() / 2 - handWidthMin, handStartYMin);
		path.lineTo((float)canvas.getWidth() / 2 - handTipWidth, handStopYMin);
		path.lineTo((float)canvas.getWidth() / 2 + handTipWidth, handStopYMin);
		path.lineTo((float)canvas.getWidth() / 2 + handWidthMin, handStartYMin);
		path.close();

		// save and restore limit each rotation to its own hand, so the centre dot and text below
		// are drawn unrotated.
		canvas.save();  
		// Six degrees per minute: 40 minutes gives 240 degrees.
		float minuteRotation = minutes * 6f; 
		canvas.rotate(minuteRotation, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		canvas.drawPath(path, clockFacePaint);
		canvas.restore();
		
		path = new Path();
		path.moveTo((float)canvas.getWidth() / 2 + handWidthHour, handStartYHour);
		path.lineTo((float)canvas.getWidth() / 2 - handWidthHour, handStartYHour);
		path.lineTo((float)canvas.getWidth() / 2 - handTipWidth, handStopYHour);
		path.lineTo((float)canvas.getWidth() / 2 + handTipWidth, handStopYHour);
		path.lineTo((float)canvas.getWidth() / 2 + handWidthHour, handStartYHour);
		path.close();

		canvas.save();  
		canvas.rotate(rotation, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		canvas.drawPath(path, clockFacePaint);
		canvas.restore();
		canvas.drawCircle((float)canvas.getWidth() / 2, (float)canvas.getHeight() / 2, 2f, clockFaceCenterCircle);
		
		textPaint.setAntiAlias(true);
		textPaint.setDither(false);
		// STROKE style draws the text as outlines.
		textPaint.setStyle(Paint.Style.STROKE);

		textPaint.setTextSize(20);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		if (prefs.getBoolean("pref_widget_show_date", true)) {
			// The minute tip's y (45) is used as an offset, so the date sits at y 105 and the next
			// alarm at y 195.
			canvas.drawText(strDate, canvas.getWidth() / 2f, 
					canvas.getHeight() / 2f - handStopYMin, textPaint);
		}
		
		if (prefs.getBoolean("pref_widget_show_next_alarm", true)
				&& !TextUtils.isEmpty(strNextAlarm)) {
			canvas.drawText(strNextAlarm, canvas.getWidth() / 2f, 
					canvas.getHeight() / 2f + handStopYMin, textPaint);
		}

		return scaledbmp;
	}
}
