package com.belvarex.mobile.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.model.Reminder;
import com.belvarex.mobile.model.ReminderSet;
import com.belvarex.mobile.receiver.ReminderReceiver;

/**
 * The {@link ReminderManager} is used to manage state for reminders.
 * 
 */
public class ReminderManager {

	/**
	 * Loaded lazily by getReminders and dropped by clear.
	 */
	private static ReminderSet reminders;

	/**
	 * Set an alarm for the given reminder.
	 * 
	 * @param context The context that is setting the alarm.
	 * @param reminder The reminder in which to set the alarm for.
	 */
	public static void set(final Context context, final Reminder reminder) {
		final AlarmManager alarmManager = EnvUtil.getAlarmManager(context);
		// RTC_WAKEUP fires at wall-clock time and wakes the device.
		alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getNextTime(),
				getBroadcastIntent(context, reminder, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Cancel an alarm for the given reminder.
	 * 
	 * @param context The context that is setting the alarm.
	 * @param reminder The reminder in which to set the alarm for.
	 */
	public static void cancel(final Context context, final Reminder reminder) {
		final AlarmManager alarmManager = EnvUtil.getAlarmManager(context);
		// Finds the alarm by rebuilding an equal PendingIntent, so the reminder's hashCode must
		// match the one used when it was set.
		alarmManager.cancel(getBroadcastIntent(context, reminder, PendingIntent.FLAG_CANCEL_CURRENT));
	}

	/**
	 * Cancel all reminders
	 * 
	 * @param context The context that is setting the alarm
	 */
	public static void cancelAll(final Context context) {
		for (final Reminder reminder : getReminders()) {
			cancel(context, reminder);
		}
	}

	/** Clear all reminders. */
	public static void clear(final Context context) {
		// Must come before nulling, because cancelAll goes through getReminders and would reload
		// the set.
		cancelAll(context);
		reminders = null;
	}

	/**
	 * Return the set of reminders.
	 * 
	 * @return The reminder set.
	 */
	public static ReminderSet getReminders() {
		if (reminders == null) {
			reminders = ReminderSet.get();
		} else {
			// An already loaded set is verified rather than reloaded.
			reminders.verify();
		}
		return reminders;
	}

	/**
	 * Sync the reminder's state.
	 * 
	 * @return True if synced, false otherwise
	 */
	public static boolean syncReminders() {
		// Returns false when the set has never been loaded or was cleared.
		if (reminders == null) {
			return false;
		}
		reminders.sync();
		return true;
	}

	/** Return the broadcast intent that will reschedule the given reminder and launching the reminder receiver. */
	public static PendingIntent getBroadcastIntent(final Context context, final Reminder reminder, final int flags) {
		return getBroadcastIntent(context, null, reminder, flags);
	}

	/** Return the broadcast intent that will reschedule the given reminder and launching the reminder receiver. */
	public static PendingIntent getBroadcastIntent(final Context context, final String action, final Reminder reminder,
			final int flags) {
		final Intent intent = new Intent(context, ReminderReceiver.class);
		intent.putExtra(Reminder.class.getName(), reminder);
		intent.setAction(action);
		// The hashCode is the request code, so reminders with equal hash codes share one
		// PendingIntent; extras do not distinguish them.
		return PendingIntent.getBroadcast(context, reminder.hashCode(), intent, flags);
	}

}
