/*
 * Picks an integer within a given range using a NonWrapNumberPicker inside an AlertDialog. Set
 * reports the picker's current value to the callback, while Cancel only closes the dialog. Typed
 * text has leading zeros removed before it is parsed into the picker. The value is saved to and
 * restored from a Bundle under the key "number".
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

import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.widget.NonWrapNumberPicker;
import com.belvarex.mobile.widget.NumberPicker;

public class NumberPickerDialog extends AlertDialog implements OnClickListener {
    
    private final NonWrapNumberPicker       mNumberPicker;
    private final OnDialogSetListener       mCallback;
    
    /**
     * title is a string resource id, and floor and ceil bound the picker.
     */
    public NumberPickerDialog(Context context, OnDialogSetListener callBack, int title,
                              int floor, int ceil, int initialNumber) {
        super(context);
        
        mCallback = callBack;
        setTitle(title);
        setIcon(0);
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.set), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener)null);
        View view = LayoutInflater.from(context).inflate(R.layout.numberpickerdialog, null);
        setView(view);
        mNumberPicker = (NonWrapNumberPicker) view.findViewById(R.id.number_picker);
        mNumberPicker.setRange(floor, ceil);
        mNumberPicker.setOnTextChangedListener(new NumberPicker.OnTextChangedListener() {
            @Override public void onTextChanged(NumberPicker picker, int val, Editable e) {
                // Empty text is skipped, since parseInt would throw; leading zeros are trimmed to
                // one character, so "005" becomes "5".
                if (e.length() != 0) {
                    // Strip leading 0's
                    while (e.length() > 1 && e.charAt(0) == '0') {
                        e.delete(0, 1);
                    }
                    mNumberPicker.changeCurrent(Integer.parseInt(e.toString()));
                }                
            }
        });
        // Resolves to setCurrent(int) even in ServingsPickerDialog, because that class adds a
        // setCurrent(float) overload rather than an override.
        this.setCurrent(initialNumber);
    }
    
    public void onClick(DialogInterface dialog, int which) {
        // With a null callback, Set just dismisses the dialog.
        if (mCallback != null) {
            mNumberPicker.clearFocus();
            mCallback.onDialogSet(mNumberPicker.getCurrent());
        }
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("number", mNumberPicker.getCurrent());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is missing.
        mNumberPicker.setCurrent(savedInstanceState.getInt("number"));
    }
    
    public void setCurrent(int current) {
        mNumberPicker.setCurrent(current);
    }
    
    /**
     * Returns this so it can be chained after the constructor.
     */
    public NumberPickerDialog setEditable(boolean on) {
        mNumberPicker.setEditable(on);
        return this;
    }
    
    public interface OnDialogSetListener {
        void onDialogSet(int initialNumber);
    }
}
