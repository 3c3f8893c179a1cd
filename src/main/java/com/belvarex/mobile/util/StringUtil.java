package com.belvarex.mobile.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern REPLACE_PATTERN = Pattern.compile("(?<!\\\\)\\{(.+?)\\}");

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

    /**
     * The first of the two that is not empty, else the second.
     */
    public static String coalesce(String first, String second) {
        return isEmpty(first) ? second : first;
    }

    /**
     * Upper-cases the first character only: "true" becomes "True". Null or empty text is returned
     * unchanged.
     */
    public static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static int countOf(String str, char c) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Joins the parts' string values with the separator between them.
     */
    public static String join(Collection<?> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Returns the index of the '}' that closes a brace opened just before start. Braces inside
     * JSON string literals are skipped. Returns -1 when there is none.
     */
    public static int findClosingBrace(char[] chars, int start) {
        int depth = 1;
        boolean inString = false;
        for (int i = start; i < chars.length; i++) {
            char c = chars[i];
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces each "{key}" of the template whose key is in the map with the value's text. A
     * placeholder escaped as "\\{key}", or whose key is not in the map, is left as it is.
     */
    public static String replace(String template, Map<String, Object> values) {
        Matcher matcher = REPLACE_PATTERN.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            if (values.containsKey(key)) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(values.get(key))));
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
