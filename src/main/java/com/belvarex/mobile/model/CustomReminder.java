/*
 * A user-defined reminder that keeps its own title, message and frequency in fields rather than in
 * string resources. A new one starts as daily and enabled, and its default time is moved to hour
 * 15. Among custom reminders, order and hash depend on the moment each was created; a comparison
 * with any other kind of reminder goes to the base class.
 */
package com.belvarex.mobile.model;

import android.content.Context;

import com.belvarex.mobile.nlnl.R;

import java.util.Calendar;

public class CustomReminder extends Reminder {

    /**
     * Captured once, when the object is built, and never changed; it is the tie-breaker for
     * ordering and is part of hashCode.
     */
    private final Long creationTime = System.currentTimeMillis();
    private String title;
    private String message;
    private Frequency frequency;
    public CustomReminder() {
        this.frequency = Frequency.DAILY;
        setEnabled(true);

    }

    /**
     * Returns 0 here because getTitle and getMessage return the stored text instead of looking up
     * a resource.
     */
    @Override
    protected int getMessageResource() {
        return 0;
    }

    @Override
    protected int getTitleResource() {
        return 0;
    }



    @Override
    protected Calendar getDefaultTime() {
        // Keeps the base default but sets the hour to 15, so the reminder defaults to 3 PM.
        final Calendar cal = super.getDefaultTime();
        cal.set(Calendar.HOUR_OF_DAY, 15);
        return cal;
    }

    @Override
    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public void setMessage(final String message) {
        this.message = message;
    }

    @Override
    public void setFrequency(final Frequency frequency) {
        this.frequency = frequency;
    }

    @Override
    public String getTitle(final Context context) {
        return title;
    }

    @Override
    public String getMessage(final Context context) {
        return message;
    }

    @Override
    public int compareTo(Reminder another) {
        if (another instanceof CustomReminder) {
            // An earlier creation time sorts first: a reminder created at time 1000 comes before
            // one created at 1005.
            return creationTime.compareTo(((CustomReminder) another).creationTime);
        } else {
            return super.compareTo(another);
        }
    }

    @Override
    public String getDescription(final Context context) {
        return context.getString(R.string.reminder_set_to, getDateTimeString(context));
    }

    @Override
    public Frequency getFrequency() {
        return frequency;
    }

    @Override
    public int hashCode() {
        // XOR mixes the base hash with the creation time, so two custom reminders made at
        // different times usually hash differently.
        return super.hashCode() ^ creationTime.hashCode();
    }
}
