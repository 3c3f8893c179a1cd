/*
 * Shows a dialog where the user picks a serving amount and a portion, then passes the choice to a
 * listener as a float size and a portion id. The amount is a whole number plus a fraction chosen
 * from a fixed list. The constructor inflates the three pickers and handles typing in the
 * whole-number picker. show() fills the pickers through setCurrent, which also finds the SetPoints
 * portion and builds the map from picker row to portion id. A button click goes through onClick to
 * setDialog, which reads the pickers back and calls the listener. setCurrent must have run before
 * a click, since an empty portionIds makes setDialog dismiss without reporting.
 */
package com.belvarex.mobile.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.dratanex.util.LogIt;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.widget.NonWrapNumberPicker;
import com.belvarex.mobile.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServingsPortionPickerDialog extends ServingsPickerDialog {

    /**
     * Receives the chosen size in servings, such as 2.5, and the id of the chosen portion.
     */
    public interface OnDialogSetListener {
        void onDialogSet(float servingSize, long portionId);
    }

    /**
     * Maps a row of the portion picker to a portion id. setCurrent fills it with rows 0 to n-1, in
     * list order, for portions that are neither obsolete nor SetPoints. Entries are put and never
     * cleared, so a later setCurrent overwrites rows starting from 0.
     */
    SparseArray<Long> portionIds = new SparseArray<Long>();

    private final OnDialogSetListener mCallback;
    private final NonWrapNumberPicker mPortionPicker;
    private final NonWrapNumberPicker mNumberPicker;
    private final NonWrapNumberPicker mFractionPicker;
    /**
     * The first non-obsolete SetPoints portion in the list, or the selected portion when it is
     * SetPoints itself. It stays null if neither exists, and then the neutral button is hidden.
     */
    private Portion setPointPortion;

    private float initialServings;
    private Portion initialPortion;
    private List<Portion> portions;

    public ServingsPortionPickerDialog(final Context context, OnDialogSetListener callBack, int titleId, float servings, List<Portion> portions, Portion selectedPortion) {
        // The parent gets no listener and zero servings. This class keeps its own callback and
        // starting values and applies them in show().
        super(context, null, titleId, 0f);
        mCallback = callBack;
        initialPortion = selectedPortion;
        initialServings = servings;
        this.portions = portions;

        setButton(BUTTON_POSITIVE, context.getText(R.string.set), this);
        // The neutral button is added with empty text so that it exists; setCurrent later gives it
        // text or hides it.
        setButton(DialogInterface.BUTTON_NEUTRAL, "", this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.servingsportionpickerdialog, null);
        setView(view);

        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the refit runs once, after the first layout,
                    // when the buttons have real sizes.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Button neutral = getButton(BUTTON_NEUTRAL);
                    Button pos = getButton(BUTTON_POSITIVE);
                    Button neg = getButton(BUTTON_NEGATIVE);
                    UIUtil.refitText(neutral.getText().toString(), neutral.getPaint(), neutral, neutral.getTextSize());
                    UIUtil.refitText(pos.getText().toString(), pos.getPaint(), pos, pos.getTextSize());
                    UIUtil.refitText(neg.getText().toString(), neg.getPaint(), neg, neg.getTextSize());
                }
            });
        }

        mNumberPicker = (NonWrapNumberPicker) view.findViewById(R.id.number_picker);
        mFractionPicker = (NonWrapNumberPicker) view.findViewById(R.id.fraction_picker);
        mPortionPicker = (NonWrapNumberPicker) view.findViewById(R.id.portion_picker);

        mNumberPicker.setRange(0, 999);
        mNumberPicker.setOnTextChangedListener(new NumberPicker.OnTextChangedListener() {

            @Override
            public void onTextChanged(NumberPicker picker, int oldVal, Editable s) {

                // Empty text is left alone, so the user can clear the field before typing a new
                // number.
                if (s.length() == 0) {
                    return;
                }

                // strip leading zeros
                while (s.length() > 1 && s.charAt(0) == '0') {
                    s.delete(0, 1);
                }

                // Input longer than three digits, such as "1234", is clamped to 999 without
                // parsing.
                if (s.length() > String.valueOf(999).length()) {
                    mNumberPicker.changeCurrent(999);
                } else {
                    try {
                        // Non-digits are removed before parsing, so "12a" gives 12. A lone "a"
                        // becomes "", parseInt throws, and the picker falls back to 0.
                        mNumberPicker.changeCurrent(Integer.parseInt(s.toString().replaceAll("\\D+", "")));
                    } catch (NumberFormatException e) {
                        LogIt.e(this, e);
                        mNumberPicker.changeCurrent(0);

                    }
                }
            }
        });

        // Each fraction row is a string from FractionUtil; setDialog turns the row index back into
        // a float through getServingFloat.
        mFractionPicker.setRange(FractionUtil.getServingStringArray());
        mFractionPicker.setEditable(false);

        mPortionPicker.setEditable(false);

    }

    @Override
    public void show() {
        // super.show() must come first because the dialog's buttons exist only once it is shown,
        // and setCurrent sets the neutral button's text and visibility.
        super.show();
        setCurrent(initialServings, portions, initialPortion);
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {

        // Without a callback a click reports nothing. The negative button never reports.
        if (mCallback != null) {
            mNumberPicker.clearFocus();
            switch (button) {
                case BUTTON_NEUTRAL:
                    setDialog(true);
                    break;
                case BUTTON_POSITIVE:
                    setDialog(false);
                    break;
                case BUTTON_NEGATIVE:
                    break;

            }
        }
    }

    /**
     * With isSetPoints true the result is one serving of the SetPoints portion. Otherwise the size
     * is the whole number plus the fraction row's value, and the id comes from the portion row.
     * For example, a whole number of 2 plus a fraction row worth 0.5 gives 2.5.
     */
    private void setDialog(boolean isSetPoints) {

        // With no portions mapped, the dialog closes without calling the listener.
        if (mPortionPicker == null || portionIds.size() == 0) {
            dismiss();
            return;
        }

        float servingSize = 0;

        if (isSetPoints) {
            servingSize = 1;
        } else {
            servingSize =
                    mNumberPicker.getCurrent() + FractionUtil.getServingFloat(mFractionPicker.getCurrent());
        }

        Long portionId = null;
        if (!isSetPoints) {
            portionId = portionIds.get(mPortionPicker.getCurrent()).longValue();
        } else {
            portionId = setPointPortion.getPortionId();
        }

        // Falls back to the first non-null id in the map, in row order.
        if (portionId == null) {
            for (int i = 0; i < portionIds.size(); i++) {
                portionId = portionIds.valueAt(i);
                if (portionId != null) {
                    break;
                }
            }
        }

        // The positive button with a size of exactly 0 shows an alert instead of reporting.
        if (isSetPoints || servingSize != 0) {
            mCallback.onDialogSet(servingSize, portionId);
        } else {
            // don't allow zero servings unless using SetPoints
            Globals.alertDialog(getContext(), getContext().getString(R.string.zeroServingsTitle), getContext().getString(R.string.zeroServingsMessage)).show();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The whole number, fraction and portion picker positions are stored; the portion is
        // restored by index, so this relies on the same portion list order.
        state.putInt("portion", mPortionPicker.getCurrent());
        state.putInt("servingsWhole", mNumberPicker.getCurrent());
        state.putInt("servingsFraction", mFractionPicker.getCurrent());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPortionPicker.setCurrent(savedInstanceState.getInt("portion"));
        mNumberPicker.setCurrent(savedInstanceState.getInt("servingsWhole"));
        mFractionPicker.setCurrent(savedInstanceState.getInt("servingsFraction"));
    }

    /**
     * Sets the SetPoints portion, swaps in the default portion where needed, and sets the neutral
     * button. It then loads the amount and the portion list into the pickers, and returns this so
     * calls can be chained.
     */
    public ServingsPortionPickerDialog setCurrent(float servings, List<Portion> portions, Portion portion) {
        Iterator<Portion> i = null;
        if (!portion.getIsSetPoints()) {
            i = portions.iterator();
            while (i.hasNext()) {
                Portion porty = i.next();
                if (!porty.getIsObsolete() && porty.getIsSetPoints()) {
                    setPointPortion = porty;
                    break;
                }
            }
        } else {
            setPointPortion = portion;
        }

        // default portion
        if (portion.getIsObsolete() || portion.getIsSetPoints()) {
            i = portions.iterator();
            while (i.hasNext()) {
                Portion porty = i.next();
                if (porty.isDefault()) {
                    servings = porty.getPortionSize();
                    portion = porty;
                    break;
                }
            }
        }

        // The neutral button shows only when the locale has SetPoints, a SetPoints portion exists,
        // a member user exists and that user's food system is not 16. Its label includes the
        // SetPoints portion's points.
        if (LocaleUtil.hasSetPoints(getContext()) && setPointPortion != null && WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getFoodSystem() != 16) {
            getButton(BUTTON_NEUTRAL).setText(getContext().getString(R.string.using_setpoints_serving, setPointPortion.getPoints()));
            getButton(BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
        } else {
            getButton(BUTTON_NEUTRAL).setVisibility(View.GONE);
        }

        // The amount is split into parts: 2.75 gives a whole number of 2 and a fraction of 0.75.
        // The whole number is capped at 999. The fraction picker is set only if FractionUtil finds
        // that fraction, and is left as it is otherwise.
        int ints = (int) servings;
        float fraction = servings - ints;

        mNumberPicker.setCurrent(Math.min(ints, 999));
        int fractionIndex = FractionUtil.indexOf(fraction);
        if (fractionIndex > -1) {
            mFractionPicker.setCurrent(fractionIndex);
        }

        // Labels and the portionIds map are built in step, so row k of the picker always matches
        // key k.
        List<String> portionStrings = new ArrayList<String>(portions.size());
        Portion p = null;
        i = portions.iterator();
        while (i.hasNext()) {
            p = i.next();
            if (!p.getIsObsolete() && !p.getIsSetPoints()) {
                portionIds.put(portionStrings.size(), p.getPortionId());
                portionStrings.add(p.getDisplayServing(getContext(), false));
            }
        }

        mPortionPicker.setRange(portionStrings);

        // The selection is matched by display label, not by id, so the first portion with an equal
        // label wins. If no label matches, the picker is left where it was.
        int portionIndex = portionStrings.indexOf(portion.getDisplayServing(getContext(), false));
        if (portionIndex > -1) {
            mPortionPicker.setCurrent(portionIndex);
        }

        return this;
    }
}
