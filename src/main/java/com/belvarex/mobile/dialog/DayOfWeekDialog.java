/*
 * Shows the locale's weekday names as a single-choice list inside an inner AlertDialog, and this
 * Dialog subclass forwards show and dismiss to that inner dialog. Days are passed in and out as
 * Calendar day numbers: the default day minus one picks the row, and the tapped row plus one goes
 * to the listener. The names are built once, when the class loads, from the default locale.
 */
package com.belvarex.mobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

public class DayOfWeekDialog extends Dialog implements DialogInterface.OnClickListener {
    
    /**
     * Weekday names sorted by their Calendar value, so index 0 holds the day whose value is 1
     * (Calendar.SUNDAY). A locale change after the class loads does not rebuild them.
     */
    private final static String[] daysOfWeek;
    
    static {
        daysOfWeek = initDays();
    }
    
    private final AlertDialog dialog;
    private final OnDaySetListener listener;
    
    public DayOfWeekDialog(Context context, OnDaySetListener listener, int defaultDay) {
        super(context);
        this.listener = listener;

        // The list index is the Calendar value minus one; for example, a defaultDay of 2
        // (Calendar.MONDAY) checks row 1.
        dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(daysOfWeek, defaultDay - 1, this)
                .create();
    }
    
    @Override public void dismiss() {
        dialog.dismiss();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // Turns the row index back into a Calendar day value, so row 0 reports 1.
        listener.onDaySet(which + 1);
        dialog.dismiss();
    }

    @Override public void show() {
        dialog.show();
    }
    
    private static String[] initDays() {
        // getDisplayNames gives an unordered name-to-value map, so its entries are copied into a
        // list and sorted by value to put the days in Calendar order.
        List<Entry<String, Integer>> entries = new ArrayList<Entry<String, Integer>>(Calendar.getInstance().getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG_FORMAT, Locale.getDefault()).entrySet());
        Collections.sort(entries, new Comparator<Entry<String, Integer>>() {
            @Override public int compare(Entry<String, Integer> o1, Entry<String, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        List<String> days = new ArrayList<String>(entries.size());
        for (Entry<String, Integer> entry : entries) {
            days.add(entry.getKey());
        }
        return days.toArray(new String[days.size()]);
    }
    
    public interface OnDaySetListener {
        void onDaySet(int day);
    }
    
}
