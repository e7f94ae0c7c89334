/*
 * Picks an integer between min and max with a SeekBar and stores it under this preference's key
 * when the dialog is confirmed. The bar works in offsets from min, from 0 to max - min, and the
 * shown number is the offset plus min. The constructor reads min, max and defaultValue from any
 * XML attribute with those names, compared without regard to case; the defaults are 0, 15 and 0.
 * onSetInitialValue writes its value to the shared preferences, and onBindDialogView reads the
 * value back from there.
 */
package co.uk.torratra.alarm.free.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import co.uk.torratra.alarm.free.R;

public class NumberSliderPreference extends DialogPreference {

    private int min;
    private int max;
    private int defaultValue;

    TextView valueText;
    SeekBar seekBar;

    public NumberSliderPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setPersistent(false);
        setDialogLayoutResource(R.layout.preference_number_slider);

        min = 0;
        max = 15;
        defaultValue = 0;

        for(int i=0; i < attrs.getAttributeCount(); i++)
        {
            String attr = attrs.getAttributeName(i);
            if(attr.equalsIgnoreCase("min"))
            {
                // A value that is not an integer falls back to 0 here, and to 15 for max below.
                min = attrs.getAttributeIntValue(i, 0);
            }
            else if(attr.equalsIgnoreCase("max"))
            {
                max = attrs.getAttributeIntValue(i, 15);
            }
            else if(attr.equalsIgnoreCase("defaultValue"))
            {
                defaultValue = attrs.getAttributeIntValue(i,0);
            }
        }
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        SharedPreferences prefs =  getSharedPreferences();

        valueText = (TextView) view.findViewById(R.id.txtNumber);
        valueText.setText(String.valueOf(prefs.getInt(getKey(), defaultValue)));

        seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        // For example, with min 5 and max 20 the range is 15, and a stored 8 sets the progress to
        // 3.
        int range = max - min;
        seekBar.setMax(range);
        // A stored value outside the range gives an offset outside 0..range.
        seekBar.setProgress(prefs.getInt(getKey(), defaultValue) - min);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging; nothing is stored until the dialog is
                // confirmed.
                valueText.setText(String.valueOf(progress + min));
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {

            // Save the New Number
            SharedPreferences.Editor editor = getEditor();

            // Converts the offset back to a real value, so progress 3 with min 5 stores 8.
            editor.putInt(getKey(), seekBar.getProgress() + min);
            editor.commit();
        }
    }


    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue)
    {
        // defaultValue must be non-null here, because toString is called on it before anything
        // else.
        Log.v("NUMBERSLIDER", "Initial value : " + defaultValue.toString());
        super.onSetInitialValue(restore, defaultValue);
        // When not restoring, the cast needs an Integer default.
        int value = restore? getPersistedInt(0) : (Integer) defaultValue;

        // Updating the field means later reads with no stored value fall back to this value
        // instead of the XML default.
        this.defaultValue = value;
        SharedPreferences.Editor editor = getEditor();
        // The value overwrites whatever is stored under the key.
        editor.putInt(getKey(), value);
        editor.commit();
    }
}
