package com.torratra.lib.selection;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Every child is cast to OptionView, so a child of any other type throws ClassCastException.
 */
public class SelectionGroup extends LinearLayout {

    interface SelectionChangedListener {
        void onSelectionChanged(OptionView option, int position);
    }
    private SelectionChangedListener listener;

    public SelectionGroup(Context context) {
        super(context);
    }

    /**
     * Returns at once for toggle options or an unselected option. This keeps multi-select choices
     * and stops the setSelected(false) calls below from recursing. Other children are matched by
     * identity, as options often share the default no-id value. The listener fires for every
     * other child, whether or not its state changed.
     */
    public void deselectOthers(OptionView option) {
        if(option.getToggle() || !option.isSelected()) {
            return;
        }
        // for each
        for(int i = 0; i < this.getChildCount(); i++) {
            // get
            OptionView grpOption = (OptionView)this.getChildAt(i);
            // check if not the selected one
            if(grpOption != option) {
                // unselect
                grpOption.setSelected(false);
                // fire event
                if(this.listener != null) {
                    this.listener.onSelectionChanged(grpOption, i);
                }
            }
        }
    }

    /**
     * Index of the first selected child. Returns -1 when nothing is selected or the group is
     * disabled.
     */
    public int getSelectedOption() {
        // if disabled
        if(!this.isEnabled()) {
            return -1;
        }
        // init
        int selected = -1;
        // check for which option is selected
        for(int i = 0; i < this.getChildCount(); i++) {
            // check
            if(((OptionView)this.getChildAt(i)).isSelected()) {
                selected = i;
                // break
                break;
            }
        }
        return selected;
    }

    /**
     * View id of the first selected child. Returns -1 when nothing is selected or the group is
     * disabled.
     */
    public int getSelectedOptionId() {
        // if disabled
        if(!this.isEnabled()) {
            return -1;
        }
        // init
        int selected = -1;
        // check for which option is selected
        for(int i = 0; i < this.getChildCount(); i++) {
            // get
            OptionView child = (OptionView)this.getChildAt(i);
            // check
            if(child.isSelected()) {
                selected = child.getId();
                // break
                break;
            }
        }
        return selected;
    }

    /**
     * Two passes: the first counts, the second fills an exact-size array with indexes in ascending
     * order. Returns an empty array when disabled or when nothing is selected.
     */
    public int[] getSelectedOptions() {
        // if disabled
        if(!this.isEnabled()) {
            return new int[0];
        }
        // init
        int count = 0;
        // compute size
        for(int i = 0; i < this.getChildCount(); i++) {
            // check
            if(((OptionView)this.getChildAt(i)).isSelected()) {
                // increase
                count++;
            }
        }
        // check
        if(count == 0) {
            // empty
            return new int[0];
        }
        // init list
        int[] indexes = new int[count];
        // compute indexes
        count = 0;
        for(int i = 0; i < this.getChildCount(); i++) {
            // check
            if(((OptionView)this.getChildAt(i)).isSelected()) {
                // set
                indexes[count] = i;
                // increase
                count++;
            }
        }
        return indexes;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Applies the grey overlay when disabled and a transparent background when enabled, then
        // passes the state to each current child.
        super.setEnabled(enabled);
        if(!enabled) {
            this.setBackgroundColor(0x1e000000);
        } else {
            this.setBackgroundColor(0x00ffffff);
        }
        for(int i = 0; i < this.getChildCount(); i++) {
            ((OptionView)this.getChildAt(i)).setEnabled(enabled);
        }
    }

    /**
     * Affects only the children present now. Options added later keep their own toggle flag.
     */
    public void setMultipleSelect(boolean value) {
        for(int i = 0; i < this.getChildCount(); i++) {
            ((OptionView)this.getChildAt(i)).setToggle(value);
        }
    }

    public void setSelectedColor(int color) {
        for(int i = 0; i < this.getChildCount(); i++) {
            ((OptionView)this.getChildAt(i)).setSelectedColor(color);
        }
    }

    /**
     * An out-of-range index selects nothing. Earlier choices are cleared only through
     * deselectOthers for non-toggle options.
     */
    public void setSelectedOption(int index) {
        for(int i = 0; i < this.getChildCount(); i++) {
            // get child
            OptionView child = (OptionView)this.getChildAt(i);
            // check if is target
            if(i == index) {
                // set selected
                child.setSelected(true);
            }
        }
    }

    public void setSelectionChangedListener(SelectionChangedListener listener) {
        this.listener = listener;
    }

    public SelectionGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // none
        this.listener = null;
    }

}
