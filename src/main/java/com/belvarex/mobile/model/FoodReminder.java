/*
 * A daily reminder for a meal slot. The FoodType enum supplies each slot's default hour and its
 * title and message string resources. Tapping the reminder opens the daily tracker activity. Food
 * reminders sort by slot in declaration order, and any other comparison goes to the base class.
 */
package com.belvarex.mobile.model;

import android.app.Activity;

import com.belvarex.mobile.activity.WWDailyTracker;
import com.belvarex.mobile.nlnl.R;

import java.util.Calendar;

public class FoodReminder extends Reminder {

    /**
     * The hours 10, 13, 19 and 22 are used as HOUR_OF_DAY values, and a byte is wide enough for
     * the range 0 to 23.
     */
    public enum FoodType {
        BREAKFAST((byte) 10),
        LUNCH((byte) 13),
        DINNER((byte) 19),
        ANYTIME((byte) 22);

        private final byte hour;

        FoodType(final byte hour) {
            this.hour = hour;
        }

        private int getTitle() {
            switch (this) {
                case BREAKFAST:
                    return R.string.breakfast;
                case LUNCH:
                    return R.string.lunch;
                case DINNER:
                    return R.string.dinner;
                case ANYTIME:
                    return R.string.end_of_day;
            }
            // Reached only by a constant that has no case above, so a new constant needs its own
            // case here and in getMessage.
            throw new EnumConstantNotPresentException(this.getClass(), name());
        }

        private int getMessage() {
            switch (this) {
                case BREAKFAST:
                    return R.string.reminder_breakfast_message;
                case LUNCH:
                    return R.string.reminder_lunch_message;
                case DINNER:
                    return R.string.reminder_dinner_message;
                case ANYTIME:
                    return R.string.reminder_anytime_message;
            }
            throw new EnumConstantNotPresentException(this.getClass(), name());
        }

    }

    private final FoodType type;

    public FoodReminder(final FoodType type) {
        this.type = type;
    }

    @Override
    public Class<? extends Activity> getAction() {
        return WWDailyTracker.class;
    }

    @Override
    protected int getMessageResource() {
        return type.getMessage();
    }

    @Override
    protected int getTitleResource() {
        return type.getTitle();
    }

    @Override
    public int compareTo(Reminder another) {
        if (another instanceof FoodReminder) {
            // Enum compareTo uses declaration order, so the order is BREAKFAST, then LUNCH, then
            // DINNER, then ANYTIME.
            return type.compareTo(((FoodReminder) another).type);
        } else {
            return super.compareTo(another);
        }
    }

    @Override
    public Frequency getFrequency() {
        // Fixed at DAILY; a food reminder has no frequency field to change.
        return Frequency.DAILY;
    }

    @Override
    protected Calendar getDefaultTime() {
        final Calendar cal = super.getDefaultTime();
        // For example, DINNER sets the hour to 19, which is 7 PM.
        cal.set(Calendar.HOUR_OF_DAY, type.hour);
        return cal;
    }

    @Override
    public int hashCode() {
        // XOR with the slot's hash, so reminders for different slots usually hash differently.
        return super.hashCode() ^ type.hashCode();
    }

}
