package com.belvarex.mobile.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern REPLACE_PATTERN = Pattern.compile("([^\\\\]|^)\\{(.+?)\\}");

    public static final String STRS_TO_REPLACE[] = {"Get more details <span class=\"empx9b12\">&#9654;</span>",
            "Plus de d\u00e9tails",
            "Erfahren Sie mehr"};

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * CRLF is replaced before bare LF so that each Windows line break becomes one space, not two.
     * Null or empty text is returned unchanged.
     */
    public static String replaceNewLinesWithSpaces(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Collapse runs of two or more spaces into one, except after a period
            text = text.replaceAll("\\r\\n", " ").replaceAll("\\n", " ").replaceAll("([^.])  +", "$1 ").trim();
        }
        return text;
    }

    public static SpannableString italicize(String str) {
        final SpannableString text = new SpannableString(str);
        // The italic span covers the whole string.
        text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), 0);
        return text;
    }
}
