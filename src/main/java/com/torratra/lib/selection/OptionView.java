/*
 * OptionView is a circular, centred text option whose background and text colour show whether it
 * is selected and enabled. Three oval drawables are built from selectedColor, and the matching one
 * becomes the background when the state changes. Each constructor builds the drawables first and
 * then calls setSelected(false), which depends on them. When an option becomes selected inside a
 * SelectionGroup parent, the group is asked to clear its sibling options.
 */
package com.torratra.lib.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class OptionView extends AppCompatTextView {

    /**
     * Rebuilt by initDrawables whenever selectedColor changes, so code holding an old instance
     * keeps the old colour.
     */
    private GradientDrawable unselectedDrawable;
    private GradientDrawable selectedDrawable;
    private GradientDrawable disabledDrawable;
    /**
     * Kept separately from View's own selected state, and only isSelected reads it.
     */
    private boolean selected = false;
    /**
     * When true, a tap can also deselect the option, and the group leaves sibling options alone.
     */
    private boolean toggle = false;
    /**
     * Zero means the factor is not computed yet; getScale fills it lazily on first use.
     */
    private float scale = 0f;
    private int selectedColor = 0xff03a9f4;

    public OptionView(Context context) {
        super(context);
        // init
        this.initDrawables();
        // default
        this.setSelected(false);
    }

    private float getScale() {
        if (this.scale == 0) {
            // densityDpi / 160 converts dp to pixels; at 480 dpi the factor is 3, so a 1dp stroke
            // becomes 3 px.
            this.scale = this.getResources().getDisplayMetrics().densityDpi / 160f;
        }
        return this.scale;
    }

    private void initDrawables() {

        this.unselectedDrawable = new GradientDrawable();
        this.unselectedDrawable.setColor(Color.TRANSPARENT);
        this.unselectedDrawable.setShape(GradientDrawable.OVAL);
        // The cast truncates, so at 240 dpi a 1.5 px stroke becomes 1 px.
        this.unselectedDrawable.setStroke((int) this.toPixels(1f), this.selectedColor);
        this.unselectedDrawable.setSize(this.getWidth(), this.getHeight());

        this.selectedDrawable = new GradientDrawable();
        this.selectedDrawable.setColor(this.selectedColor);
        this.selectedDrawable.setShape(GradientDrawable.OVAL);
        this.selectedDrawable.setStroke((int) toPixels(1f), this.selectedColor);
        this.selectedDrawable.setSize(this.getWidth(), this.getHeight());

        this.disabledDrawable = new GradientDrawable();
        this.disabledDrawable.setColor(Color.TRANSPARENT);
        this.disabledDrawable.setShape(GradientDrawable.OVAL);
        // The disabled outline uses a fixed translucent black, whatever selectedColor is.
        this.disabledDrawable.setStroke((int) toPixels(1f), 0x6c000000);
        this.disabledDrawable.setSize(this.getWidth(), this.getHeight());

    }

    public float toPixels(float dp) {
        return dp * this.getScale();
    }

    public boolean getToggle() {
        return this.toggle;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Always measures a square using the smaller resolved side, padding included. Width AT_MOST
     * 200 and height EXACTLY 120 give 120 x 120.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Each side is resolved on its own, and the smaller one sets both dimensions.
        int size = Math.min(this.resolveMeasureSpec(widthMode, widthSize), this.resolveMeasureSpec(heightMode, heightSize));
        this.setMeasuredDimension(size, size);
    }

    private int resolveMeasureSpec(int measureSpecMode, int measureSpecSize) {
        int value;

        // EXACTLY and AT_MOST take the offered size, and UNSPECIFIED falls back to 40 raw pixels,
        // not dp.
        switch (measureSpecMode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                value = measureSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                value = 40;
                break;
            default:
                value = 20;
                break;
        }

        return  value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap changes selection only when the option is enabled and is either in toggle mode or
        // unselected, so tapping a selected single-select option keeps it selected. The state
        // flips on ACTION_DOWN, and the event still goes to super so click handling runs.
        if(this.isEnabled() && (this.toggle || !this.selected)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.setSelected(!this.selected);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if(!enabled){
            this.setBackgroundDrawable(this.disabledDrawable);
            this.setTextColor(Color.parseColor("#6c000000"));
            this.setTypeface(Typeface.DEFAULT);
        }else{
            this.setTypeface(Typeface.DEFAULT_BOLD);
            if(this.selected){
                this.setBackgroundDrawable(this.selectedDrawable);
                this.setTextColor(Color.parseColor("#f0ffffff"));
            }else{
                this.setBackgroundDrawable(this.unselectedDrawable);
                this.setTextColor(Color.parseColor("#82000000"));
            }
            this.invalidate();
        }
        // Runs last, so isEnabled still reports the old state while the styles above are applied.
        super.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        // A disabled option ignores this call and keeps its current selection.
        if(this.isEnabled()) {
            this.applySelection(selected, true);
        }
    }

    /**
     * After the rebuild the current background still points at an old drawable, so the one
     * matching the enabled and selected state is applied again.
     */
    public void setSelectedColor(int color) {
        this.selectedColor = color;
        // regen drawables
        this.initDrawables();
        // apply
        this.setBackgroundDrawable(!this.isEnabled() ? this.disabledDrawable : this.selected ? this.selectedDrawable : this.unselectedDrawable);
        this.invalidate();
    }

    public void setToggle(boolean v) {
        this.toggle = v;
    }

    public OptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init
        this.initDrawables();
        // default
        this.setSelected(false);
    }
    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init
        this.initDrawables();
        // default
        this.setSelected(false);
    }

    /**
     * The flag only decides whether the parent group is told about the change. Enabled state is
     * never checked here, so false updates the look alone.
     */
    public void applySelection(boolean selected, boolean ignoreEnabledState) {
        this.setGravity(Gravity.CENTER);
        this.selected = selected;
        if (this.selected) {
            this.setBackgroundDrawable(this.selectedDrawable);
            this.setTextColor(Color.parseColor("#d0ffffff"));
        }else{
            this.setBackgroundDrawable(this.unselectedDrawable);
            this.setTextColor(Color.parseColor("#82000000"));
        }
        this.invalidate();
        if(ignoreEnabledState) {
            // Selecting an option here makes a SelectionGroup parent clear the other options when
            // not in toggle mode; any other parent is left alone.
            if(this.getParent() instanceof SelectionGroup) {
                ((SelectionGroup)this.getParent()).deselectOthers(this);
            }
        }
    }
}
