package com.belvarex.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;

/**
 * Picks an hour of the day, without minutes: a NumberPicker for the hour and, in the 12-hour view,
 * a button that switches between AM and PM.
 * <p/>
 * The hour is always the hour of day, 0 to 23. The 24-hour view shows it as it is; the 12-hour
 * view shows 12, 1 ... 11 with AM or PM.
 */
public class HourPicker extends LinearLayout {

    /**
     * Called whenever the hour changes, by the picker's buttons or through setCurrentHour.
     */
    public interface OnHourChangedListener {
        void onHourChanged(HourPicker view, int hourOfDay);
    }

    private final NumberPicker mHourPicker;
    private final Button mAmPmButton;
    private final String[] mAmPmStrings;

    private int mCurrentHour;
    private boolean mIs24HourView;
    private OnHourChangedListener mOnHourChangedListener;

    public HourPicker(Context context) {
        this(context, null);
    }

    public HourPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mHourPicker = new NumberPicker(context) {
            @Override
            public void changeCurrent(int current) {
                super.changeCurrent(current);
                // The buttons step through the hours of the half of the day shown; AM or PM stays.
                setHour(mIs24HourView ? getCurrent() : getCurrent() % 12 + (mCurrentHour < 12 ? 0 : 12));
            }
        };
        addView(mHourPicker);

        mAmPmStrings = new DateFormatSymbols().getAmPmStrings();
        mAmPmButton = new Button(context);
        mAmPmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setHour((mCurrentHour + 12) % 24);
            }
        });
        addView(mAmPmButton);

        updateRange();
    }

    public void setCurrentHour(Integer currentHour) {
        // A value beyond the day, e.g. typed, is brought to the nearest hour of it.
        setHour(Math.max(0, Math.min(23, currentHour)));
    }

    public Integer getCurrentHour() {
        return mCurrentHour;
    }

    public void setIs24HourView(Boolean is24HourView) {
        if (mIs24HourView != is24HourView) {
            mIs24HourView = is24HourView;
            updateRange();
        }
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public void setOnHourChangedListener(OnHourChangedListener onHourChangedListener) {
        mOnHourChangedListener = onHourChangedListener;
    }

    /**
     * Receives the user's edits of the hour's text field.
     */
    public void setOnTextChangedListener(NumberPicker.OnTextChangedListener listener) {
        mHourPicker.setOnTextChangedListener(listener);
    }

    /**
     * Shows the hour; the listener hears of it only when the hour changed.
     */
    private void setHour(int hour) {
        boolean changed = hour != mCurrentHour;
        mCurrentHour = hour;
        updateView();
        if (changed && mOnHourChangedListener != null) {
            mOnHourChangedListener.onHourChanged(this, hour);
        }
    }

    private void updateRange() {
        if (mIs24HourView) {
            mHourPicker.setRange(0, 23);
            mAmPmButton.setVisibility(View.GONE);
        } else {
            mHourPicker.setRange(1, 12);
            mAmPmButton.setVisibility(View.VISIBLE);
        }
        updateView();
    }

    private void updateView() {
        if (mIs24HourView) {
            mHourPicker.setCurrent(mCurrentHour);
        } else {
            // Hour 0 shows as 12 AM and hour 12 as 12 PM.
            mHourPicker.setCurrent(mCurrentHour % 12 == 0 ? 12 : mCurrentHour % 12);
            mAmPmButton.setText(mAmPmStrings[mCurrentHour < 12 ? 0 : 1]);
        }
    }
}
