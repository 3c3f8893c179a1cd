/*
 * Schedules reminders for subscribers once a day. The start method runs the service at once and
 * sets an inexact daily repeating alarm that reruns it; the stop method cancels both. Each run
 * drops expired reminders and sets alarms through ReminderManager for enabled reminders due within
 * the next day. It then syncs the reminder set.
 */
package com.belvarex.mobile.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.Reminder;
import com.belvarex.mobile.model.ReminderSet;

import java.util.HashSet;
import java.util.Set;

public class ReminderService extends WWIntentService {

	public ReminderService() {
		super(ReminderService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Make sure we're a subscriber before reminding...

		if(WWApplication.getUserState().isSubscriber()) {

			ReminderSet reminders = ReminderManager.getReminders();
			// Expired reminders are collected here and removed after the loop, not while the set
			// is being iterated.
			Set<Reminder> toRemove = new HashSet<Reminder>();

			for (Reminder reminder : reminders) {
				if (reminder.isExpired()) {
					toRemove.add(reminder);
					continue;
				}

				// The window matches the one-day repeat interval, so each daily run covers
				// reminders due before the next run.
				if (reminder.isEnabled() && reminder.isWithin(AlarmManager.INTERVAL_DAY)) {
					ReminderManager.set(this, reminder);
				}
			}

			reminders.removeAll(toRemove);
			reminders.sync();
		}
	}

	public static PendingIntent getServiceIntent(Context context) {
		return getServiceIntent(context, 0);
	}

	public static PendingIntent getServiceIntent(Context context, int flags) {
		Intent reminderService = new Intent(context, ReminderService.class);
		// The request code is the class's hash code in both overloads. As a result, stop builds a
		// PendingIntent matching the one start registered, and can cancel that alarm.
		return PendingIntent.getService(context, ReminderService.class.hashCode(), reminderService, flags);
	}

	public static void start(Context context) {
		context.startService(new Intent(context, ReminderService.class));
		// The first alarm fires one day from now, because the service has just been started
		// directly.
		EnvUtil.getAlarmManager(context).setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, getServiceIntent(context));
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, ReminderService.class));
		EnvUtil.getAlarmManager(context).cancel(getServiceIntent(context, PendingIntent.FLAG_CANCEL_CURRENT));
	}

}
