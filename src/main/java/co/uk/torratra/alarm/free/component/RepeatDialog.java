/*
 * Edits the weekday repeat flags of an Alarm through a multi-select SelectionGroup, where index 0
 * is Sunday and index 6 is Saturday. onCreate preselects each day whose flag is 1. OK clears all
 * seven flags, sets 1 for each selected index, passes the same Alarm object to the listener and
 * dismisses. Cancel dismisses without touching the alarm.
 */
package co.uk.torratra.alarm.free.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import co.uk.torratra.alarm.free.R;
import co.uk.torratra.alarm.free.data.Alarm;

import com.torratra.lib.selection.SelectionGroup;

public class RepeatDialog extends Dialog{

    /**
     * May be null; the OK handler checks before calling it.
     */
    private OnRepeatSelectedListener listener;
    private SelectionGroup selectionGroup;
    private Alarm alarm;

    public RepeatDialog(Context context, Alarm alarmToUse, OnRepeatSelectedListener callback) {
        super(context);
        this.listener = callback;
        this.alarm = alarmToUse;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_repeat);

        selectionGroup = (SelectionGroup)findViewById(R.id.selectionDay);
        selectionGroup.setMultipleSelect(true);

        // Only a flag equal to exactly 1 preselects the day, so a value such as 2 starts
        // unselected.
        if(alarm.sunday == 1)
            selectionGroup.setSelectedOption(0);
        if(alarm.monday == 1)
            selectionGroup.setSelectedOption(1);
        if(alarm.tuesday == 1)
            selectionGroup.setSelectedOption(2);
        if(alarm.wednesday == 1)
            selectionGroup.setSelectedOption(3);
        if(alarm.thursday == 1)
            selectionGroup.setSelectedOption(4);
        if(alarm.friday == 1)
            selectionGroup.setSelectedOption(5);
        if(alarm.saturday == 1)
            selectionGroup.setSelectedOption(6);

        Button okButton = (Button)findViewById(R.id.btnOK);
        Button cancelButton = (Button)findViewById(R.id.btnCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing all flags first makes deselected days end up 0; selecting {1, 5} leaves
                // only Monday and Friday set to 1.
                alarm.sunday = 0;
                alarm.monday = 0;
                alarm.tuesday = 0;
                alarm.wednesday = 0;
                alarm.thursday = 0;
                alarm.friday = 0;
                alarm.saturday = 0;
                for (int index : selectionGroup.getSelectedOptions()) {
                    switch (index)
                    {
                        case 0:
                            alarm.sunday = 1;
                            break;
                        case 1:
                            alarm.monday = 1;
                            break;
                        case 2:
                            alarm.tuesday = 1;
                            break;
                        case 3:
                            alarm.wednesday = 1;
                            break;
                        case 4:
                            alarm.thursday = 1;
                            break;
                        case 5:
                            alarm.friday = 1;
                            break;
                        case 6:
                            alarm.saturday = 1;
                            break;
                        // Indices outside 0–6 are ignored.
                        default:
                            break;
                    }
                }

                // The alarm has already been changed in place, so a caller without a listener
                // still sees the new flags on its own object.
                if(listener != null)
                    listener.onRepeatSelected(alarm);
                dismiss();
            }
        });

    }

    /**
     * Receives the same Alarm instance passed to the constructor, with its day flags updated.
     */
    public interface OnRepeatSelectedListener {
        void onRepeatSelected(Alarm alarm);
    }
}
