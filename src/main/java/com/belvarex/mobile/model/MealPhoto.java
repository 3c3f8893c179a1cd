/*
 * A persistent, dirty-tracked record of one meal photo, fixed by its type and numeric id. The file
 * name comes from the id, so id 42 gives "42.jpg". The meal name and day key can change, and each
 * setter marks the object dirty before it assigns the value.
 */
package com.belvarex.mobile.model;

import com.dratanex.core.DirtyableCoreObject;

import java.io.Serializable;

public class MealPhoto extends DirtyableCoreObject implements Serializable {

    /**
     * Changing this value makes Java serialization reject copies that were stored with the old
     * value.
     */
    private static final long serialVersionUID = 2L;

    public enum MealPhotoType {
        MEAL_PHOTO,
        DRAFT_PHOTO,
        UNSYNCED_PHOTO
    }

    private final long id;
    private final MealPhotoType type;
    private String mealName;
    /**
     * The key of the day's list that PhotoMealManager added the meal to; null for a photo stored
     * before it was kept.
     */
    private String dayKey;

    public MealPhoto(final MealPhotoType type, final long id) {
        this.id = id;
        this.type = type;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    public String getFileName() {
        return id+".jpg";
    }

    public long getId() {
        return id;
    }

    public String getMealName() {
        return mealName;
    }

    public void setMealName(final String mealName) {
        dirty();
        this.mealName = mealName;
    }

    public String getDayKey() {
        return dayKey;
    }

    public void setDayKey(final String dayKey) {
        dirty();
        this.dayKey = dayKey;
    }

    public MealPhotoType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "MealPhoto{" +
                "id='" + id + '\'' +
                ", fileName=" + getFileName() +
                ", mealName=" + mealName +
                ", type=" + type.name() +
                '}';
    }

}
