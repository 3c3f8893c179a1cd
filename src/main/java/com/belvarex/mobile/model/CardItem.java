/*
 * Base for a trackable card that wraps a MultiAddItem, can be watched by observers and compares by
 * item name. It keeps the meal time current at creation next to a chosen time of day, which
 * reveals whether the user changed it. Subclasses supply the modified item, points, view setup,
 * favourites and the entries that addOffline queues.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.view.View;

import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.db.model.MultiAddItem;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.widget.CardItemView;
import com.belvarex.mobile.widget.PointsCoin;

import java.util.Observable;

public abstract class CardItem<T extends MultiAddItem> extends Observable implements Comparable<CardItem> {

	protected final T item;
	/**
	 * Field initialisers run before the constructor body, so this value is ready when the
	 * constructor reads it.
	 */
	private int originalTimeOfDay = Utils.getMealTime();
	private int timeOfDay;

	protected CardItem(T item, int timeOfDay) {
		this.item = item;
		// Zero means use the meal time at creation. If getMealTime returns 2, passing 0 gives 2
		// and isTimeOfDayAltered returns false; passing 3 gives 3 and true.
		this.timeOfDay = timeOfDay == 0 ? originalTimeOfDay : timeOfDay;
	}

	public T getOriginalItem() {
		return item;
	}

	public abstract T getModifiedItem();

	public abstract int getPoints();

	public abstract int track(Context context, final String mealTimeOfDayDisplay);

	public abstract void logOmniture(Omniture.TrackerBatch trackerBatch);

	public abstract void initView(CardItemView view, PointsCoin coin, boolean isFullDetails);

	public abstract void addToFavorites(Context context);
	
	public void onSelectionClicked(View view) {
	}

	public int getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(int timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	// whether the time of day differs from the meal time at creation
	public boolean isTimeOfDayAltered() {
		return originalTimeOfDay != timeOfDay;
	}

	public void addOffline(Context context, final String mealTimeOfDayDisplay) {
		// For an item already tracked, a delete entry for the original item is queued before the
		// add entry for the modified one.
		if (item.isAlreadyTracked()) {
			addOffline(context, getDeleteEntry(context, getOriginalItem(), mealTimeOfDayDisplay));
		}

		addOffline(context, getAddEntry(context, getModifiedItem(), mealTimeOfDayDisplay));
	}

	protected abstract void addOffline(Context context, ItemEntry entry);

	protected abstract ItemEntry getAddEntry(Context context, T item, final String mealTimeOfDayDisplay);

	protected abstract ItemEntry getDeleteEntry(Context context, T item, final String mealTimeOfDayDisplay);

	public abstract void removeFromFavorites(Context context);

	@Override
	public int compareTo(CardItem otherCardItem) {
		// Orders by the wrapped item's name ignoring case; both items need a name.
		return this.item.getName().compareToIgnoreCase(otherCardItem.item.getName());
	}

}
