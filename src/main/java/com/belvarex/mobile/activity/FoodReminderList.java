/*
 * Feeds the generic reminder list with food reminders, copying the manager's FoodReminder
 * collection into a typed array of exactly its size.
 */
package com.belvarex.mobile.activity;

import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.FoodReminder;
import com.belvarex.mobile.model.Reminder;

import java.util.Collection;

public class FoodReminderList extends ReminderListActivity<FoodReminder> {

	@Override
	protected FoodReminder[] getReminders() {
		Collection<Reminder> reminders = ReminderManager.getReminders()
				.getReminders(FoodReminder.class);
		return reminders.toArray(new FoodReminder[reminders.size()]);
	}
	
}
