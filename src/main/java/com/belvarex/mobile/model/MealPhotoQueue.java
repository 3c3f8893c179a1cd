/*
 * A persistent, dirty-tracked list of meal photos backed by a LinkedList. It finds a photo by meal
 * name, and can restrict the match to one day's list.
 */
package com.belvarex.mobile.model;

import java.io.Serializable;
import java.util.LinkedList;

public class MealPhotoQueue extends DirtyableCoreList<MealPhoto> implements Serializable {

    private static final long serialVersionUID = 1L;

    public MealPhotoQueue() {
        super(new LinkedList<MealPhoto>());
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the first match in list order, or null. Photos without a name never match, and a
     * null name finds nothing.
     */
    public MealPhoto getByName(final String name) {
        for (final MealPhoto mealPhoto : this) {
            if (mealPhoto.getMealName() != null && mealPhoto.getMealName().equals(name)) {
                return mealPhoto;
            }
        }
        return null;
    }

    /**
     * Like getByName, but only a photo added to the list under dayKey matches, or one stored
     * before its list was kept.
     */
    public MealPhoto getByName(final String name, final String dayKey) {
        for (final MealPhoto mealPhoto : this) {
            // A photo with day key "a" matches a search for "a" but not for "b"; a photo whose day
            // key is null matches any day key.
            if (mealPhoto.getMealName() != null && mealPhoto.getMealName().equals(name)
                    && (mealPhoto.getDayKey() == null || mealPhoto.getDayKey().equals(dayKey))) {
                return mealPhoto;
            }
        }
        return null;
    }

}
