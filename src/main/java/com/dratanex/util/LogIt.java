package com.dratanex.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logging shorthand. The first argument is the tag: a String is used as is, a Class gives its
 * simple name, any other object the simple name of its class. The remaining arguments are joined
 * with spaces into the message; a Throwable among them is logged with its stack trace.
 */
public class LogIt {

    public static void d(Object tag, Object... message) {
        log(Log.DEBUG, tag, message);
    }

    public static void w(Object tag, Object... message) {
        log(Log.WARN, tag, message);
    }

    public static void e(Object tag, Object... message) {
        log(Log.ERROR, tag, message);
    }

    private static void log(int priority, Object tag, Object[] message) {
        Throwable throwable = null;
        StringBuilder text = new StringBuilder();
        for (Object part : flatten(message)) {
            if (part instanceof Throwable && throwable == null) {
                throwable = (Throwable) part;
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(part);
        }
        if (throwable != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(Log.getStackTraceString(throwable));
        }
        Log.println(priority, getTag(tag), text.toString());
    }

    /**
     * An Object[] passed among the message parts stands for its elements.
     */
    private static List<Object> flatten(Object[] message) {
        List<Object> parts = new ArrayList<Object>();
        for (Object part : message) {
            if (part instanceof Object[]) {
                parts.addAll(Arrays.asList((Object[]) part));
            } else {
                parts.add(part);
            }
        }
        return parts;
    }

    private static String getTag(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        return tag == null ? "null" : tag.getClass().getSimpleName();
    }
}
