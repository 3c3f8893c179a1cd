/*
 * Edits one Reminder passed in as a serializable intent extra and saves it through
 * ReminderManager. onCreate fills the text fields, time and check boxes from the reminder, hides
 * rows that do not apply to food, weight or custom reminders, and wires each row to a dialog or a
 * toggle. Dialog and check-box listeners write each choice straight into the reminder field, then
 * call refresh to redraw the rows. Name and message are read only when Save is pressed, which
 * stores the reminder, syncs reminders and finishes the activity. Save stays disabled while either
 * text field is empty.
 */
package com.belvarex.mobile.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dratanex.ui.CloseActivityClickListener;
import com.dratanex.util.LogIt;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.dialog.DayOfWeekDialog;
import com.belvarex.mobile.dialog.FrequencyDialog;
import com.belvarex.mobile.dialog.TimePickerDialog;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.CustomReminder;
import com.belvarex.mobile.model.FoodReminder;
import com.belvarex.mobile.model.Reminder;
import com.belvarex.mobile.model.WeightReminder;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.StringUtil;

import java.lang.reflect.Field;
import java.util.Calendar;

public class ReminderDetails extends WWActivity {
	/**
	 * Ids passed to showDialog. onCreateDialog builds the dialog for each id and onPrepareDialog
	 * updates it.
	 */
	private static final int DIALOG_WEIGHTDAY = 0;
	private static final int DIALOG_REPEAT = 1;
	private static final int DIALOG_WHEN = 2;
	private static final int DIALOG_DATE = 3;
	
	/**
	 * The reminder being edited. Listeners change it in place, and only the save button stores it.
	 */
	private Reminder reminder;
	
	private final ReminderListener reminderListener = new ReminderListener();
	private final UpdateCheckListener checkListener = new UpdateCheckListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminderdetails);
		
		// Read back under the Reminder class name key that getIntent uses.
		reminder = (Reminder) getIntent().getSerializableExtra(Reminder.class.getName());
		
		setViewText(R.id.name, reminder.getTitle(this));
		setViewText(R.id.message, reminder.getMessage(this));
		setViewText(R.id.when, reminder.getTimeString(this));
		
		// The check boxes are set before their change listener is attached below, so these initial
		// values do not call back into the reminder.
		setChecked(R.id.sound, reminder.isSoundEnabled());
		setChecked(R.id.enabled, reminder.isEnabled());
		
		refresh();
		
		TextView name = (TextView) findViewById(R.id.name);
		TextView message = (TextView) findViewById(R.id.message);

		// Watchers are added after the initial text is set, so filling the fields does not trigger
		// them; onResume makes the first updateSaveEnabled check.
		name.addTextChangedListener(new SaveEnabledWatcher());
		message.addTextChangedListener(new SaveEnabledWatcher());
		
		// Tapping a row opens its dialog by id. Tapping the sound or enabled row flips its check
		// box, and that change reaches UpdateCheckListener.
		setClickListener(R.id.weightdaylayout, new ShowDialogListener(DIALOG_WEIGHTDAY));
		setClickListener(R.id.whenlayout, new ShowDialogListener(DIALOG_WHEN));
		setClickListener(R.id.repeatlayout, new ShowDialogListener(DIALOG_REPEAT));
		setClickListener(R.id.datelayout, new ShowDialogListener(DIALOG_DATE));
		
		setClickListener(R.id.soundlayout, new ToggleClickListener(R.id.sound));
		setClickListener(R.id.enabledlayout, new ToggleClickListener(R.id.enabled));

		((CompoundButton)findViewById(R.id.sound)).setOnCheckedChangeListener(checkListener);
		((CompoundButton)findViewById(R.id.enabled)).setOnCheckedChangeListener(checkListener);
		
		// Food reminders hide the name, weigh-day and repeat rows and lock the message. Weight
		// reminders keep the weigh-day row but also lock the message. Custom reminders hide only
		// the weigh-day row and keep both text fields editable.
		if (reminder instanceof FoodReminder) {
			hideViews(R.id.name, R.id.weightdaylayout, R.id.repeatlayout);
			message.setEnabled(false);
			message.setFocusable(false);
			message.setFocusableInTouchMode(false);
		} else if (reminder instanceof WeightReminder) {
			hideViews(R.id.name, R.id.repeatlayout);
			message.setEnabled(false);
			message.setFocusable(false);
			message.setFocusableInTouchMode(false);
		} else if (reminder instanceof CustomReminder) {
			hideViews(R.id.weightdaylayout);
		}
		
		// Cancel closes without calling set, so changes already made to the reminder field are not
		// stored.
		setClickListener(R.id.cancel_button, new CloseActivityClickListener(this));
		setClickListener(R.id.save_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sound, enabled, time, day and frequency are already on the reminder through the
				// listeners. Only the two text fields are copied here, before the reminder is
				// stored and synced.
				reminder.setTitle(getViewText(R.id.name));
				reminder.setMessage(getViewText(R.id.message));
				ReminderManager.getReminders().set(reminder);
				ReminderManager.syncReminders();
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateSaveEnabled();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// With the showDialog API this runs once per id and the dialog is reused; onPrepareDialog
		// refreshes it before each showing.
		Dialog dialog = null;
		
		switch (id) {
			case DIALOG_WEIGHTDAY: {
				dialog = new DayOfWeekDialog(this, reminderListener, reminder.get(Calendar.DAY_OF_WEEK));
				break;
			}
			case DIALOG_REPEAT: {
				dialog = new FrequencyDialog(this, reminderListener, reminder.getFrequency());
				break;
			}
			case DIALOG_WHEN: {
				TimePickerDialog timeDialog = new TimePickerDialog(this, reminderListener, reminder.get(Calendar.HOUR_OF_DAY), reminder.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
				
				// The empty listener means the negative button just closes the dialog and leaves
				// the reminder unchanged.
				timeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				dialog = timeDialog;
				break;
			}
			case DIALOG_DATE: {
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						this,
						reminderListener,
						reminder.get(Calendar.YEAR),
						reminder.get(Calendar.MONTH),
						reminder.get(Calendar.DAY_OF_MONTH));
				
				dialog = datePickerDialog;
				// The dialog itself is the positive button's listener, so Set reports the picked
				// date to reminderListener through onDateSet.
				datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.set), datePickerDialog);
				datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				DatePicker datePicker;
				// From API 11 the picker supports setMinDate. One second before now makes today
				// the earliest day that can be picked.
				if (Build.VERSION.SDK_INT >= 11) {
					datePicker = datePickerDialog.getDatePicker();
					datePicker.setMinDate(System.currentTimeMillis() - 1000);
				} else {
					//work around the fact that the DatePicker doesn't have a minDate option for pre-API 11
					Field mDatePickerField;
					try {
						// Before API 11 the picker is read from the dialog's private mDatePicker
						// field by reflection. It is then reset to today with a listener that
						// clamps each change.
						mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
						mDatePickerField.setAccessible(true);
						datePicker = (DatePicker) mDatePickerField.get(dialog);
						Calendar currentDate = Calendar.getInstance();
						datePicker.init(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
							
							// Captured when the listener is created, so it stays the lower bound
							// for the life of this dialog.
							Calendar mCurrentDate = Calendar.getInstance();
	
							public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								synchronized (this) {
									Calendar newDate = Calendar.getInstance();
									newDate.set(year, monthOfYear, dayOfMonth);
									// clamp the selection between today and one interval ahead
									Calendar maxDate = Calendar.getInstance();
									// The upper bound is now plus one unit of the Calendar field
									// that reminder.getInterval() returns. For example, if that is
									// Calendar.MONTH and today is 10 March, choosing 20 April
									// snaps back to 10 April. Choosing a past day snaps to the
									// listener's creation date.
									maxDate.add(reminder.getInterval(), 1);
									
									if (newDate.before(mCurrentDate)) {
										// Re-init passes this listener again so clamping keeps
										// working after the picker is moved.
										view.init(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DAY_OF_MONTH), this);
									} else if (newDate.after(maxDate)) {
										view.init(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH), this);
									}
									return;
								}
							}
						});
					} catch (NoSuchFieldException e) {
						// If reflection fails, the error is logged and the dialog is still
						// returned, just without the clamp.
						LogIt.e(this, e.getMessage());
					} catch (IllegalArgumentException e) {
						LogIt.e(this, e.getMessage());
					} catch (IllegalAccessException e) {
						LogIt.e(this, e.getMessage());
					}
				}
				
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Redraws weigh day, frequency, time and date from the reminder. The date row shows only for a
	 * custom reminder whose frequency is neither NONE nor DAILY.
	 */
	protected void refresh() {
		setViewText(R.id.weightday, reminder.getDisplayName(Calendar.DAY_OF_WEEK));
		setViewText(R.id.repeat, reminder.getFrequency().toString());
		setHidden(R.id.datelayout, !(reminder instanceof CustomReminder) || reminder.getFrequency() == Reminder.Frequency.NONE || reminder.getFrequency() == Reminder.Frequency.DAILY);
		
		setViewText(R.id.when, reminder.getTimeString(this));
		setViewText(R.id.date, reminder.getDateString(this));
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Runs before each showing so a reused dialog reflects the reminder's current values; the
		// day-of-week and repeat dialogs keep the values they were built with.
		switch (id) {
			case DIALOG_WEIGHTDAY: {
				break;
			}
			case DIALOG_REPEAT: {
				break;
			}
			case DIALOG_WHEN: {
				((TimePickerDialog) dialog).updateTime(reminder.get(Calendar.HOUR_OF_DAY), reminder.get(Calendar.MINUTE));
				break;
			}
			case DIALOG_DATE: {
				if (Build.VERSION.SDK_INT >= 11) {
					DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
					DatePicker datePicker = datePickerDialog.getDatePicker();
	
					// upper bound: one interval ahead
					Calendar maxDate = Calendar.getInstance();
					Calendar maxDateDummy = Calendar.getInstance();
					maxDate.add(this.reminder.getInterval(), 1);
					maxDateDummy.add(this.reminder.getInterval(), 1);
					//push the time part to the end of the day
					maxDate.set(Calendar.HOUR_OF_DAY, maxDate.getMaximum(Calendar.HOUR_OF_DAY));
					maxDate.set(Calendar.MINUTE, maxDate.getMaximum(Calendar.MINUTE));
					maxDate.set(Calendar.SECOND, maxDate.getMaximum(Calendar.SECOND));
					maxDate.set(Calendar.MILLISECOND, maxDate.getMaximum(Calendar.MILLISECOND));
					maxDateDummy.set(Calendar.HOUR_OF_DAY, maxDate.getMaximum(Calendar.HOUR_OF_DAY));
					maxDateDummy.set(Calendar.MINUTE, maxDate.getMaximum(Calendar.MINUTE));
					maxDateDummy.set(Calendar.SECOND, maxDate.getMaximum(Calendar.SECOND));
					maxDateDummy.set(Calendar.MILLISECOND, maxDate.getMaximum(Calendar.MILLISECOND));
					// The throwaway bound is the same moment a hundred years later. Setting it
					// first means the next call's real bound always differs from the value the
					// picker already holds.
					maxDateDummy.set(Calendar.YEAR, maxDateDummy.get(Calendar.YEAR) + 100);
	
					//this sets the maxDate
					datePicker.setMaxDate(maxDateDummy.getTimeInMillis());
					datePicker.setMaxDate(maxDate.getTimeInMillis());
				}
				((DatePickerDialog) dialog).updateDate(reminder.get(Calendar.YEAR), reminder.get(Calendar.MONTH), reminder.get(Calendar.DAY_OF_MONTH));
				break;	
			}
		}
	}
	
	/**
	 * Hides the given rows, then gives the first still-visible child of detailslayout the
	 * top-corner background. The group's rounded top then follows whichever row now comes first,
	 * and its padding is kept.
	 */
	private void hideViews(int... views) {
		for(int view : views) {
			setHidden(view, true);
		}
		// set the first visible button to top corners
		ViewGroup detailsLayout = (ViewGroup) findViewById(R.id.detailslayout);
		for (int i = 0; i < detailsLayout.getChildCount(); i++) {
			View child = detailsLayout.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				UIUtil.setBackgroundResourceRetainPadding(child, R.drawable.ww_settings_top_selector);
				break;
			}
		}
	}

	private void updateSaveEnabled() {
		// Save is enabled only if both name and message are non-empty, and a hidden name field
		// still counts.
		setEnabled(R.id.save_button, !StringUtil.isEmpty(getViewText(R.id.name)) && !StringUtil.isEmpty(getViewText(R.id.message)));
	}
	
	private class ShowDialogListener implements View.OnClickListener {
		private final int dialogId;
		
		public ShowDialogListener(int dialogId) {
			this.dialogId = dialogId;
		}
		
		public void onClick(View v) {
			showDialog(dialogId);
		}
	}
	
	private class ToggleClickListener implements View.OnClickListener {
		private final int compoundButtonId;
		
		public ToggleClickListener(int compoundButtonId) {
			this.compoundButtonId = compoundButtonId;
		}
		
		public void onClick(View v) {
			((CompoundButton)findViewById(compoundButtonId)).toggle();
		}
	}
	
	private class SaveEnabledWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			updateSaveEnabled();
		}
	}
	
	private class UpdateCheckListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Writes the enabled and sound toggles straight into the reminder and ignores any other
		 * id.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.enabled: {
					reminder.setEnabled(isChecked);
					break;
				}
				case R.id.sound: {
					reminder.setSoundEnabled(isChecked);
					break;
				}
			}
		}
	}
	
	private class ReminderListener implements DatePickerDialog.OnDateSetListener, DayOfWeekDialog.OnDaySetListener, FrequencyDialog.OnFrequencySetListener, TimePickerDialog.OnTimeSetListener {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Starts from the next fire time so the time of day is kept, and replaces only the
			// year, month and day.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(reminder.getNextTime());
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			reminder.set(cal);
			// The picker is moved to the date the reminder holds after set, which may differ from
			// the picked one.
			view.updateDate(reminder.get(Calendar.YEAR), reminder.get(Calendar.MONTH), reminder.get(Calendar.DATE));
			refresh();
		}
		
		public void onDaySet(int day) {
			// Sets the weekday field on the reminder, and refresh then shows its display name in
			// the weigh-day row.
			reminder.set(Calendar.DAY_OF_WEEK, day);
			refresh();
		}
		
		public void onFrequencySet(Reminder.Frequency frequency) {
			// The frequency is stored first, then reset is applied to the year, month and date
			// fields. refresh then decides whether the date row shows for the new frequency.
			reminder.setFrequency(frequency);
			reminder.reset(Calendar.YEAR, Calendar.MONTH, Calendar.DATE);
			refresh();
		}
		
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only hour and minute change here; the reminder's date fields stay as they were.
			reminder.set(Calendar.HOUR_OF_DAY, hourOfDay);
			reminder.set(Calendar.MINUTE, minute);
			refresh();
		}
	}
	
	/**
	 * The reminder goes into the intent as a Serializable under its class name, matching what
	 * onCreate reads.
	 */
	public static Intent getIntent(Context context, Reminder reminder) {
		Intent intent = new Intent(context, ReminderDetails.class);
		intent.putExtra(Reminder.class.getName(), reminder);
		return intent;
	}
}
