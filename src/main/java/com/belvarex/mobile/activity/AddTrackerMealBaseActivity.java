/*
 * Holds shared state for meal-adding activities: the tracked meal with its original time of day
 * and serving size, an online task handler, the last progress dialog, the path taken to track, and
 * a handler type that starts at NONE.
 */
package com.belvarex.mobile.activity;

import android.app.ProgressDialog;

import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.net.OnlineTaskHandler;
import com.belvarex.mobile.net.TaskHandlerCallbackInterface;

public abstract class AddTrackerMealBaseActivity extends WWActivity implements TaskHandlerCallbackInterface {

    public static final String TAG = AddTrackerMealBaseActivity.class.getCanonicalName();

    // Controls the action post-food add!
    public enum HandlerType { NONE, ADDING, ADD_FAV, REMOVE_FAV };

    protected HandlerType handlerType = HandlerType.NONE;

    protected OnlineTaskHandler ohandler;
    protected ProgressDialog lastDialog;
    protected TrackedMeal trackedMeal;
    protected int originalTimeOfDay;
    protected float originalServingSize;
    protected Omniture.PathTakenToTrack pathTakenToTrack;


}
