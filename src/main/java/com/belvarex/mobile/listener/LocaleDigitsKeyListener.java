package com.belvarex.mobile.listener;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;

import com.belvarex.mobile.util.LocaleUtil;

/**
 * Key listener for number fields that takes the digits and, as asked, a minus sign and the decimal
 * separator of the app's locale (a comma in some locales, a point in others). The text may hold one
 * separator at most, and the sign only at its start.
 */
public class LocaleDigitsKeyListener extends NumberKeyListener {

    private final boolean sign;
    private final boolean decimal;
    private final char separator;
    private final char[] acceptedChars;

    private LocaleDigitsKeyListener(boolean sign, boolean decimal, char separator) {
        this.sign = sign;
        this.decimal = decimal;
        this.separator = separator;

        StringBuilder accepted = new StringBuilder("0123456789");
        if (sign) {
            accepted.append('-');
        }
        if (decimal) {
            accepted.append(separator);
        }
        acceptedChars = accepted.toString().toCharArray();
    }

    /**
     * A listener for the current locale's separator.
     *
     * @param sign    whether a minus sign is allowed
     * @param decimal whether the decimal separator is allowed
     */
    public static KeyListener getInstance(boolean sign, boolean decimal) {
        return new LocaleDigitsKeyListener(sign, decimal, LocaleUtil.getDecimalSeparator());
    }

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public int getInputType() {
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (sign) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (decimal) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return inputType;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence accepted = super.filter(source, start, end, dest, dstart, dend);
        if (accepted != null) {
            source = accepted;
            start = 0;
            end = accepted.length();
        }

        // Each character is checked against the text it would end up in: the kept characters
        // before it and the rest of the field after the replaced part.
        String after = dest.subSequence(dend, dest.length()).toString();
        StringBuilder kept = new StringBuilder(dest.subSequence(0, dstart));
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == separator && (kept.indexOf(String.valueOf(separator)) >= 0 || after.indexOf(separator) >= 0)) {
                continue;
            }
            if (c == '-' && (kept.length() > 0 || after.indexOf('-') >= 0)) {
                continue;
            }
            if (c != '-' && kept.length() == 0 && after.startsWith("-")) {
                continue;
            }
            kept.append(c);
        }

        CharSequence result = kept.subSequence(dstart, kept.length());
        if (accepted == null && result.length() == end - start) {
            // Nothing was dropped: the source goes in as it is, spans included.
            return null;
        }
        return result;
    }
}
