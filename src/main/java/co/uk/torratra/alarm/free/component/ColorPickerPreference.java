/*
 * Lets the user pick the clock colour from a colour wheel with a saturation/value bar, previewing
 * it on the current time. The preview is shown in the font stored under "pref_widget_clock_font"
 * and recoloured whenever the picker's colour changes. The picker starts at the colour stored
 * under this key, and the chosen colour is written back only when the dialog closes with a
 * positive result.
 */
package co.uk.torratra.alarm.free.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import co.uk.torratra.alarm.free.R;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.Calendar;

public class ColorPickerPreference extends DialogPreference {

    private ColorPicker picker;
    private int savedColor = 0;
    /**
     * Kept from the constructor so onBindDialogView can load font files from assets.
     */
    AssetManager assets;
    private TextView timeText;
    private String fontName = "";

    public ColorPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_color_picker);
        assets = context.getAssets();
    }

    @Override
    protected void onBindDialogView(View view)
    {
        // White is used when no colour is stored yet.
        savedColor = getSharedPreferences().getInt(getKey(),Color.WHITE);
        picker = (ColorPicker) view.findViewById(R.id.picker);
        SVBar svBar = (SVBar) view.findViewById(R.id.svbar);

        timeText = (TextView)view.findViewById(R.id.txtColorSetup);
        // This reads the font from the default shared preferences using a fixed key, separate from
        // this preference's own key.
        fontName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_widget_clock_font", "");

        Calendar now = Calendar.getInstance();

        // An empty font name leaves the TextView's default typeface in place.
        if(!TextUtils.isEmpty(fontName))
        {
            String fontpath = "fonts/" + fontName;
            Typeface clockFont = Typeface.createFromAsset(assets, fontpath);
            timeText.setTypeface(clockFont);
        }
        // Zero-padded 24-hour time, so 9:05 in the morning shows as "09:05".
        timeText.setText(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));

        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                timeText.setTextColor(color);
            }
        });
        picker.addSVBar(svBar);
        // Both the current and the old centre colour start at the saved value, or at white when
        // nothing has been stored yet.
        picker.setColor(savedColor);
        picker.setOldCenterColor(savedColor);
        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancelling leaves the stored colour unchanged, even if the preview was recoloured.
        if(positiveResult){
            // Save the value
            SharedPreferences.Editor editor = getEditor();
            editor.putInt(getKey(), picker.getColor());
            editor.commit();
        }
    }
}
