/*
 * Picks a serving amount as a whole number from 0 to 999 plus a fraction chosen from a fixed list.
 * It reuses NumberPickerDialog but replaces that dialog's view with its own layout and keeps its
 * own callback and pickers. Set reports whole plus fraction as a float, and a total of zero shows
 * an alert instead. Saved state adds the whole number and the fraction index beside the base
 * class's "number" entry.
 */
package com.belvarex.mobile.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;

import com.belvarex.mobile.Globals;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.widget.NonWrapNumberPicker;
import com.belvarex.mobile.widget.NumberPicker;

public class ServingsPickerDialog extends NumberPickerDialog {

    /**
     * These are separate from the base class's private fields of the same name; the base picker
     * stays in the hidden base layout.
     */
    private final ServingsPickerDialog.OnDialogSetListener mCallback;
    private final NonWrapNumberPicker mNumberPicker;
    private final NonWrapNumberPicker mFractionPicker;
    
    public ServingsPickerDialog(Context context, ServingsPickerDialog.OnDialogSetListener callBack,
            int title, float initialServings) {
        // The base gets a null callback and the truncated whole part, so 2.75 passes 2.
        super(context, null, title, 0, 999, (int)initialServings );
        
        mCallback = callBack;
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.set), this);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.servingspickerdialog, null);
        // Replaces the view inflated by the base constructor, so only this layout's pickers are
        // visible.
        setView(view);
        mNumberPicker = (NonWrapNumberPicker) view.findViewById(R.id.number_picker);
        mFractionPicker = (NonWrapNumberPicker) view.findViewById(R.id.fraction_picker);
        
        mNumberPicker.setRange(0, 999);
        mNumberPicker.setOnTextChangedListener(new NumberPicker.OnTextChangedListener() {
            @Override public void onTextChanged(NumberPicker picker, int val, Editable e) {
                if (e.length() != 0) {
                    // Strip leading 0's
                    while (e.length() > 1 && e.charAt(0) == '0') {
                        e.delete(0, 1);
                    }
                    mNumberPicker.changeCurrent(Integer.parseInt(e.toString()));
                }                
            }
        });
        
        // The fraction picker's value is an index into FractionUtil's serving strings, and it
        // cannot be typed into.
        mFractionPicker.setRange(FractionUtil.getServingStringArray());
        mFractionPicker.setEditable(false);
        
        // Calls the float overload, which sets both the whole-number and the fraction pickers.
        setCurrent(initialServings);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null) {
            
            int numberTotal = mNumberPicker.getCurrent();
            // Converts the fraction index into its float amount.
            float fractionTotal = FractionUtil.getServingFloat(mFractionPicker.getCurrent());

            // Zero servings are refused: an alert is shown and the callback is not called.
            if ( numberTotal == 0 && fractionTotal == 0 ) {
                Context context = getContext();
                Globals.alertDialog(context, 
                        context.getString(R.string.zeroServingsTitle), 
                        context.getString(R.string.zeroServingsMessage))
                        .show();
            } else {
                mNumberPicker.clearFocus();
                // For example, a whole number of 2 with a fraction index that maps to 0.5 reports
                // 2.5.
                mCallback.onDialogSet(numberTotal + fractionTotal);
            }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Adds the visible whole number and fraction index beside the state the base class saves.
        state.putInt("wholeServings", mNumberPicker.getCurrent());
        state.putInt("fraction", mFractionPicker.getCurrent());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores this dialog's own pickers after the base class restores its hidden picker.
        mNumberPicker.setCurrent(savedInstanceState.getInt("wholeServings"));
        mFractionPicker.setCurrent(savedInstanceState.getInt("fraction"));
    }

    /**
     * Splits a float into its whole part and a fraction index; for example, 3.5 sets the whole
     * number to 3 and looks up 0.5. The (int) cast truncates toward zero.
     */
    public void setCurrent(float servingsFloat) {
        int whole = (int)servingsFloat;
        mNumberPicker.setCurrent(whole);
        int fractionIndex = FractionUtil.indexOf(servingsFloat - whole);
        // When the remainder is not in FractionUtil's list (index -1), the fraction picker keeps
        // its current value.
        if ( fractionIndex > -1 ) {
            mFractionPicker.setCurrent(fractionIndex);
        }
    }
    
    public interface OnDialogSetListener {
        void onDialogSet(float initialServings);
    }
}
