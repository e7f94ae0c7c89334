package com.torratra.lib.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number picker for the snooze minutes, from 1 to 60.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1);
        setMaxValue(60);
    }
}
