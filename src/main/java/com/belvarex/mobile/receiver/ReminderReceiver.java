/*
 * Handles three kinds of reminder broadcasts. Boot completion restarts the daily reminder
 * schedule, and the opened action launches the reminder's target screen. An intent with no action
 * posts the reminder as a notification and forgets it if it does not repeat.
 */
package com.belvarex.mobile.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.Reminder;
import com.belvarex.mobile.service.ReminderService;

public class ReminderReceiver extends WWBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();

		if (action != null) {
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				// Reboot...restart reminder service
				ReminderService.start(context);
			} else if (action.equals("action_reminder_opened")) {
				// Launching an activity from a reminder
				WWApplication.startActivityForAlert(context, getReminderFromIntent(intent).getAction());
			}
		} else {
			// Posting a reminder notification
			Reminder reminder = getReminderFromIntent(intent);
			NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The reminder's hash code is used as the notification id. A later post with an equal
			// hash therefore replaces the earlier notification instead of adding a second one.
			mgr.notify(reminder.hashCode(), reminder.getNotification(context).build());

			// Only one-off reminders are dropped from the manager's set; repeating ones stay there
			// for later scheduling.
			if (reminder.getFrequency().equals(Reminder.Frequency.NONE)) {
				// One-off, drop it
				ReminderManager.getReminders().remove(reminder);
			}
		}
	}

	/**
	 * Reads the Reminder stored as a Serializable extra under the Reminder class's name.
	 */
	private static Reminder getReminderFromIntent(Intent intent) {
		return (Reminder) intent.getSerializableExtra(Reminder.class.getName());
	}
}
