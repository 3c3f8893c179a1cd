package com.belvarex.mobile.net.model;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The hour of day, 0 to 23, at which an alert is sent; its value is the hour as text.
 */
public class PushTimePreference extends PushPreference {

    private static final long serialVersionUID = 1L;

    PushTimePreference(PushPreference pref) {
        super(pref.Name, false);
        this.Title = pref.Title;
        this.Value = pref.Value;
    }

    /**
     * 0 when the value is not an hour.
     */
    public int getHour() {
        try {
            return Integer.parseInt(Value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public void setHour(byte hour) {
        this.Value = String.valueOf(hour);
    }

    /**
     * The hour in the device's short time format, e.g. "8:00 AM".
     */
    public String getDisplayTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, getHour());
        calendar.set(Calendar.MINUTE, 0);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
    }
}
