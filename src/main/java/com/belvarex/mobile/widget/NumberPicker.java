package com.belvarex.mobile.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Picks one value of a range with an increment button above a text field and a decrement button
 * below it.
 * <p/>
 * The range is either the numbers from start to end (setRange(int, int)), where the current value
 * is the number itself, or a list of display strings (setRange(String[])), where it is the index of
 * the string shown. Stepping past either end wraps around to the other one.
 * <p/>
 * Text typed into the field is not applied by the picker itself: the OnTextChangedListener
 * receives every edit and applies it, typically with changeCurrent.
 */
public class NumberPicker extends LinearLayout {

    /**
     * Receives every change of the text field made by the user. The editable may be changed in
     * place; the picker shows the new text.
     */
    public interface OnTextChangedListener {
        void onTextChanged(NumberPicker picker, int oldVal, Editable text);
    }

    private int mStart;
    private int mEnd;
    private int mCurrent;
    /**
     * The strings shown for the values from mStart on, or null to show the numbers.
     */
    private String[] mDisplayedValues;
    private boolean mEditable = true;

    private final EditText mText;
    private OnTextChangedListener mTextListener;
    /**
     * True while the picker writes its own text, so only the user's edits reach the listener.
     */
    private boolean mUpdatingText;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        Button increment = new Button(context);
        increment.setText("+");
        increment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCurrent(mCurrent + 1);
            }
        });

        mText = new EditText(context);
        mText.setGravity(Gravity.CENTER);
        mText.setSingleLine(true);
        mText.setMinEms(3);
        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mUpdatingText && mTextListener != null) {
                    mTextListener.onTextChanged(NumberPicker.this, mCurrent, s);
                }
            }
        });
        // Text left half typed or invalid gives way to the current value once the field loses
        // focus, e.g. when the dialog clears the focus before reading the value.
        mText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateView();
                }
            }
        });

        Button decrement = new Button(context);
        decrement.setText("-");
        decrement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCurrent(mCurrent - 1);
            }
        });

        addView(increment, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(decrement, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setRange(0, 0);
    }

    /**
     * Pick a number from start to end, both included. The current value becomes start.
     */
    public void setRange(int start, int end) {
        mDisplayedValues = null;
        mStart = start;
        mEnd = end;
        mCurrent = start;
        updateInputType();
        updateView();
    }

    /**
     * Pick one of the given strings; the current value is the index of the string shown and
     * becomes 0.
     */
    public void setRange(String[] displayedValues) {
        mDisplayedValues = displayedValues;
        mStart = 0;
        mEnd = displayedValues.length - 1;
        mCurrent = 0;
        updateInputType();
        updateView();
    }

    public void setRange(List<String> displayedValues) {
        setRange(displayedValues.toArray(new String[displayedValues.size()]));
    }

    /**
     * The current number, or the index of the string shown.
     */
    public int getCurrent() {
        return mCurrent;
    }

    /**
     * Show the given value. A value outside the range is brought to the nearest end of it.
     */
    public void setCurrent(int current) {
        mCurrent = Math.max(mStart, Math.min(mEnd, current));
        updateView();
    }

    /**
     * Step to the given value as the buttons do: past the end it wraps to the start and below the
     * start to the end.
     */
    public void changeCurrent(int current) {
        if (current > mEnd) {
            current = mStart;
        } else if (current < mStart) {
            current = mEnd;
        }
        mCurrent = Math.max(mStart, current);
        updateView();
    }

    /**
     * Whether the text field takes typed text; the buttons work either way.
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
        mText.setFocusable(editable);
        mText.setFocusableInTouchMode(editable);
        mText.setCursorVisible(editable);
        updateInputType();
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        mTextListener = listener;
    }

    /**
     * The text shown for the current value; empty for an empty list of strings.
     */
    private String getCurrentText() {
        if (mDisplayedValues == null) {
            return String.valueOf(mCurrent);
        }
        return mCurrent - mStart < mDisplayedValues.length ? mDisplayedValues[mCurrent - mStart] : "";
    }

    /**
     * Shows the current value. The text is rewritten only when it differs, so an edit the listener
     * has just applied keeps its cursor.
     */
    private void updateView() {
        String text = getCurrentText();
        if (!text.equals(mText.getText().toString())) {
            mUpdatingText = true;
            mText.setText(text);
            mText.setSelection(text.length());
            mUpdatingText = false;
        }
    }

    private void updateInputType() {
        if (!mEditable) {
            mText.setInputType(InputType.TYPE_NULL);
        } else if (mDisplayedValues == null) {
            mText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            mText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }
}
