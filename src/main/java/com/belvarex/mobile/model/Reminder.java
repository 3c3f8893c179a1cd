/*
 * Models a reminder whose firing time is kept as epoch milliseconds and rolled into the current
 * period when read. Subclasses supply the frequency and the title and message resources, from
 * which the base class builds display strings and a notification. getNextTime seeds the time
 * lazily and writes each rolled value back, so even plain getters change state, while set and
 * reset realign the time with force. Ordering, equality and hash here all depend only on the
 * concrete class.
 */
package com.belvarex.mobile.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import com.google.gson_mod.Gson;
import com.google.gson_mod.GsonBuilder;
import com.google.gson_mod.JsonElement;
import com.google.gson_mod.JsonObject;
import com.google.gson_mod.typeadapters.RuntimeTypeAdapterFactory;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWDailyTracker;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class Reminder implements Serializable, Comparable<Reminder> {

	private boolean enabled = false;
	private boolean soundEnabled = false;
	/**
	 * Null until first read; calcNextTime unboxes it only on the unforced path, after getNextTime
	 * has filled it.
	 */
	private Long nextTime;

	public enum Frequency {
		/**
		 * Each interval is a java.util.Calendar field that calcNextTime sets and adds to: 6 is
		 * DAY_OF_YEAR, 3 WEEK_OF_YEAR and 2 MONTH. NONE never reaches that code.
		 */
		NONE(6), DAILY(6), WEEKLY(3), MONTHLY(2);

		private final int interval;

		private Frequency(int interval) {
			this.interval = interval;
		}

		@Override
		public String toString() {
			final String result;
			switch (this) {
			case NONE:
				result = WWApplication.getInstance().getString(R.string.none);
				break;
			case DAILY:
				result = WWApplication.getInstance().getString(R.string.daily);
				break;
			case WEEKLY:
				result = WWApplication.getInstance().getString(R.string.weekly);
				break;
			case MONTHLY:
				result = WWApplication.getInstance().getString(
						R.string.monthly);
				break;
			default:
				throw new EnumConstantNotPresentException(getClass(), name());
			}
			return result;
		}

		/**
		 * Labels come in declaration order, so index i matches values()[i].
		 */
		public static String[] toStringArray() {
			final Frequency[] values = values();
			final String[] result = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = values[i].toString();
			}
			return result;
		}

	}

	/**
	 * Compares fully qualified class names only, so two reminders of one class are equal whatever
	 * their times or flags.
	 */
	public int compareTo(Reminder another) {
		return getClass().getName().compareTo(another.getClass().getName());
	}

	@Override
	public boolean equals(Object o) {
		final boolean result;
		if (this == o) {
			result = true;
		} else if (o == null) {
			result = false;
		} else if (!getClass().equals(o.getClass())) {
			result = false;
		} else {
			final Reminder r = (Reminder) o;
			result = compareTo(r) == 0;
		}
		return result;
	}

	public int get(int calField) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getNextTime());
		return cal.get(calField);
	}

	public String getDisplayName(int calField) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getNextTime());
		return cal.getDisplayName(calField, Calendar.LONG, Locale.getDefault());
	}

	public abstract Frequency getFrequency();

	public String getDateString(Context context) {
		return LocaleUtil.getDateFormat(context).format(new Date(getNextTime()));
	}

	public String getDateTimeString(Context context) {
		return getDateString(context) + " " + getTimeString(context);
	}

	public String getDescription(Context context) {
		return context.getString(R.string.reminder_set_to, getTimeString(context));
	}

	public int getInterval() {
		return getFrequency().interval;
	}

	public String getMessage(Context context) {
		return context.getString(getMessageResource());
	}

	/**
	 * An overdue repeating time moves to its next occurrence and is stored; a future one, or any
	 * NONE time, comes back unchanged. A daily 08:00 from three days ago, read at 10:00, becomes
	 * tomorrow 08:00.
	 */
	public long getNextTime() {
		if (nextTime == null) {
			nextTime = getDefaultTime().getTimeInMillis();
		}
		nextTime = calcNextTime(nextTime, false);
		return nextTime;
	}

	public NotificationCompat.Builder getNotification(Context context) {
		final String message = getMessage(context);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(true).setContentIntent(ReminderManager.getBroadcastIntent(context, "action_reminder_opened", this, PendingIntent.FLAG_UPDATE_CURRENT))
				.setContentText(message).setContentTitle(getTitle(context))
				.setSmallIcon(R.drawable.android_icon_old).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		// Vibration is always on; sound is added only when soundEnabled.
		int defaults = NotificationCompat.DEFAULT_VIBRATE;
		if (soundEnabled) {
			defaults |= NotificationCompat.DEFAULT_SOUND;
		}
		return builder.setDefaults(defaults);
	}

	public String getTimeString(Context context) {
		return DateFormat.getTimeFormat(context).format(getNextTime());
	}

	public String getTitle(Context context) {
		return context.getString(getTitleResource());
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Only one-time reminders can expire, because getNextTime has already moved repeating ones
	 * ahead.
	 */
	public boolean isExpired() {
		return getFrequency().equals(Frequency.NONE)
				&& (getNextTime() < System.currentTimeMillis());
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * A past time gives a negative difference, so an overdue one-time reminder counts as within
	 * any non-negative interval.
	 */
	public boolean isWithin(long interval) {
		return getNextTime() - System.currentTimeMillis() <= interval;
	}

	/**
	 * Copies the listed fields from today, e.g. YEAR, MONTH and DAY_OF_MONTH to move the date to
	 * today while keeping the clock time, then stores the result on the forced path.
	 */
	public void reset(int... calFields) {
		final Calendar today = Calendar.getInstance();
		final Calendar nextCalendar = Calendar.getInstance();
		nextCalendar.setTimeInMillis(getNextTime());
		for (final int calField : calFields) {
			nextCalendar.set(calField, today.get(calField));
		}
		set(nextCalendar);
	}

	public void set(int calField, int value) {
		final Calendar myCal = Calendar.getInstance();
		myCal.setTimeInMillis(getNextTime());
		myCal.set(calField, value);
		set(myCal);
	}

	/**
	 * Forced, so even a future time is realigned: a daily reminder given for next week at 09:00
	 * lands on today or tomorrow at 09:00. NONE keeps the exact time given.
	 */
	public void set(Calendar cal) {
		nextTime = calcNextTime(cal, true);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFrequency(Frequency frequency) {
		// default behaviour is no-op
	}

	public void setMessage(String message) {
		// default behaviour is no-op
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public void setTitle(String title) {
		// default behaviour is no-op
	}

	@Override
	public String toString() {
		final GsonBuilder builder = new GsonBuilder().setPrettyPrinting();
		final Gson gson = builder.create();
		final JsonElement element = gson.toJsonTree(this);
		final JsonObject wrapper = new JsonObject();
		wrapper.add(getClass().getSimpleName(), element);
		return gson.toJson(wrapper);
	}

	public Class<? extends Activity> getAction() {
		return WWDailyTracker.class;
	}

	protected Calendar getDefaultTime() {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	protected abstract int getMessageResource();

	protected abstract int getTitleResource();

	private long calcNextTime(long time, boolean force) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return calcNextTime(cal, force);
	}

	/**
	 * Copies today's year, then for WEEKLY today's month and week of month, otherwise today's
	 * interval field; if that is still before now, one interval is added. A monthly reminder on
	 * the 15th, worked on the 20th, becomes this month's 15th, which is past, so it moves to next
	 * month's 15th.
	 */
	private long calcNextTime(Calendar cal, boolean force) {
		final long result;
		if ((getFrequency() == Frequency.NONE)
				|| (!force && (nextTime > System.currentTimeMillis()))) {
			result = cal.getTimeInMillis();
		} else {
			final int incrementField = getInterval();
			final Calendar today = Calendar.getInstance();
			cal.set(Calendar.YEAR, today.get(Calendar.YEAR));
			if (getFrequency().equals(Frequency.WEEKLY)) {
				cal.set(Calendar.MONTH, today.get(Calendar.MONTH));
				cal.set(Calendar.WEEK_OF_MONTH,
						today.get(Calendar.WEEK_OF_MONTH));
			} else {
				cal.set(incrementField, today.get(incrementField));
			}
			if (cal.getTimeInMillis() < today.getTimeInMillis()) {
				cal.add(incrementField, 1);
			}
			result = cal.getTimeInMillis();
		}
		return result;
	}

	/**
	 * Gson factory that tags each reminder with a "class" field so Reminder-typed JSON can be read
	 * back as the registered subclass.
	 */
	public static RuntimeTypeAdapterFactory<Reminder> getReminderAdapterFactory() {
		return RuntimeTypeAdapterFactory.of(Reminder.class, "class")
				.registerSubtype(FoodReminder.class)
				.registerSubtype(WeightReminder.class)
				.registerSubtype(CustomReminder.class);
	}

}
