/*
 * Keeps per-day lists of named photo meals in AppState and mirrors each meal's photo in the
 * application's meal photo queue. Lists and photos share one key built from the photo type, member
 * number and day, so getPhoto finds the photo that add queued for the same meal. After each change
 * the application state is synced, if a state exists.
 */
package com.belvarex.mobile.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dratanex.core.AppState;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.exception.DuplicateMealNameException;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.model.MealPhotoQueue;
import com.belvarex.mobile.model.PhotoMealList;
import com.belvarex.mobile.model.WWPhotoMeal;
import com.belvarex.mobile.nlnl.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoMealManager {
	public static final String TAG = PhotoMealManager.class.getCanonicalName();
	/**
	 * Matches names that end in digits. The lazy prefix leaves the whole trailing digit run in
	 * group 1, so "Meal 12" yields 12, while "Meal 2b" does not match.
	 */
	public static final Pattern COUNT_PATTERN = Pattern.compile(".*?(\\d+)");

	private final Context context;
	AppState appState;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	public PhotoMealManager(Context context, AppState appState) {
		this.context = context;
		this.appState = appState;
	}

	public void add(Calendar day, WWPhotoMeal photoMeal, MealPhoto mealPhoto) throws DuplicateMealNameException {
		if (TextUtils.isEmpty(photoMeal.getName())) {
			throw new IllegalStateException("photoMeal name cannot be empty");
		}

		PhotoMealList dayData = getPhotoMealListForDay(day, mealPhoto.getType());
		// Names need to be unique only within one day and type. The check runs before any state
		// changes, so a duplicate leaves both the list and the queue untouched.
		for (WWPhotoMeal wwPhotoMeal : dayData) {
			if (photoMeal.getName().equals(wwPhotoMeal.getName())) {
				throw new DuplicateMealNameException("cannot add photomeal to this day as one already exists with this name: "
						+ photoMeal.getName());
			}
		}

		dayData.add(photoMeal);
		mealPhoto.setDayKey(getKeyFromCalendar(day, mealPhoto.getType()));
		WWApplication.getMealPhotoQueue().add(mealPhoto);
		if (WWApplication.getState() != null) {
			WWApplication.getState().sync();
		}
	}

	public WWPhotoMeal get(Calendar day, String mealName, MealPhoto.MealPhotoType type) {
		PhotoMealList mealList = getPhotoMealListForDay(day, type);
		for (WWPhotoMeal photoMeal : mealList) {
			if (mealName.equals(photoMeal.getName())) {
				return photoMeal;
			}
		}
		return null;
	}

	/**
	 * The photo of the meal of this name in the day's list; meals of other days and types may
	 * share the name.
	 */
	public MealPhoto getPhoto(Calendar day, String mealName, MealPhoto.MealPhotoType type) {
		return WWApplication.getMealPhotoQueue().getByName(mealName, getKeyFromCalendar(day, type));
	}

	public PhotoMealList getPhotoMealListForDay(Calendar day, MealPhoto.MealPhotoType type) {
		final String dayName = getKeyFromCalendar(day, type);
		// A missing list is created and stored at once, so callers always get a list whose changes
		// live in AppState.
		PhotoMealList dayData = (PhotoMealList) appState.get(dayName);
		if (dayData == null) {
			dayData = new PhotoMealList();
			appState.set(dayName, dayData);
		}
		return dayData;
	}

	private String getKeyFromCalendar(Calendar day, MealPhoto.MealPhotoType type) {
		// The key reads TYPE-memberNumber-yyyyMMdd, formatted in the SimpleDateFormat's default
		// time zone.
		return type.name() + "-" + WWApplication.getMemberUser().getMemberNumber() + "-" + sdf.format(day.getTime());
	}

	public void removeMealForDay(Calendar day, String mealName, MealPhoto.MealPhotoType type) {
		PhotoMealList dayData = getPhotoMealListForDay(day, type);
		if (dayData != null && !dayData.isEmpty()) {
			for (WWPhotoMeal photoMeal : dayData) {
				if (mealName.equals(photoMeal.getName())) {
					// The list is changed during iteration, but the break below stops the loop
					// before it advances.
					dayData.remove(photoMeal);
					final MealPhotoQueue mealPhotoQueue = WWApplication.getMealPhotoQueue();
					final MealPhoto mealPhotoByName = getPhoto(day, mealName, type);
					mealPhotoQueue.remove(mealPhotoByName);
					if (WWApplication.getState() != null) {
						WWApplication.getState().sync();
					}
					ImageManager.removeImage(context, mealPhotoByName);
					break;
				}
			}
		}
	}

	public String getNextNameForDay(Calendar day) {
		PhotoMealList dayData = getPhotoMealListForDay(day, MealPhoto.MealPhotoType.DRAFT_PHOTO);
		int max = 0;
		if (dayData != null) {
			for (WWPhotoMeal photoMeal : dayData) {
				Matcher matcher = COUNT_PATTERN.matcher(photoMeal.getName());
				if (matcher.matches()) {
					// For example, drafts named "Draft 2" and "Draft 5" give a max of 5, so the
					// next name ends in " 6". With no numbered drafts, it ends in " 1".
					int i = Integer.parseInt(matcher.group(1));
					max = Math.max(max, i);
				}
			}
		}
		return context.getString(R.string.draft_photo_meal_name) + " " + (max + 1);
	}

}
