/*
 * Lists every font file in the assets "fonts" folder and saves the tapped font's file name under
 * this preference's key. onBindDialogView builds a MatrixCursor of (_id, file name) rows with
 * 1-based ids, and FontCursorAdapter draws each row as the current time in that font and in the
 * stored clock colour. The font stored under "pref_widget_clock_font" is highlighted and scrolled
 * to. A tap finds the row by id, commits its file name and dismisses the dialog; there is no
 * positive button.
 */
package co.uk.torratra.alarm.free.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import co.uk.torratra.alarm.free.R;
import co.uk.torratra.alarm.free.morse.MorseSettings;

import java.io.IOException;
import java.util.Calendar;

public class FontPreference extends DialogPreference {

    private ListView listView;
    /**
     * 1-based id of the row matching the saved font; it stays 0 when no row matches in the first
     * bind.
     */
    private long selectedId = 0;
    private String selectedFont = "";
    private MatrixCursor fontCursor;

    public FontPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setPersistent(false);
        setDialogLayoutResource(R.layout.preference_font_list);

    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // Used both for highlighting the saved row in bindView and for the initial scroll
        // position.
        selectedFont = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_widget_clock_font", "");

        listView = (ListView) view.findViewById(R.id.listFontPreference);
        fontCursor = new MatrixCursor(new String[]{"_id","fontpath"});
        AssetManager assets = getContext().getAssets();

        try {
            // Ids start at 1 and advance only for accepted files, so for "a.ttf", "notes.txt",
            // "b.otf" the ids are 1 and 2.
            long fontCount = 1;
            for (String fontname : assets.list("fonts")) {
                // This is a substring test, so any name containing ".ttf" or ".otf" anywhere is
                // accepted.
                if (fontname.contains(".ttf") || fontname.contains(".otf"))
                {
                    fontCursor.addRow(new Object[]{fontCount,fontname});
                    if(selectedFont.equals(fontname))
                        selectedId = fontCount;
                    fontCount++;
                }
            }
        } catch (IOException e) {
            // If listing fails, any rows added before the failure stay, and the list may be empty.
            e.printStackTrace();
        }

        // Rows come from newView, which inflates preference_font_row itself.
        FontCursorAdapter fontAdapter = new FontCursorAdapter(getContext(),R.layout.preference_font_list,fontCursor);
        listView.setAdapter(fontAdapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Turns the 1-based id into a 0-based list position, so id 2 scrolls to position 1.
        listView.setSelection((int)selectedId-1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                fontCursor.moveToFirst();
                // Moving to the first row and then back one puts the cursor before the first row,
                // so the loop's first moveToNext lands on row 0. On an empty cursor, nothing is
                // saved.
                fontCursor.moveToPrevious();
                while (fontCursor.moveToNext()) {
                    // CursorAdapter uses the _id column as the item id, so this match finds the
                    // tapped row.
                    if(id == fontCursor.getLong(fontCursor.getColumnIndex("_id")))
                    {
                        // This local variable hides the field, so the field, and the highlight it
                        // drives, keep the previously loaded font.
                        String selectedFont = fontCursor.getString(fontCursor.getColumnIndex("fontpath"));
                        // Save the value
                        SharedPreferences.Editor editor = getEditor();
                        editor.putString(getKey(), selectedFont);
                        editor.commit();
                        break;
                    }
                }
                // The dialog closes even if no row matched.
                getDialog().dismiss();
            }
        });
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        builder.setPositiveButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    private class FontCursorAdapter extends ResourceCursorAdapter {
        AssetManager assets;
        /**
         * Taken once when the adapter is built, so every row shows the same minute.
         */
        Calendar time;
        private int textColor = 0;
        private int backgroundColor;


        /**
         * The text colour falls back to white when no clock colour is stored.
         */
        FontCursorAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, 0);
            assets = context.getAssets();
            // The colour is read from this preference's shared preferences under a fixed key.
            textColor = getSharedPreferences().getInt("pref_widget_clock_color", Color.WHITE);
            backgroundColor = context.getResources().getColor(android.R.color.background_dark);
            time = Calendar.getInstance();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView textView = (TextView) view.findViewById(R.id.txtFontText);
            String fontpath = "fonts/" + cursor.getString(cursor.getColumnIndex("fontpath"));
            // A typeface is created from the asset on every bind, including for recycled rows.
            Typeface font = Typeface.createFromAsset(assets, fontpath);

            // The row whose file name equals the saved font gets a grey background; all other rows
            // get the theme's dark background.
            if(selectedFont.equals(cursor.getString(cursor.getColumnIndex("fontpath"))))
            {
                textView.setBackgroundColor(Color.rgb(155, 155, 155));
            }
            else
            {
                textView.setBackgroundColor(backgroundColor);
            }
            textView.setTypeface(font);
            textView.setTextColor(textColor);
            textView.setText(String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
            // The file name is shown without its extension, so "Clock.ttf" appears as "Clock".
            if(MorseSettings.soundEnabled) {
                TextView txtFontName = (TextView) view.findViewById(R.id.txtFontName);
                txtFontName.setText(cursor.getString(cursor.getColumnIndex("fontpath")).replace(".ttf", "").replace(".otf", ""));
                txtFontName.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.preference_font_row, parent,false);
            return view;
        }
    }

}
