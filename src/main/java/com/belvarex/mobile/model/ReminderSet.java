/*
 * Holds the current user's reminders in a sorted set stored in the application state under a key
 * built from the username. get loads that set, creating and syncing the default reminders when
 * none is stored and otherwise adding back any defaults that are missing. add and remove keep the
 * ReminderManager schedule in step with membership.
 */
package com.belvarex.mobile.model;

import android.text.format.DateUtils;

import com.dratanex.util.CollectionUtil;
import com.google.gson_mod.JsonDeserializationContext;
import com.google.gson_mod.JsonDeserializer;
import com.google.gson_mod.JsonElement;
import com.google.gson_mod.JsonParseException;
import com.google.gson_mod.reflect.TypeToken;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.manager.ReminderManager;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ReminderSet extends DirtyableCoreSet<Reminder> {

	protected ReminderSet(SortedSet<Reminder> delegate) {
		super(delegate);
	}

	@Override
	public boolean add(Reminder object) {
		// schedule right away when the reminder fires within the next day
		if (object.isEnabled() && object.isWithin(DateUtils.DAY_IN_MILLIS)) {
			ReminderManager.set(WWApplication.getInstance(), object);
		}
		return super.add(object);
	}

	public boolean isPersistent() {
		return true;
	}

	public int getEnabledReminderCount(Class<? extends Reminder> type) {
		return CollectionUtil.filter(getReminders(type), new CollectionUtil.Predicate<Reminder>() {
			public boolean apply(Reminder type) {
				return type.isEnabled();
			}
		}).size();
	}

	public Collection<Reminder> getReminders(Class<? extends Reminder> type) {
		return CollectionUtil.filter(this, getClassPredicate(type));
	}

	public <T extends Reminder> T getSingleReminder(Class<T> type) {
		return (T) CollectionUtil.filterFirst(this, getClassPredicate(type));
	}

	@Override
	public boolean remove(Object object) {
		if (object instanceof Reminder) {
			ReminderManager.cancel(WWApplication.getInstance(), (Reminder) object);
		}
		return super.remove(object);
	}

	/**
	 * Reminders are equal by class, so a plain add would find an equal element already present;
	 * removing the old one first, which also cancels its schedule, lets the new one take its place
	 * and be scheduled.
	 */
	public void set(Reminder reminder) {
		final Reminder existingReminder = find(reminder);
		if (existingReminder != null) {
			remove(existingReminder);
		}
		add(reminder);
	}

	public void sync() {
		WWApplication.getState().set(getStateKey(), this);
	}

	/**
	 * Builds the defaults, drops those already present by Reminder equality, and adds the rest, so
	 * a stored set gains missing defaults but keeps its own versions.
	 */
	public void verify() {
		final ReminderSet set = init();
		set.removeAll(this);
		if (!set.isEmpty()) {
			addAll(set);
		}
	}

	/**
	 * Rebuilds the set from JSON deserialized through the context, so the concrete reminder
	 * classes come from the adapters registered on the calling Gson.
	 */
	public static JsonDeserializer<ReminderSet> getDeserializer() {
		return new JsonDeserializer<ReminderSet>() {

			public ReminderSet deserialize(JsonElement json,
					Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				final SortedSet<Reminder> reminders = context
						.deserialize(
								json,
								new TypeToken<SortedSet<Reminder>>() {
								}.getType());
				return new ReminderSet(reminders);
			}
		};
	}

	public static ReminderSet get() {
		ReminderSet set = (ReminderSet) WWApplication.getState().get(getStateKey());
		if (set == null) {
			set = init();
			set.dirty();
			set.sync();
		} else {
			set.verify();
		}
		return set;
	}

	/**
	 * Matches the exact class only; a subclass of type does not match.
	 */
	private static CollectionUtil.Predicate<Reminder> getClassPredicate(final Class<? extends Reminder> type) {
		return new CollectionUtil.Predicate<Reminder>() {
			public boolean apply(Reminder obj) {
				return obj.getClass().equals(type);
			}
		};
	}

	/**
	 * The key is per user, so each username gets its own reminder set.
	 */
	private static String getStateKey() {
		return WWApplication.getUserState().getUsername() + "_" + ReminderSet
				.class.getSimpleName();
	}

	private static ReminderSet init() {
		final SortedSet<Reminder> set = new TreeSet<Reminder>();
		for (final FoodReminder.FoodType type : FoodReminder.FoodType.values()) {
			set.add(new FoodReminder(type));
		}
		set.add(new WeightReminder());
		return new ReminderSet(set);
	}

	/**
	 * Linear scan with Reminder.equals, returning the stored element rather than the argument, or
	 * null when none matches.
	 */
	private Reminder find(Reminder existingReminder) {
		final Iterator<Reminder> iter = iterator();
		final Reminder result;
		for (;;) {
			if (!iter.hasNext()) {
				result = null;
				break;
			}
			final Reminder nextReminder = iter.next();
			if (nextReminder.equals(existingReminder)) {
				result = nextReminder;
				break;
			}
		}
		return result;
	}

}
