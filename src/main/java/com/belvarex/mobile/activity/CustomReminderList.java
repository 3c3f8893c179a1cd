/*
 * Lists the user's custom reminders and caps them at five. The empty-state text receives 5 as its
 * format argument, and the bar holding the add button is hidden whenever five or more reminders
 * exist. The check runs again on every resume and after every removal.
 */
package com.belvarex.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dratanex.ui.StartActivityClickListener;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.CustomReminder;
import com.belvarex.mobile.model.Reminder;

import java.util.Collection;

import uk.co.chrisjenx.calligraphy.R;

public class CustomReminderList extends ReminderListActivity<CustomReminder> {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		// The empty view's text is a format string, and 5 is inserted as the reminder limit.
		emptyView.setText(String.format(emptyView.getText().toString(), Byte.valueOf((byte) 5)));
		
		findViewById(R.id.split_action_bar).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilt on each resume, with a fresh CustomReminder as the template for a new entry.
		setClickListener(com.belvarex.mobile.nlnl.R.id.add_button, new StartActivityClickListener(this, ReminderDetails.getIntent(this, new CustomReminder())));
		setHidden(R.id.split_action_bar, shouldHideAddButton());
	}
	
	@Override
	protected boolean canEdit() {
		return true;
	}
	
	@Override
	protected int getEmptyView() {
		return com.belvarex.mobile.nlnl.R.layout.remindercustomempty;
	}
	
	@Override
	protected CustomReminder[] getReminders() {
		// Keeps only CustomReminder entries from the stored reminders, copied into a typed array.
		Collection<Reminder> reminders = ReminderManager.getReminders().getReminders(CustomReminder.class);
		return reminders.toArray(new CustomReminder[reminders.size()]);
	}
	
	@Override
	protected void onRemoveItem(CustomReminder reminder) {
		super.onRemoveItem(reminder);
		
		setHidden(R.id.split_action_bar, shouldHideAddButton());
	}
	
	private boolean shouldHideAddButton() {
		return getReminders().length >= 5;
	}
}
