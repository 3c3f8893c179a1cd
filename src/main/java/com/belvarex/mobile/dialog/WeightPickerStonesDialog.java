/*
 * Shows a weight picker in stones with three wheels: whole stones, whole pounds from 0 to 13, and
 * tenths of a pound. It reuses the parent's fraction labels and formatter. It passes a null
 * callback to the parent, so only this class's own callback fires, with the stones plus the pounds
 * converted through WeightUtil. The parent builds its own view first, and this constructor then
 * replaces it with the three-wheel layout.
 */
package com.belvarex.mobile.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;

import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.WeightUtil;
import com.belvarex.mobile.widget.NonWrapNumberPicker;
import com.belvarex.mobile.widget.NumberPicker;

import java.text.ParseException;

public class WeightPickerStonesDialog extends WeightPickerDialog {
		
	private final OnDialogSetListener mCallback;
	private final NonWrapNumberPicker mStonesPicker;
	private final NonWrapNumberPicker mPoundsPicker;
	private final NonWrapNumberPicker mDecimalPicker;
	
	public WeightPickerStonesDialog(final Context context, final WeightPickerDialog.OnDialogSetListener callBack, int titleId, double initialNumber) {	
		// A null callback keeps the parent's click handler from reporting anything.
		super(context, null, titleId, initialNumber);

		mCallback = callBack;

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.set), this);
		
		View view = LayoutInflater.from(context).inflate(R.layout.weightpickerstonesdialog, null);
		this.setView(view);

		mStonesPicker = (NonWrapNumberPicker) view.findViewById(R.id.stones_picker);
		mPoundsPicker = (NonWrapNumberPicker) view.findViewById(R.id.pounds_picker);
		mDecimalPicker = (NonWrapNumberPicker) view.findViewById(R.id.decimal_picker);
		
		// The whole stones come from truncating the input; the pound remainder is derived
		// separately through WeightUtil.
		int stones = (int) initialNumber;
		double pounds = WeightUtil.roundWeight(WeightUtil.getPoundsRemainderFromStones(initialNumber));
		int wholePounds = (int)pounds;		
		
		mStonesPicker.setRange(0, 999);		
		// A remainder that rounds up to 14 pounds becomes one more stone; for example, 10 stones
		// with 14.0 pounds shows 11 stones and 0 pounds.
		if (wholePounds >= 14) {
			stones++;
			pounds -= 14;
			wholePounds -= 14;
		}
		mStonesPicker.setCurrent(stones);
		mStonesPicker.setOnTextChangedListener(new NumberPicker.OnTextChangedListener() {

			public void onTextChanged(NumberPicker picker, int old, Editable text) {
				if (text.length() == 0)
					return;
				
				while (text.length() > 1 && text.charAt(0) == '0')
					text.delete(0, 1);
				
				// Values that do not parse leave the stones wheel unchanged.
				try {
					mStonesPicker.changeCurrent(Integer.parseInt(text.toString()));
				} catch (NumberFormatException e) {
					// Entries that do not fit an int are ignored.
				}
			}
		});
		
		mPoundsPicker.setRange(0, 13);
		// A remainder that rounds to 14 has been carried into the stones above.
		mPoundsPicker.setCurrent(Math.min(wholePounds, 13));
		mPoundsPicker.setOnTextChangedListener(new NumberPicker.OnTextChangedListener() {

			public void onTextChanged(NumberPicker picker, int old, Editable text) {
				if (text.length() == 0)
					return;
				
				while (text.length() > 1 && text.charAt(0) == '0')
					text.delete(0, 1);
				
				try {
					mPoundsPicker.changeCurrent(Integer.parseInt(text.toString()));
				} catch (NumberFormatException e) {
					// Entries that do not fit an int are ignored.
				}
			}
		});
		
		String[] decimalStrings = new String[WEIGHT_VALUES.size()];
		System.arraycopy(WEIGHT_VALUES.toArray(), 0, decimalStrings, 0, WEIGHT_VALUES.size());
		mDecimalPicker.setRange(decimalStrings);
		// The tenth is taken from the adjusted pounds; for example, 3.5 pounds gives wheel index
		// 5.
		mDecimalPicker.setCurrent((int)Math.round((pounds - wholePounds) * DECIMAL_PRECISION));
		mDecimalPicker.setEditable(false);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallback != null) {			
			mStonesPicker.clearFocus();
			mPoundsPicker.clearFocus();
			Number number = null;
			try {
				number = LOCALIZED_DECIMAL_FORMATTER.parse(WEIGHT_VALUES.get(mDecimalPicker.getCurrent()));
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			// The stones wheel plus the pounds and tenth converted to stones; for example, 11
			// stones, 3 pounds and ".5" report 11 plus the stone equivalent of 3.5 pounds.
			mCallback.onDialogSet(mStonesPicker.getCurrent() + WeightUtil.convertToStones(mPoundsPicker.getCurrent() + number.doubleValue(), WeightUtil.WeightType.POUNDS));
		}
	}
	
	@Override
	public Bundle onSaveInstanceState() {		
		Bundle state = super.onSaveInstanceState();
		// The decimal wheel index is stored under the key "stones" on top of the parent's state,
		// and it is read back from the same key on restore.
		state.putInt("stones", mDecimalPicker.getCurrent());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mDecimalPicker.setCurrent(savedInstanceState.getInt("stones"));
	}	
}
