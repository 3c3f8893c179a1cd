/*
 * Defines a weekly reminder that opens the weight tracker, with a default time of 8 o'clock on the
 * member's weigh-in day.
 */
package com.belvarex.mobile.model;

import android.app.Activity;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWWeightTracker;
import com.belvarex.mobile.nlnl.R;

import java.util.Calendar;

public class WeightReminder extends Reminder {

    @Override
    public Frequency getFrequency() {
        return Frequency.WEEKLY;
    }

    @Override
    public Class<? extends Activity> getAction() {
        return WWWeightTracker.class;
    }

    @Override
    protected Calendar getDefaultTime() {
        final Calendar cal = super.getDefaultTime();
        // Calendar numbers days from SUNDAY as 1, so adding 1 maps a WeighInDay of 0 to Sunday and
        // 6 to Saturday.
        cal.set(Calendar.DAY_OF_WEEK, WWApplication.getMemberUser().getWeighInDay() + 1);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        return cal;
    }

    @Override
    protected int getMessageResource() {
        return R.string.reminder_weight_message;
    }

    @Override
    protected int getTitleResource() {
        return R.string.nav_weight_tracker;
    }
}
