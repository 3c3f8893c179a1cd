package com.belvarex.mobile.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.FavoritesPromptOptionDialog;
import com.belvarex.mobile.model.Reminder;

/**
 * PreferencesManager, a small interface to deal with some small issues in Android related to Preferences
 */
public class PreferencesManager {

    // (boolean) should show photo meal image
    private static final String SAVE_PHOTO_MEAL_IMAGE = "savePhotoMealImage";
    /**
     * Each of these prefixes gets the current username appended, so the flags are kept per user.
     */
    private static final String REMINDER_ALERT_SHOWN = "reminder_alert_shown_";
    private static final String PUSH_ENABLE_ALERT_SHOWN = "push_enable_alert_shown_";
    private static final String FAVORITES_PROMPT_OPTION = "favs_prompt_option_";

    private final SharedPreferences prefs;
    
    public PreferencesManager(final Context context) {
    	// 0 is MODE_PRIVATE.
    	prefs = context.getSharedPreferences(context.getPackageName()
    	                                     + ".preferences", Context.MODE_PRIVATE);   	
    }    

    /**
     * Indicates whether or not we should save the photo in the meal image queue
     *
     * @return the savePhotoMealImage setting
     */
    public boolean isSavePhotoMealImage() {
        // Defaults to true until explicitly set.
        return getBoolean(SAVE_PHOTO_MEAL_IMAGE, true);
    }

    /**
     * Indicates whether a preference with given key exists
     *
     * @return boolean indicates whether a preference with given key exists
     */
    public boolean contains(final String key) {
        return prefs.contains(key);
    }

    /**
     * Indicates whether a preference with given key has been removed
     *
     * @return boolean indicating result of the operation
     */
    public boolean remove(final String key) {
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().remove(key).commit();
    }

    /**
     * Indicates whether or not we should save the photo in the meal image queue
     *
     * @param savePhotoMealImage true if should save photo meal image
     */
    public void setSavePhotoMealImage(final boolean savePhotoMealImage) {
        putBoolean(SAVE_PHOTO_MEAL_IMAGE, savePhotoMealImage);
    }

    /**
     * Finds a preference by key name, returning a default value if not found
     *
     * @return boolean keyed value
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Finds a preference by key name, returning a default value if not found
     *
     * @return long keyed value
     */
    public long getLong(final String key, final long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Finds a preference by key name, returning a default value if not found
     *
     * @param key          of the preference
     * @param defaultValue if not found, define a default return value
     * @return string keyed value
     */
    public String getString(final String key, final String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Sets a boolean preference given a key name
     *
     * @param key   of the preference
     * @param value of the preference
     */
    public void putBoolean(final String key, final boolean value) {
        // Synchronous write; the result of commit is ignored.
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Sets a string preference given a key name
     *
     * @param key   of the preference
     * @param value of the preference
     */
    public void putString(final String key, final String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Has the push enable alert been shown to current user
     *
     * @return boolean whether the alert has been shown
     */
    public boolean hasPushEnableAlertShown() {
        // Requires a current user state, since the key includes the username.
        return getBoolean(PUSH_ENABLE_ALERT_SHOWN + WWApplication.getUserState().getUsername(), false);
    }

    /**
     * Sets whether or not the push enable alert has been shown to current user
     *
     * @param pushEnabledAlertShown boolean indicationg whether or not it has been shown
     */
    public void setPushEnableAlertShown(final boolean pushEnabledAlertShown) {
        putBoolean(PUSH_ENABLE_ALERT_SHOWN + WWApplication.getUserState().getUsername(), pushEnabledAlertShown);
    }

    /**
     * Has Reminder Alarm been shown to current user
     *
     * @return boolean whether the alert has been shown
     */
    public boolean hasReminderAlertShown(final Class<? extends Reminder> reminderClass) {
        // Key is prefix + reminder class simple name + "_" + username, so each reminder type is
        // tracked separately.
        return getBoolean(REMINDER_ALERT_SHOWN + reminderClass.getSimpleName() + "_"
                + WWApplication.getUserState().getUsername(), false);
    }

    /**
     * Sets whether or not Reminder Alarm has been show to current user
     *
     * @param reminderAlertShown boolean indicationg whether or not it has been shown
     */
    public void setReminderAlertShown(final Class<? extends Reminder> reminderClass, final boolean reminderAlertShown) {
        putBoolean(REMINDER_ALERT_SHOWN + reminderClass.getSimpleName() + "_"
                + WWApplication.getUserState().getUsername(), reminderAlertShown);
    }

    /**
     * Gets the member's current selection on whether they would like to always use the favorite as their logged meal,
     * favorites preferred, or they would like to see the favorites prompt screen when favoriting a meal. This a per
     * member setting
     *
     * @return the stored prompt option, {@code ASK} if none is stored
     */
    public FavoritesPromptOptionDialog.PromptOption getFavoritesPromptOption() {
        // Stored as the enum ordinal, so reordering PromptOption changes what saved values mean;
        // ASK is used when nothing is stored.
        return FavoritesPromptOptionDialog.PromptOption.from(prefs.getInt(FAVORITES_PROMPT_OPTION + WWApplication.getUserState().getUsername(),
				FavoritesPromptOptionDialog.PromptOption.ASK.ordinal()));
    }

    /**
     * Sets the member's current selection on whether they would like to always use the favorite as their logged meal,
     * favorites preferred, or they would like to see the favorites prompt screen when favoriting a meal. This a per
     * member setting
     */
    public void setFavoritesPromptOption(FavoritesPromptOptionDialog.PromptOption promptOption) {
        prefs.edit()
                .putInt(FAVORITES_PROMPT_OPTION + WWApplication.getUserState().getUsername(),
                        promptOption.ordinal()).commit();
    }

}
