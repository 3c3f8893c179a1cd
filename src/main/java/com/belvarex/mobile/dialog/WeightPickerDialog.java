/*
 * Shows a weight picker with a whole-number wheel from 0 to 999 and a non-editable wheel of
 * one-digit decimal fractions. When Set is pressed, the two wheels are combined into one weight.
 * The fraction labels are built once, statically, using the app locale, and they are parsed back
 * with the same formatter, so the separator matches in both directions. Subclasses reuse the
 * fraction list, the formatter and the precision.
 */
package com.belvarex.mobile.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.WeightUtil;
import com.belvarex.mobile.widget.NonWrapNumberPicker;
import com.belvarex.mobile.widget.NumberPicker;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class WeightPickerDialog extends NumberPickerDialog {

	/**
	 * The value is 10, meaning one decimal place; it scales fractions to wheel indexes and back.
	 */
	protected static final int DECIMAL_PRECISION = (int) Math.pow(10, 1);
	protected static final List<String> WEIGHT_VALUES = new ArrayList<String>(DECIMAL_PRECISION);
	protected static final DecimalFormat LOCALIZED_DECIMAL_FORMATTER;
	
	static {
		LOCALIZED_DECIMAL_FORMATTER = (DecimalFormat) NumberFormat.getNumberInstance(LocaleUtil.getLocale(WWApplication.getInstance()));
		LOCALIZED_DECIMAL_FORMATTER.setMinimumFractionDigits(1);
		
		// Each step formats a tenth and drops the leading digit, so 0.3 is stored as ".3", or ",3"
		// in a comma-decimal locale; the list index equals tenths.
		for (float i = 0; i < 1; i += 1F / DECIMAL_PRECISION) 
			WEIGHT_VALUES.add(LOCALIZED_DECIMAL_FORMATTER.format(i).substring(1));
	}
	
	// the callback received when the user "sets" the weight in the dialog
	public interface OnDialogSetListener {
		void onDialogSet(double weight);
	}
	
	private final OnDialogSetListener mCallback;
	private final NonWrapNumberPicker mNumberPicker;
	private final NonWrapNumberPicker mDecimalPicker;	

	public WeightPickerDialog(final Context context, final WeightPickerDialog.OnDialogSetListener callBack, int titleId, double initialNumber) {

		// The parent gets a null callback and the integer part only; this class keeps its own
		// callback and replaces the parent's view below.
		super(context, null, titleId, 0, 999, (int) initialNumber);

		mCallback = callBack;

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.set), this);
		
		View view = LayoutInflater.from(context).inflate(R.layout.weightpickerdialog, null);
		this.setView(view);

		mNumberPicker = (NonWrapNumberPicker) view.findViewById(R.id.number_picker);
		mDecimalPicker = (NonWrapNumberPicker) view.findViewById(R.id.decimal_picker);
		
		// The decimal index is derived from the rounded weight; for example, 72.5 gives a whole
		// part of 72 and index round(0.5 × 10) = 5.
		double roundWeight = WeightUtil.roundWeight(initialNumber);
		int whole = (int)roundWeight;		
		
		mNumberPicker.setRange(0, 999);		
		mNumberPicker.setCurrent(whole);
		mNumberPicker.setOnTextChangedListener(new NumberPicker.OnTextChangedListener() {

			public void onTextChanged(NumberPicker picker, int old, Editable text) {
				if (text.length() == 0)
					return;
				
				// Leading zeros are stripped, but a lone "0" is kept.
				while (text.length() > 1 && text.charAt(0) == '0')
					text.delete(0, 1);
				
				// Input longer than three digits is clamped to the 999 maximum instead of being
				// parsed.
				if (text.length() > String.valueOf(999).length()) {
					mNumberPicker.changeCurrent(999);
					return;
				}
				
				try {
					// Non-digit characters are removed before parsing; if nothing parses, the
					// wheel falls back to 0.
					mNumberPicker.changeCurrent(Integer.parseInt(text.toString().replaceAll("\\D+", "")));
				} catch (NumberFormatException e) {
					LogIt.e(this, e);
					mNumberPicker.changeCurrent(0);
				}
			}
		});
		
		String[] decimalStrings = new String[WEIGHT_VALUES.size()];
		System.arraycopy(WEIGHT_VALUES.toArray(), 0, decimalStrings, 0, WEIGHT_VALUES.size());
		mDecimalPicker.setRange(decimalStrings);
		mDecimalPicker.setCurrent((int)Math.round((roundWeight - whole) * DECIMAL_PRECISION));
		mDecimalPicker.setEditable(false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallback != null) {			
			mNumberPicker.clearFocus();
			Number number = null;
			try {
				// The selected label is parsed back with the same formatter that built it, so ".5"
				// becomes 0.5, and the wheels 72 and ".5" give 72.5.
				number = LOCALIZED_DECIMAL_FORMATTER.parse(WEIGHT_VALUES.get(mDecimalPicker.getCurrent()));
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			mCallback.onDialogSet((float)(mNumberPicker.getCurrent() + number.doubleValue()));
		}
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		// The decimal index is added to the parent's saved state under "decimal" and restored from
		// the same key.
		Bundle state = super.onSaveInstanceState();
		state.putInt("decimal", mDecimalPicker.getCurrent());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mDecimalPicker.setCurrent(savedInstanceState.getInt("decimal"));
	}	
}
