/*
 * Chooses an hour of the day with an HourPicker inside an AlertDialog. The title always shows the
 * picked hour at minute 0, formatted with the device time format, and is refreshed on every hour
 * change. Set reports the hour as a byte to the callback, while Cancel has no listener and only
 * closes the dialog. The current hour and the 12/24-hour mode survive a state save and restore.
 */
package com.belvarex.mobile.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.widget.HourPicker;
import com.belvarex.mobile.widget.HourPicker.OnHourChangedListener;
import com.belvarex.mobile.widget.NumberPicker;

import java.text.DateFormat;
import java.util.Calendar;

public class HourPickerDialog extends AlertDialog implements OnClickListener,
        OnHourChangedListener {
    
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String HOUR = "hour";
    private static final String IS_24_HOUR = "is24hour";
    
    private final HourPicker mHourPicker;
    private final OnHourSetListener mCallback;
    /**
     * Shared by every updateTitle call; its minute is fixed at 0, so hour 14 shows as "14:00" or
     * "2:00 PM" depending on the device setting.
     */
    private final Calendar mCalendar;
    private final DateFormat mDateFormat;
    
    int mInitialHourOfDay;
    boolean mIs24HourView;
    
    public HourPickerDialog(Context context, OnHourSetListener callBack,
            int hourOfDay, boolean is24HourView) {
        super(context);
        
        mCallback = callBack;
        mInitialHourOfDay = hourOfDay;
        mIs24HourView = is24HourView;
        
        mDateFormat = android.text.format.DateFormat.getTimeFormat(context);
        mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.MINUTE, 0);
        
        // Safe before the picker exists, because only the calendar and the formatter are used.
        updateTitle(mInitialHourOfDay);
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.set), this);
        // A null listener makes Cancel just dismiss the dialog.
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener)null);
        setIcon(0);
        
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.hour_picker_dialog, null);
        setView(view);
        mHourPicker = (HourPicker) view.findViewById(R.id.hourPicker);
        
        // initialize state
        mHourPicker.setCurrentHour(mInitialHourOfDay);
        mHourPicker.setIs24HourView(mIs24HourView);
        mHourPicker.setOnHourChangedListener(this);

        mHourPicker.setOnTextChangedListener(new NumberPicker.OnTextChangedListener() {
            @Override public void onTextChanged(NumberPicker picker, int val, Editable e) {
                // Empty text is skipped because Integer.parseInt("") would throw. Leading zeros
                // are stripped but one character is kept, so "07" becomes "7" and "00" becomes
                // "0".
                if (e.length() != 0) {
                    // Strip leading 0's
                    while (e.length() > 1 && e.charAt(0) == '0') {
                        e.delete(0, 1);
                    }
                    LogIt.d(this, val + " / " + e);
                    mHourPicker.setCurrentHour(Integer.parseInt(e.toString()));
                }
            }
        });
    }
    
    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null) {
            mHourPicker.clearFocus();
            // byteValue narrows the Integer; hours 0–23 fit, since a byte holds up to 127.
            mCallback.onHourSet(mHourPicker, mHourPicker.getCurrentHour().byteValue());
        }
    }
    
    public void onHourChanged(HourPicker view, int hourOfDay) {
        updateTitle(hourOfDay);
    }

    /**
     * Puts the hour on today's date in the shared calendar and formats it; for example, hour 9
     * gives "09:00" or "9:00 AM".
     */
    private void updateTitle(int hour) {
        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        setTitle(mDateFormat.format(mCalendar.getTime()));
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Saves the picker's current values rather than the constructor's initial hour.
        state.putInt(HOUR, mHourPicker.getCurrentHour());
        state.putBoolean(IS_24_HOUR, mHourPicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int hour = savedInstanceState.getInt(HOUR);
        mHourPicker.setCurrentHour(hour);
        mHourPicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        // The title is refreshed explicitly so it matches the restored hour.
        mHourPicker.setOnHourChangedListener(this);
        updateTitle(hour);
    }
    
    public interface OnHourSetListener {
        void onHourSet(HourPicker view, byte hourOfDay);
    }

}
