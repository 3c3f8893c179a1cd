/*
 * Adds the items tracked on the day to the day's points, as Simple XML reads them, skipping
 * unknown elements. Each item kind is an inline list inside a wrapper element. A kind the reply
 * lacks stays null, so callers check every list before looping. getFormattedDate reparses the date
 * part and falls back to the raw text.
 */
package com.belvarex.mobile.net.model;

import android.content.Context;

import com.belvarex.mobile.Constants;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The GetTrackerDay reply: the day's points, the food system in force, and the foods, meals,
 * recipes, activities and healthy checks tracked on it.
 */
@Root(name = "TrackerDay", strict = false)
public class TrackerDay extends LightTrackerDay {

    private static final long serialVersionUID = 1L;

    /**
     * 8 for tracking, 16 for simply filling.
     */
    @Element(required = false)
    public int FoodSystem;

    /**
     * Starts empty, so a reply without FoodItems still gives a wrapper, though its lists stay
     * null.
     */
    @Element(required = false)
    public FoodItems FoodItems = new FoodItems();

    @Element(required = false)
    public ActivityItems ActivityItems = new ActivityItems();

    /**
     * No default: null when the reply has no HealthyItems.
     */
    @Element(required = false)
    public HealthyItems HealthyItems;

    /**
     * The day in the long date format of the device's locale.
     */
    public String getFormattedDate(Context context) {
        try {
            // getShortDate drops the time part first, so the format sees only the date, e.g.
            // "2014-03-05" of "2014-03-05T00:00:00".
            return LocaleUtil.getLongDateFormat(context).format(Constants.SIMPLE_DATE_FORMAT.parse(getShortDate()));
        } catch (ParseException e) {
            // An unreadable date is shown as the server sent it, time part included.
            return ApplicableDate;
        }
    }

    @Root(strict = false)
    public static class FoodItems implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Inline: each FoodItemEntry element sits directly in FoodItems, beside the meal and
         * recipe entries, with no list element of its own.
         */
        @ElementList(inline = true, entry = "FoodItemEntry", required = false)
        public List<FoodItemEntry> FoodItemEntry;

        @ElementList(inline = true, entry = "MealEntry", required = false)
        public List<MealEntry> MealEntry;

        @ElementList(inline = true, entry = "RecipeEntry", required = false)
        public List<RecipeEntry> RecipeEntry;
    }

    @Root(strict = false)
    public static class ActivityItems implements Serializable {

        private static final long serialVersionUID = 1L;

        @ElementList(inline = true, entry = "ActivityEntry", required = false)
        public List<ActivityEntry> ActivityEntry;
    }

    @Root(strict = false)
    public static class HealthyItems implements Serializable {

        private static final long serialVersionUID = 1L;

        @ElementList(inline = true, entry = "HealthCheckEntry", required = false)
        public List<HealthCheckEntry> HealthCheckEntry;
    }
}
