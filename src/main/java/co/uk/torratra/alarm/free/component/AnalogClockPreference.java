/*
 * Shows a grid of analog clock faces in a dialog and stores the tapped face's 1-based number under
 * this preference's key. onBindDialogView fills the grid from ClockImageAdapter and installs a tap
 * handler that writes the value and dismisses the dialog. onPrepareDialogBuilder removes the
 * positive button, so the only way to choose is by tapping a face. The framework does not persist
 * the value itself; writes go straight through getEditor.
 */
package co.uk.torratra.alarm.free.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import co.uk.torratra.alarm.free.R;

public class AnalogClockPreference extends DialogPreference {

    public AnalogClockPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With persistence off, each value written below goes through explicit editor commits
        // rather than the framework's persist calls.
        this.setPersistent(false);
        setDialogLayoutResource(R.layout.preference_analog_clock);

    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // Show the available clock faces
        GridView gridView = (GridView) view.findViewById(R.id.gridAnalogClock);
        gridView.setAdapter(new ClockImageAdapter(getContext()));

        // Only position is used here, so the adapter's null items and zero ids do not matter.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Save the value
                SharedPreferences.Editor editor = getEditor();
                // The stored value is 1-based, so tapping the second face (position 1) stores 2.
                editor.putInt(getKey(), position+1);
                editor.commit();

                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent)
    {
        // The flag is inverted, so this preference is enabled exactly when the framework would
        // disable it.
        super.onDependencyChanged(dependency, !disableDependent);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // Removing the positive button leaves tapping a face as the only way to save.
        builder.setPositiveButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue)
    {
        super.onSetInitialValue(restore, defaultValue);
        SharedPreferences.Editor editor = getEditor();
        // The cast needs a non-null Integer; a null or non-integer default throws here.
        editor.putInt(getKey(), (Integer) defaultValue);
        editor.commit();
    }

    /**
     * The order of images sets the stored value, so reordering or inserting entries changes which
     * face an existing stored number refers to.
     */
    private class ClockImageAdapter extends BaseAdapter {
        private Context context;
        private Integer[] images = {
                R.drawable.analog_clock_1,
                R.drawable.analog_clock_2
        };

        ClockImageAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            // Size, crop and padding are set only on newly created views; a recycled convertView
            // keeps them and only its image is replaced.
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(120,120));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(images[position]);

            return imageView;
        }
    }
}
