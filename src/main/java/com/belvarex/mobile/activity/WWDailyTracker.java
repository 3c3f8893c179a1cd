/*
 * Shows one day's tracked foods, activities and saved draft photo meals, together with the day's
 * and week's point totals, and lets the member move between days, open items for editing and
 * delete them. A reload runs loadDate, then loadItems, then loadDisplay, then posts a
 * ListViewRefresh. loadItems reads synced rows from the database and merges pending unsynced
 * entries, feeding their point deltas into a fresh PointsCalculator. loadDisplay passes the cached
 * server week and day totals to that calculator and writes the results into the header.
 * ItemsAdapter then rebuilds the grouped list from the shared lists and section counters. Date
 * changes go through setDate, which fetches the day in a ProgressBackgroundTask while the static
 * isRefreshing flag blocks row clicks and makes onResume wait.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.ui.StartActivityClickListener;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.markupartist.android.widget.PullToRefreshListView;
import com.belvarex.mobile.Constants;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.coachmarks.CardCoachmark;
import com.belvarex.mobile.coachmarks.CoachmarkView;
import com.belvarex.mobile.coachmarks.PathGenerator;
import com.belvarex.mobile.coachmarks.WWCoachmarkView;
import com.belvarex.mobile.coachmarks.target.Target;
import com.belvarex.mobile.coachmarks.target.ViewTarget;
import com.belvarex.mobile.db.model.Activity;
import com.belvarex.mobile.db.model.TrackedActivity;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.dialog.NppDialog;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.manager.ImageManager;
import com.belvarex.mobile.manager.PreferencesManager;
import com.belvarex.mobile.model.FoodReminder;
import com.belvarex.mobile.model.MealPhoto;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.model.WWPhotoMeal;
import com.belvarex.mobile.net.PushOptInTask;
import com.belvarex.mobile.net.TaskHandlerCallbackInterface;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.MealItemEntry;
import com.belvarex.mobile.net.model.LightTrackerDay;
import com.belvarex.mobile.net.model.TrackerWeekHeader;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.receiver.WWBroadcastReceiver;
import com.belvarex.mobile.service.DataUpdateService;
import com.belvarex.mobile.service.UnsyncedItemsService;
import com.belvarex.mobile.service.command.FavoritesUpdateCommand;
import com.belvarex.mobile.service.command.TrackerDataUpdateCommand;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The callback interface is answered by reloading the screen in onSuccess and by closing the
 * progress dialog and showing a generic error in onError.
 */
public class WWDailyTracker extends WWActivity implements TaskHandlerCallbackInterface
{
    /**
     * Static, so it is shared by every instance of this screen. setDate sets it before a fetch
     * starts and clears it on the UI thread when the fetch ends. Row click and long-click handlers
     * do nothing while it is true, and onResume waits for it to clear before it reloads.
     */
    private static AtomicBoolean isRefreshing = new AtomicBoolean(false);
    /**
     * Static and non-null only while a setDate fetch is in flight; done() sets it back to null.
     * onPause uses it to dismiss the fetch's dialog, and onResume treats a non-null value as a
     * fetch still running.
     */
    private static ProgressBackgroundTask setDateTask;

    /**
     * Orders food items by time-of-day code and then by name, ignoring case. Because codes 3 and 4
     * are swapped before comparing, the order is 1, 2, 4, 3. This matches the adapter's sections:
     * morning (1), midday (2), evening (4), anytime (3). ItemsAdapter indexes foodItems section by
     * section, so it relies on this order to keep each section's items contiguous.
     */
    private static Comparator<DailyItem> foodItemComparator = new Comparator<DailyItem>()
    {
        @Override
        public int compare(DailyItem lhs, DailyItem rhs)
        {
            int compare = -1;
            int ltod = lhs.timeOfDay;
            int rtod = rhs.timeOfDay;

            // Swap 3 and 4 so that evening items sort before anytime items
            if (ltod == 3) {ltod = 4;} else if (ltod == 4) { ltod = 3;}
            if (rtod == 3) {rtod = 4;} else if (rtod == 4) { rtod = 3;}

            // Worked example: a left item with code 4 and a right item with code 3 become 3 and 4
            // after the swap, so the result is -1 and the evening item sorts first. When the codes
            // match and the left name is null, compare stays at its initial -1.
            if (ltod != rtod) {
                compare = ltod >= rtod ? 1 : -1;
            }
            else if (lhs.name != null) {
                try {
                    // A null right-hand name makes compareToIgnoreCase throw NullPointerException,
                    // and the catch rethrows it, so the exception reaches Collections.sort
                    // unchanged.
                    compare = lhs.name.compareToIgnoreCase(rhs.name);
                } catch (NullPointerException ex) {
                    throw ex;
                }
            }

            return compare;
        }
    };

    /**
     * Created when the activity is constructed, so Runnables posted to it, such as
     * ListViewRefresh, run on the main thread that owns the list views.
     */
    protected Handler handler = new Handler();

    private View coachButton;
    private View chatButton;
    private View customActionBarView;
    private PullToRefreshListView mListView;
    /**
     * The adapter reads foodItems, activityItems, mDraftMeals, the section counters and editMode
     * directly, so those fields must be updated before a ListViewRefresh is posted.
     */
    ItemsAdapter mAdapter;

    /**
     * The displayed day formatted with Constants.SIMPLE_DATE_FORMAT. It is the key for
     * LightDays.getDay, the date sent in setDate's request, and the string isCurrentDayToday
     * compares against today. It stays empty until loadDate or a navigation method sets it.
     */
    private String DisplayDateText = "";
    /**
     * Null until fillDisplayDate or loadDate sets it. PreviousDate and NextDate change this Date
     * object in place with the Date day setters instead of replacing it.
     */
    protected Date DisplayDate = null;
    /**
     * Synced and unsynced food rows for the displayed day, kept sorted by foodItemComparator. Row
     * listeners look up their item by position in this list, so it must stay in the same order as
     * the rows the adapter built.
     */
    private final List<DailyItem> foodItems = new ArrayList<DailyItem>();
    private final List<ActivityItem> activityItems = new ArrayList<ActivityItem>();
    private List<WWPhotoMeal> mDraftMeals = new ArrayList<WWPhotoMeal>();
    /**
     * Per-section food counts, recomputed at the end of loadItems. Code 1 goes to morns, 2 to
     * noons, 4 to nights and 3 to anyts. ItemsAdapter uses them to lay out headers and to turn
     * list positions into foodItems indexes.
     */
    int morns = 0;
    int noons = 0;
    int nights = 0;
    int anyts = 0;
    /**
     * When true, rows get a drag thumb and no click or long-click handlers, and empty time-of-day
     * sections still show their headers. It is restored from saved state and reset by onNewIntent
     * and by updateView when the day has no items.
     */
    private boolean editMode = false;
    ProgressDialog lastDialog;
    int dragFood = -1;
    AlertDialog.Builder builder;
    /**
     * Replaced with a new instance at the start of every loadItems, so unsynced adjustments from
     * an earlier load never carry over into the next totals.
     */
    private PointsCalculator pointsCalculator = new PointsCalculator();
    private ProgressBackgroundTask onResumeTask;
    TaskHandler taskhandler;
    private UnsyncedUploadBroadcastReceiver unsyncedUploadReceiver;

    /**
     * List positions of the section headers, written by getView each time it builds a header row.
     */
    int editMorn;
    int editNoon;
    int editNights;
    int editAnyts;
    int editActs;

    /**
     * Maps the week header's PointsSwapping integer to the rule digest uses to move points between
     * the daily, weekly and activity pools. Values other than 0 to 4 map to UNKNOWN.
     */
    private static enum PointSwap
    {
        NONE(4),
        DAILY(3),
        WEEKLY_ACTIVITY(2),
        WEEKLY_WEEKLY(1),
        UNKNOWN(0);

        private int value;
        private PointSwap(int value)
        {
            this.value = value;
        }

        /**
         * Linear scan over the constants. For example, 3 returns DAILY and 4 returns NONE, while 7
         * matches nothing and returns UNKNOWN, which takes the default branches in digest.
         */
        public static PointSwap forValue(int value)
        {
            for (PointSwap swapState : values()) {
                if (swapState.value == value) {
                    return swapState;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Combines the server's totals for the displayed day and week with local deltas from entries
     * not yet synced. loadItems calls the consume, restore, add and remove methods while it merges
     * pending entries. Then loadDisplay calls setPoints, which stores the server values and runs
     * digest to fold the deltas in. loadDisplay reads the resulting fields directly.
     */
    private class PointsCalculator
    {
        private PointSwap pointSwap;
        private int pointsTarget;
        private int programPointsAllowance;
        private int weeklyUsed;
        private int dailyUsed;
        private int weeklyRemaining;
        private int dailyRemaining;
        private int activityEarned;
        private int activityRemaining;
        private int activityBalance;
        private int activityAppliedPoints;
        private int weeklyBalance;

        /**
         * Net deltas from pending entries; both start at zero in each new calculator. A positive
         * foodAdjustPoints means more points eaten, and a negative one means pending deletions
         * returned points. A positive activityAdjustPoints means more activity points earned.
         */
        private int activityAdjustPoints;
        private int foodAdjustPoints;

        public PointsCalculator()
        {
        }

        /**
         * Overwrites every server-derived field and then digests the accumulated deltas. digest
         * changes fields such as dailyUsed and activityEarned in place, so calling digest again
         * without first calling setPoints would apply the deltas a second time.
         */
        public void setPoints(PointSwap pointSwap, int dailyUsed, int dailyRemaining, int weeklyRemaining,
                              int activityEarned, int activityBalance, int activityAppliedPoints, int pointsTarget,
                              int weeklyBalance, int programPointsAllowance)
        {
            this.dailyUsed = dailyUsed;
            this.dailyRemaining = dailyRemaining;
            this.weeklyRemaining = weeklyRemaining;
            this.pointsTarget = pointsTarget;
            this.programPointsAllowance = programPointsAllowance;
            this.weeklyBalance = weeklyBalance;
            this.pointsTarget = pointsTarget;
            this.activityEarned = activityEarned;
            this.activityBalance = activityBalance;
            this.activityAppliedPoints = activityAppliedPoints;
            this.pointSwap = pointSwap;

            // A negative daily balance from the server is clamped to zero before digest runs. As a
            // result, only deficits created by local food deltas are pulled from the swap pools.
            if (this.dailyRemaining < 0) this.dailyRemaining = 0;
            digest();
        }

        /**
         * Records points eaten by a pending unsynced food, meal or recipe.
         */
        public void consumeFoodPoints(int points)
        {
            foodAdjustPoints += points;
        }

        /**
         * Gives back the points of a tracked food that a pending delete record removes. This can
         * push foodAdjustPoints below zero.
         */
        public void restoreFoodPoints(int points)
        {
            foodAdjustPoints -= points;
        }

        /**
         * Reverses the points of a tracked activity that a pending delete record removes.
         */
        public void removeActivityPoints(int points)
        {
            activityAdjustPoints -= points;
        }

        /**
         * Records points earned by a pending unsynced activity.
         */
        public void addActivityPoints(int points)
        {
            activityAdjustPoints += points;
        }

        /**
         * Applies the pending deltas to the server totals in five steps. First, gained activity
         * points refill the weekly pool in the daily and activity-swap modes. Second,
         * activityRemaining and activityEarned are set. Third, the food delta is distributed:
         * returned points go back through the pools the mode allows, and eaten points come out of
         * the daily pool. Fourth, a daily deficit is covered from the swap pools. Fifth, in food
         * system 16 the weekly used figure is rebuilt from the cached week.
         */
        public void digest()
        {
            // weeklyUsed is only assigned when this is true. Otherwise it keeps its default of
            // zero, because each load creates a new calculator.
            boolean isSimplyFillingMode = (WWApplication.getMemberUser() != null &&
                                            WWApplication.getMemberUser().getFoodSystem() == 16);

            // A local copy, so that only the part of the activity delta that was not swapped into
            // the weekly pool is added to activityRemaining. activityEarned still receives the
            // full delta further down.
            int activityAdjust = activityAdjustPoints;
            if (activityAdjustPoints > 0) {
                switch (pointSwap) {
                    case DAILY:
                    case WEEKLY_ACTIVITY: {
                        // Room left in the weekly pool. Example: balance 20 and remaining 15 give
                        // a delta of 5. A 3-point gain fits completely, so remaining becomes 18
                        // and nothing is left over. An 8-point gain fills remaining to 20 and
                        // leaves 3 for activityRemaining. A gain exactly equal to the delta takes
                        // the else branch and gives the same end state.
                        int delta = weeklyBalance - weeklyRemaining;
                        if (delta > 0) {
                            if (delta > activityAdjustPoints) {
                                // Can swap everything
                                weeklyRemaining += activityAdjustPoints;
                                activityAdjust = 0;
                            } else {
                                // Swap what we can
                                weeklyRemaining = weeklyBalance;
                                activityAdjust -= delta;
                            }
                        }
                    } break;

                    default: break;
                }
            }

            // In DAILY mode the activity pool is the day's earned points minus those already
            // applied, for example 10 earned and 4 applied leave 6. Other modes start from the
            // week's activity balance. Either way, the activity points that were not swapped are
            // then added.
            activityRemaining = (pointSwap == PointSwap.DAILY ? activityEarned - activityAppliedPoints : activityBalance) + activityAdjust;
            activityEarned += activityAdjustPoints;
            // dailyUsed shows pending consumption at once. It can fall below the server value when
            // pending deletions outweigh pending additions.
            dailyUsed += foodAdjustPoints;

            // A negative food delta means pending deletions returned points, which must go back to
            // the pools they were most likely taken from.
            if (foodAdjustPoints < 0) {
                // Got more points
                int pointsToDistribute = -foodAdjustPoints;

                // Reverse any weekly remaining overage
                if (weeklyRemaining < 0) {
                    // Returned points first cancel a negative weekly balance. Example: weekly -4
                    // with 6 returned becomes 2, so 2 stay to distribute and weekly is set to 0.
                    // With only 3 returned, weekly ends at -1 and nothing is left to distribute.
                    weeklyRemaining += pointsToDistribute;
                    if (weeklyRemaining > 0) {
                        pointsToDistribute = weeklyRemaining;
                        weeklyRemaining = 0;
                    } else {
                        pointsToDistribute = 0;
                    }
                }

                // In DAILY and WEEKLY_ACTIVITY, returned points refill the weekly pool up to
                // programPointsAllowance. Any excess goes to activityRemaining up to
                // activityEarned, and what is still left goes to the daily pool up to
                // pointsTarget. Example: allowance 49, weekly 47 and 5 returned put 2 into weekly
                // and 3 into activity. If activity was 9 of 10 earned, it reaches 10 and 2 go to
                // daily.
                switch (pointSwap) {
                    case DAILY: case WEEKLY_ACTIVITY: {
                        weeklyRemaining += pointsToDistribute;
                        if (weeklyRemaining > programPointsAllowance) {
                            // Return points to activity, may result in daily swap
                            activityRemaining += (weeklyRemaining - programPointsAllowance);
                            weeklyRemaining = programPointsAllowance;

                            if (activityRemaining > activityEarned) {
                                // Returned all activity points.. remaining go to daily
                                dailyRemaining += activityRemaining - activityEarned;
                                activityRemaining = activityEarned;

                                if (dailyRemaining > pointsTarget) {
                                    dailyRemaining = pointsTarget;
                                }
                            }
                        }
                    } break;

                    // In WEEKLY_WEEKLY the order is reversed. Activity is refilled first, up to
                    // activityEarned. The excess refills weekly up to weeklyBalance, and the rest
                    // goes to the daily pool with no pointsTarget cap on this path.
                    case WEEKLY_WEEKLY: {
                        activityRemaining += pointsToDistribute;
                        if (activityRemaining > activityEarned) {
                            pointsToDistribute = activityRemaining - activityEarned;
                            activityRemaining = activityEarned;

                            weeklyRemaining += pointsToDistribute;
                            if (weeklyRemaining > weeklyBalance) {
                                dailyRemaining += weeklyRemaining - weeklyBalance;
                                weeklyRemaining = weeklyBalance;
                            }
                        }

                    } break;

                    // For NONE and UNKNOWN no pool is refilled here, so the returned points only
                    // lower dailyUsed.
                    default: break;
                }

            } else {
                // Eaten points come out of the daily pool. Example: 5 remaining and 8 eaten give
                // -3, which the deficit step below moves into the swap pools.
                dailyRemaining -= foodAdjustPoints;
            }

            // Check for negative numbers
            if (dailyRemaining < 0)
            {
                // Try to recover from swap pools first
                int remaining = -dailyRemaining;
                dailyRemaining = 0;

                switch (pointSwap) {
                    case DAILY:
                    case WEEKLY_ACTIVITY: {
                        activityRemaining -= remaining;
                        if (activityRemaining < 0) {
                            remaining = -activityRemaining;
                            activityRemaining = 0;

                            weeklyRemaining -= remaining;
                        }
                    } break;

                    case WEEKLY_WEEKLY: {
                        weeklyRemaining -= remaining;
                        if(weeklyRemaining < 0) {
                            remaining = -weeklyRemaining;
                            weeklyRemaining = 0;

                            activityRemaining -= remaining;
                            if (activityRemaining < 0) {
                                weeklyRemaining += activityRemaining; // Now will be negative
                                activityRemaining = 0;
                            }
                        }
                    } break;

                    case NONE:
                    default: {
                        weeklyRemaining -= remaining;
                    } break;
                }
            }

            if (isSimplyFillingMode) {
                // Reads the cached tracker week without a null check. loadDisplay only calls
                // setPoints after confirming that the week and its header exist.
                int weeklyUsedPoints = WWWebServices.getTodayTrackerWeek().WeekHeader.PointsAllowanceUsed.getValue();
                int weeklyUsedActivity = 0;
                if (pointSwap == PointSwap.DAILY) {
                    // In DAILY mode only the displayed day's applied activity points count, and
                    // they are looked up by DisplayDateText. If the cached week has no entry for
                    // that day, the activity part stays zero.
                    LightTrackerDay day = WWWebServices.getTodayTrackerWeek().LightDays.getDay(DisplayDateText);
                    if (day != null) {
                        weeklyUsedActivity = day.AppliedActivityPoints.getValue();
                    }
                } else {
                    weeklyUsedActivity = WWWebServices.getTodayTrackerWeek().WeekHeader.ActivityPointsSwapped.getValue();
                }

                // Example: 12 weekly points used, 3 activity points applied and 2 pending food
                // points give a weekly used figure of 17.
                weeklyUsed = weeklyUsedPoints + weeklyUsedActivity + foodAdjustPoints;
            }
        }
    }

    /**
     * Rebuilds foodItems, activityItems, the draft meal list and the section counters, and refills
     * a fresh PointsCalculator from pending entries. Synced rows are chosen by the cached tracker
     * day's short date, while unsynced entries and drafts are chosen by DisplayDate, so loadDate
     * should run first so both refer to the same day. It is synchronized on the activity so
     * overlapping reloads cannot interleave their changes to the shared lists.
     */
    private synchronized void loadItems()
    {
        String date = WWWebServices.getTodayTrackerDay().getShortDate();
        pointsCalculator = new PointsCalculator();

        foodItems.clear();

        // The query is given the date, the user name and an isSimplyFilling flag. The flag is 1
        // only when a member exists and uses the technique; a null member gives 0.
        Map<String, Object> paramMap =
                new MapBuilder<String, Object>()
                        .put(new Object[]{"date", date},
                                new Object[]{"username", WWApplication.getUserState().getUsername()},
                                new Object[]{"isSimplyFilling", ((WWApplication.getMemberUser() != null && WWApplication.getMemberUser().isUsingSimplyFillingTechnique()) ? 1 : 0)})
                        .toMap();

        Cursor c = WWApplication.getDatabase().queryFromAssets("dailyitems", paramMap);

        // If a row fails to load, the error is logged and the food rows read so far are kept. The
        // finally block closes the cursor on every path.
        try {
            while ((c != null) && (c.moveToNext())) {
                DailyItem item = new DailyItem(c);
                foodItems.add(item);
            }
        }
        catch (Throwable t){
            LogIt.e(this, "Error loading daily items", t);
        }
        finally {
            if(c != null)
                c.close();
        }

        activityItems.clear();
        List<TrackedActivity> trackedItems = WWApplication.getDatabase().getTrackedActivityDao().getFor(date);
        for (TrackedActivity activity : trackedItems) {
            activityItems.add(new ActivityItem(activity));
        }

        // Merges pending entries on top of the synced rows. An entry whose Dirty value is "3" is a
        // delete record: it removes the first matching item already in the list and reverses its
        // points. Any other entry is appended as a new row and its points are added to the
        // calculator.
        for (Pair<Long, ItemEntry> pair : WWUntracked.getUnsyncedItems(DisplayDate)) {
            ItemEntry entry = pair.second;
            boolean isDeleteRecord = "3".equals(entry.Dirty);

            boolean isSimplyFillingMode = (WWApplication.getMemberUser() != null &&
                        WWApplication.getMemberUser().getFoodSystem() == 16);

            if (entry instanceof ActivityItemEntry) {
                if (isDeleteRecord) {
                    for (ListIterator<ActivityItem> itemIter = activityItems.listIterator(); itemIter.hasNext();) {
                        ActivityItem item = itemIter.next();
                        // A pending activity delete matches a tracked activity by item id, or for
                        // express entries by exact name. Only the first match is removed.
                        if ((item.trackedActivity.getItemId() == entry.Id) || (Boolean.parseBoolean(entry.IsExpress) && (entry.Name != null) && entry.Name.equals(item.trackedActivity.getName()))) {
                            pointsCalculator.removeActivityPoints(item.trackedActivity.getPoints());
                            itemIter.remove();
                            break;
                        }
                    }
                } else {
                    activityItems.add(new ActivityItem(pair.first, (ActivityItemEntry) entry));
                    // Points are parsed with Integer.parseInt and no catch, so a non-numeric
                    // Points value throws out of loadItems.
                    pointsCalculator.addActivityPoints(Integer.parseInt(entry.Points));
                }
            } else {
                if (isDeleteRecord) {
                    for (ListIterator<DailyItem> itemIter = foodItems.listIterator(); itemIter.hasNext();) {
                        DailyItem item = itemIter.next();
                        // A food delete must match both item id and time of day. The same item
                        // tracked in two sections loses only the row in the deleted section.
                        if ((item.itemId == entry.Id) && (item.timeOfDay == entry.TimeDay)) {
                            // In food system 16, deleting a simply filling item gives no points
                            // back. This mirrors the add branch, which does not charge such items.
                            if(!isSimplyFillingMode || !item.isSimplyFilling) {
                                pointsCalculator.restoreFoodPoints(item.points);
                            }

                            itemIter.remove();
                            break;
                        }
                    }
                } else {
                    foodItems.add(new DailyItem(pair.first, entry));
                    // Points are charged unless the member is in food system 16 and the entry is a
                    // FoodItemEntry flagged as a power food. Meal and recipe entries are always
                    // charged.
                    if(!isSimplyFillingMode || !(entry instanceof FoodItemEntry) || !(((FoodItemEntry) entry).isPowerFood)) {
                        pointsCalculator.consumeFoodPoints(Integer.parseInt(entry.Points));
                    }
                }
            }
        }
        // Sorting after the merge places appended unsynced rows inside their time-of-day section,
        // which the adapter's contiguous indexing depends on.
        Collections.sort(foodItems, foodItemComparator);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DisplayDate);
        mDraftMeals = WWApplication.getPhotoMealManager().getPhotoMealListForDay(calendar, MealPhoto.MealPhotoType.DRAFT_PHOTO);

        // Items with a time-of-day code other than 1 to 4 remain in foodItems but are not counted
        // in any section.
        morns = 0;
        noons = 0;
        nights = 0;
        anyts = 0;
        for (DailyItem foodItem : foodItems) {
            if (foodItem.timeOfDay == 1) morns++;
            if (foodItem.timeOfDay == 2) noons++;
            if (foodItem.timeOfDay == 4) nights++;
            if (foodItem.timeOfDay == 3) anyts++;
        }
    }

    /**
     * Inflates the shared header layout into a new container and sets its text in bold. It is used
     * for every section heading in the list.
     */
    protected RelativeLayout makeListHeader(String inHdr)
    {
        RelativeLayout wrkLayoutview = new RelativeLayout(this);
        getLayoutInflater().inflate(R.layout.header, wrkLayoutview, true);

        makeGenericTextView(wrkLayoutview, R.id.headerText, inHdr).setTypeface(null, Typeface.BOLD);

        return wrkLayoutview;
    }

    /**
     * Expects the id to exist in the inflated layout; if it is missing, findViewById returns null
     * and setText throws.
     */
    private TextView makeGenericTextView(RelativeLayout wrkLayoutview, int viewId, String str)
    {
        TextView txtView;

        txtView = (TextView)wrkLayoutview.findViewById(viewId);
        txtView.setText(str);

        return txtView;
    }

    /**
     * Builds one food row. The position argument is the item's index in foodItems and is stored in
     * the row tag together with the item. The listeners look the item up again by that index when
     * tapped, so the item opened or deleted is whatever sits at that index at click time.
     */
    protected RelativeLayout makeListFoodItem(final DailyItem dailyItem, final int position)
    {
        ImageView wrkImg;

        RelativeLayout wrkLayoutview = new RelativeLayout(this);
        getLayoutInflater().inflate(R.layout.dailyfoodlistlayout, wrkLayoutview, true);

        TextView txtView = makeGenericTextView(wrkLayoutview, R.id.descrtext, "" + dailyItem.name + (dailyItem.isObsolete ? " <" + getString(R.string.deleted) + ">" : ""));
        if (dailyItem.isObsolete)
            txtView.setTextColor(Color.GRAY);
        txtView.setTypeface(null, Typeface.BOLD);

        txtView = makeGenericTextView(wrkLayoutview, R.id.pointstext, "" + dailyItem.points);
        txtView.setTypeface(null, Typeface.BOLD);

        txtView = makeGenericTextView(wrkLayoutview, R.id.notetext, "");

        // The note line is chosen in this order. An express item shows the quick-add label. A
        // set-points item in a locale that supports set points shows the set-points label.
        // Otherwise it shows the serving count plus the serving size text, or the plural servings
        // word for member foods or when no size is stored; for example 1.5 servings of a stored
        // size.
        if (dailyItem.isExpress) {
            txtView.setText(R.string.quickaddedfooditem);
        } else if (LocaleUtil.hasSetPoints(this) && dailyItem.isSetPoints) {
            txtView.setText(R.string.using_setpoints);
        } else {
            String s = ((dailyItem.servingSize != null) && !dailyItem.isMemberFood) ? dailyItem.servingSize : getString(R.string.servingsplural);
            txtView.setText(FractionUtil.getDisplayString(dailyItem.servings) + " " + s);
        }

        LinearLayout flagslayout = (LinearLayout)wrkLayoutview.findViewById(R.id.flagslayout);
        // The flag icons are cleared and then added in a fixed order: favourite star, photo tag,
        // then the my-foods flag.
        flagslayout.removeAllViews();
        if (dailyItem.isFavorite) {
            wrkImg = new ImageView(this);
            wrkImg.setImageResource(R.drawable.ww_fav_star);
            flagslayout.addView(wrkImg);
        }
        // Exclude recipes
        if (dailyItem.hasImage && dailyItem.type != ModelType.RECIPE.value()) {
            ImageView photoImg = new ImageView(this);
            photoImg.setImageResource(R.drawable.photo_meal_tag);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 5, 0);
            flagslayout.addView(photoImg, lp);
        }
        if (dailyItem.isMemberFood) {
            wrkImg = new ImageView(this);
            wrkImg.setImageResource(R.drawable.ww_myfoods_flag);
            flagslayout.addView(wrkImg);
        }

        // Only the French and Flemish Belgian locales mark unsatisfying items, by giving the
        // points text a different background.
        if ((LocaleUtil.isFrenchBelgium(this) || LocaleUtil.isFlemishBelgium(this)) && (dailyItem.isUnsatisfaction)) {
            TextView pts = ((TextView)wrkLayoutview.findViewById(R.id.pointstext));
            pts.setBackgroundResource(R.drawable.power_unsatisfying);
        }

        // Simply Filling
        if (dailyItem.isSimplyFilling)
        {
            TextView pts = ((TextView)wrkLayoutview.findViewById(R.id.pointstext));
            ImageView ie = (ImageView)wrkLayoutview.findViewById(R.id.specialIcon);
            ImageView sf = (ImageView)wrkLayoutview.findViewById(R.id.sfuserimg);

            // For members using the technique, the points number is hidden and the icon shows in
            // the member image slot. Otherwise the US, Australian and Canadian locales show the
            // icon in the special icon slot and clear the other slot, while the remaining locales
            // show it in the member image slot next to the visible points.
            if (WWApplication.getMemberUser() != null &&
                    WWApplication.getMemberUser().isUsingSimplyFillingTechnique()) {
                pts.setVisibility(View.INVISIBLE);
                sf.setImageResource(R.drawable.ww_powerfood);
                sf.setVisibility(View.VISIBLE);
            } else {
                if (LocaleUtil.isUS(this) || LocaleUtil.isAustralia(this) || LocaleUtil.isCanada(this)) {
                    ie.setImageResource(R.drawable.ww_powerfood);
                    sf.setImageBitmap(null);
                } else {
                    ie.setImageBitmap(null);
                    sf.setImageResource(R.drawable.ww_powerfood);
                    sf.setVisibility(View.VISIBLE);
                }
            }
        }

        wrkLayoutview.setTag(Pair.create(position, dailyItem));

        // In edit mode the row only gets a drag thumb. Because no click listeners are attached,
        // rows cannot be opened or deleted until edit mode ends.
        if (editMode) {
            ImageView wrkImg1 = new ImageView(this);
            LinearLayout draglayout = (LinearLayout)wrkLayoutview.findViewById(R.id.draglayout);
            wrkImg1.setImageResource(R.drawable.drag_thumb);
            draglayout.addView(wrkImg1);
        } else {
            wrkLayoutview.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v)
                {
                    boolean result = false;
                    // Taps are ignored while a date fetch is running. Returning false then tells
                    // the list that the long press was not handled.
                    if(!isRefreshing.get()) {
                        DailyItem model = foodItems.get(position);
                        String str      = getString(R.string.areYouSureDeletePartial, model.name + " " + getString(R.string.from) + " " + getString(Globals.getTimeOfDayResourceIdFromInt(model.timeOfDay)));
                        UIUtil.deleteAlertDialogWithMessage(WWDailyTracker.this, str, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The bounds are checked again when the delete is confirmed,
                                // because the list can reload while the dialog is open.
                                if (position >= 0 && foodItems.size() > position) {
                                    final DailyItem model = foodItems.get(position);

                                    // The delete runs in the task's work step. done() then reloads
                                    // everything and re-binds the list so that the totals reflect
                                    // the removal.
                                    new ProgressBackgroundTask(WWDailyTracker.this) {
                                        @Override
                                        public void work() throws Exception {
                                            deleteItem(model);
                                        }

                                        @Override
                                        public void done() {
                                            updateView();
                                            handler.post(new ListViewRefresh());
                                        }

                                    };
                                } else {
                                    Log.e("WWDailyTracker", "item clicked but pos is null or < 0, or food items is smaller");
                                }
                            }
                        });
                        result = true;
                    }
                    return result;
                }
            });

            // An item marked obsolete only explains that it was removed from the database; it
            // cannot be opened for editing.
            if(dailyItem.isObsolete) {
                wrkLayoutview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog dlg = Globals.alertDialog(WWDailyTracker.this, getString(R.string.itemDeletedDBTitle), getString(R.string.itemDeletedDB));
                        dlg.show();
                    }
                });
            } else {
                wrkLayoutview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isRefreshing.get()) {
                            if (position >= 0 && foodItems.size() > position) {
                                DailyItem dailyItem = foodItems.get(position);

                                // Dispatches on the item type: 1 opens the food editor, 3 the
                                // recipe editor and 2 the meal editor, all with request code 1003,
                                // the same one used by the add button. Rows built from unsynced
                                // entries keep type 0, because that DailyItem constructor never
                                // sets the type.
                                switch (dailyItem.type) {
                                    case 1:
                                        // Existing Food
                                        WWAddTrackerFood.startWithTracked(WWDailyTracker.this, dailyItem.id, 1003);
                                        break;

                                    case 3:
                                        // Existing Recipe
                                        WWAddTrackerRecipe.startWithTracked(WWDailyTracker.this, dailyItem.id, 1003);
                                        break;

                                    case 2:
                                        // Existing Meal
                                        WWAddTrackerMeal.startWithTracked(WWDailyTracker.this, dailyItem.id, 1003);
                                        break;

                                    case 0:
                                        // Unsynced item
                                        if (dailyItem.itemEntry.IsRecipe) {
                                            // Unsynced Recipe
                                            WWAddTrackerRecipe.startWithUnsynced(WWDailyTracker.this, dailyItem.itemEntryId, 1003);
                                        } else if (dailyItem.itemEntry instanceof MealItemEntry) {
                                            // Unsynced Meal
                                            if (dailyItem.id > 0) {
                                                // An unsynced meal can only be edited if it has a
                                                // positive id. Otherwise the no-internet alert is
                                                // shown.
                                                WWAddTrackerMeal.startWithUnsynced(WWDailyTracker.this, dailyItem.itemEntryId, 1003);
                                            } else {
                                                alert(R.string.noInternet);
                                            }
                                        } else {
                                            // An unsynced food with no positive id was
                                            // quick-added. It reopens in the quick-add screen with
                                            // its parsed points, which fall back to 0 when the
                                            // text is not a number.
                                            if (dailyItem.itemEntry.Id > 0) {
                                                WWAddTrackerFood.startWithUnsynced(WWDailyTracker.this, dailyItem.itemEntryId, 1003);
                                            } else {
                                                int points = 0;
                                                try {
                                                    points = Integer.parseInt(dailyItem.itemEntry.Points);
                                                } catch (NumberFormatException e) {
                                                    Log.e(WWDailyTracker.class.getSimpleName(), "Could not parse points: " + dailyItem.itemEntry.Points);
                                                }
                                                WWAddTrackerQuickAdd.startWithUnsyncedFood(WWDailyTracker.this, dailyItem.itemEntry.Name, points, dailyItem.itemEntryId);
                                            }
                                        }
                                        break;

                                    default:
                                        break;

                                }
                            } else {
                                Log.e("WWDailyTracker", "item clicked by index is invalid or foodItems is null or size 0, ignoring");
                            }
                        }
                    }
                });
            }
        }

        // A zero width collapses the already hidden points column, so simply filling rows do not
        // reserve space for a number.
        if(WWApplication.getMemberUser() != null &&
           WWApplication.getMemberUser().isUsingSimplyFillingTechnique() && dailyItem.isSimplyFilling) {
            TextView pts = ((TextView)wrkLayoutview.findViewById(R.id.pointstext));
            pts.setWidth(0);
        }

        return wrkLayoutview;
    }

    /**
     * Called from background task work steps. A pending unsynced item is simply removed from the
     * untracked store, together with any unsynced photo meal of the same name on the displayed
     * day. A synced item is deleted by sending a copy of its entry with Dirty set to "3". It goes
     * straight to the web service when online and is queued offline otherwise.
     */
    private void deleteItem(DailyItem model) {
        if (model.isUnsynced) {
            // Not tracked yet, delete from untracked
            MealPhoto photo = WWApplication.getMealPhotoQueue().getByName(model.name);
            if(photo != null) {
                // Also remove the unsynced photo meal for this day
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DisplayDate);
                WWApplication.getPhotoMealManager()
                        .removeMealForDay(calendar, model.name, MealPhoto.MealPhotoType.UNSYNCED_PHOTO);
            }
            WWUntracked.remove(model.itemEntryId);
        } else {
            // Normal delete for a previously tracked item
            switch (ModelType.getEnum(model.type)) {
                case FOOD: {
                        // The portion id comes from the tracked food record. If no record is
                        // found, ServingSize is left unset in the delete entry.
                        TrackedFood trackedFood = WWApplication.getDatabase().getTrackedFoodDao().get(model.id);
                        FoodItemEntry params = new FoodItemEntry();
                        params.Date = model.recordDate;
                        params.Id = model.itemId;
                        if (trackedFood != null) {
                            params.ServingSize = "" + trackedFood.getPortionId();
                        }
                        params.Name = model.name;
                        params.TimeDay = model.timeOfDay;
                        params.Points = "" + model.points;
                        params.Dirty = "3";
                        params.Referrer = "PMTrackerController";
                        if (EnvUtil.hasConnectivity(WWDailyTracker.this)) {
                            WWApplication.getInstanceWS().SetTrackerFoodEntry(params);
                        } else {
                            WWUntracked.addOffline(WWDailyTracker.this, WWUntracked.UntrackedType.FOOD, 19, params);
                        }
                    }
                    break;

                case MEAL: {
                    MealItemEntry mparams = new MealItemEntry();
                    mparams.Date = model.recordDate;
                    mparams.Id = model.itemId;
                    // The serving count is formatted with US symbols and at most one decimal, so
                    // the separator is always a period, whatever the device locale. For example,
                    // 2.0 becomes "2" and 0.5 becomes "0.5".
                    mparams.ServingCount = new DecimalFormat("####.#", new DecimalFormatSymbols(Locale.US)).format(model.servings);
                    mparams.Name = model.name;
                    mparams.TimeDay = model.timeOfDay;
                    mparams.Points = "" + model.points;
                    mparams.Dirty = "3";
                    mparams.Referrer = "PMTrackerController";
                    if (EnvUtil.hasConnectivity(WWDailyTracker.this)) {
                        WWApplication.getInstanceWS().SetTrackerMealEntry(mparams);
                    } else {
                        WWUntracked.addOffline(WWDailyTracker.this, WWUntracked.UntrackedType.MEAL, 20, mparams);
                    }
                    }
                    break;
                case RECIPE: {
                    ItemEntry rparams = new ItemEntry();
                    rparams.Date = model.recordDate;
                    rparams.Id = model.itemId;
                    // Recipes send the float's plain Java text instead, so 2.0 is sent as "2.0".
                    rparams.ServingCount = "" + model.servings;
                    rparams.Name = model.name;
                    rparams.TimeDay = model.timeOfDay;
                    rparams.Points = "" + model.points;
                    rparams.Dirty = "3";
                    rparams.Referrer = "PMTrackerController";
                    if (EnvUtil.hasConnectivity(WWDailyTracker.this)) {
                        WWApplication.getInstanceWS().SetTrackerRecipeEntry(rparams);
                    } else {
                        WWUntracked.addOffline(WWDailyTracker.this, WWUntracked.UntrackedType.RECIPE, 21, rparams);
                    }
                }
                    break;
                default:
                    break;
            }

            // After an online delete, the cached tracker day and light week are fetched again.
            // This lets the updateView in the caller's done() show server totals that already
            // include the deletion.
            if (EnvUtil.hasConnectivity(WWDailyTracker.this)) {
                DateEntry paramsd = new DateEntry();
                paramsd.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
                paramsd.Referrer = "PMTrackerController";

                WWApplication.getInstanceWS(); WWWebServices.GetTrackerDay(paramsd);
                WWApplication.getInstanceWS(); WWWebServices.GetLightTrackerWeek(paramsd);
            }
        }
    }

    /**
     * Builds one activity row. A synced item reads its TrackedActivity directly. An unsynced item
     * looks up its Activity by the entry id and builds a temporary TrackedActivity from the
     * entry's points and duration. That temporary record is only used to fill in this row.
     */
    protected RelativeLayout makeListActivityItem(final ActivityItem inActivity, final int position)
    {
        RelativeLayout wrkLayoutview = (RelativeLayout)getLayoutInflater().
                inflate(R.layout.dailyfoodlistlayout, null, false);

        final TrackedActivity activityRecord;
        final Activity activity;
        int points;
        long duration;
        if (inActivity.trackedActivity != null)
        {
            activityRecord = inActivity.trackedActivity;
            activity = inActivity.trackedActivity.getActivity();
        } else {
            activity = WWApplication.getDatabase().getActivityDao().getFor(inActivity.activityItemEntry.Id);
            activityRecord = new TrackedActivity();
            activityRecord.setPoints(Integer.parseInt(inActivity.activityItemEntry.Points));
            activityRecord.setDuration(activityRecord.setTime(inActivity.activityItemEntry.Duration));
        }

        points = activityRecord.getPoints();
        duration = activityRecord.getDuration();
        boolean isFavorite = (activity != null) && activity.isFavorite();

        // The name falls back from the Activity record, to the pending entry's name, to the
        // literal "Unknown" when neither exists.
        TextView txtView = makeGenericTextView(wrkLayoutview, R.id.descrtext, (activity != null) ? activity.getName() : (inActivity.activityItemEntry != null) ? inActivity.activityItemEntry.Name : "Unknown");
        txtView.setTypeface(null, Typeface.BOLD);

        txtView = makeGenericTextView(wrkLayoutview, R.id.pointstext, "" + points);
        txtView.setTypeface(null, Typeface.BOLD);

        String hldstr = "";
        // The stored duration is divided by 60 with integer division and labelled in minutes, so
        // 1800 shows as 30 and 90 shows as 1. A duration of zero or less leaves the note empty.
        if (duration > 0)
            hldstr = "" + (duration / 60) + " " + getString(R.string.lcaseminutes);

        LinearLayout flagslayout = (LinearLayout)wrkLayoutview.findViewById(R.id.flagslayout);
        flagslayout.removeAllViews();
        if (isFavorite) {
            ImageView wrkImg = new ImageView(this);
            wrkImg.setImageResource(R.drawable.ww_fav_star);
            flagslayout.addView(wrkImg);
        }

        txtView = makeGenericTextView(wrkLayoutview, R.id.notetext, hldstr);

        wrkLayoutview.setTag(Pair.create(position, inActivity));
        final WWDailyTracker tracker = this;
        // Long press checks run in this order. Non-editable tracked types and members with manual
        // activity tracking disabled only get an explanation. A pending entry is removed from the
        // untracked store directly in the confirm callback. A synced activity is deleted in a
        // background task by sending a Dirty "3" entry, queued offline when there is no
        // connection.
        wrkLayoutview.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v)
            {
                boolean result = false;
                final ActivityItem activity = activityItems.get(position);

                if (activity == null || (activity.activityItemEntry == null && activity.trackedActivity == null))
                    return false;

                String name = (activity.activityItemEntry != null)
                        ? activity.activityItemEntry.Name
                        : activity.trackedActivity.getActivity().getName();
                String str  = getString(R.string.areYouSureDeletePartial, name + " " + getString(R.string.from) + " " + getString(R.string.activities));

                if (activity.trackedActivity != null && activity.trackedActivity.isNotEditableType()) {
                    Globals.alertDialog(tracker, name, getString(R.string.manual_tracking_disabled_error)).show();
                    result = true;
                } else if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getIsManualActivityTrackingDisabled()) {
                    Globals.alertDialog(tracker, name, getString(R.string.edit_delete_connected_activity)).show();
                    result = true;
                } else if (activity.activityItemEntry != null) {
                    // Unsynced activity, remove it from the untracked items
                    UIUtil.deleteAlertDialogWithMessage(WWDailyTracker.this, str,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    if (position >= 0 && activityItems.size() > position) {
                                        ActivityItem model = activityItems.get(position);
                                        if (model.activityItemEntry != null) {
                                            WWUntracked.remove(model.itemEntryId);
                                            updateView();
                                        }
                                    }
                                }
                            });
                    result = true;
                } else {
                    UIUtil.deleteAlertDialogWithMessage(WWDailyTracker.this, str,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (position >= 0 && activityItems.size() > position) {
                                    new ProgressBackgroundTask(WWDailyTracker.this) {
                                        @Override
                                        public void work() throws Exception {
                                            ActivityItemEntry mparams = new ActivityItemEntry();
                                            TrackedActivity trackedActivity = activityItems.get(position).trackedActivity;
                                            mparams.Date = trackedActivity.getRecordDate();
                                            // A negative item id is sent as 0.
                                            mparams.Id = Math.max(trackedActivity.getItemId(), 0L);
                                            mparams.Duration = "" + trackedActivity.getDuration();
                                            mparams.Name = trackedActivity.getActivity().getName();
                                            mparams.IsExpress = Boolean.toString(trackedActivity.isExpress());
                                            mparams.Dirty = "3";
                                            mparams.Referrer = "PMTrackerController";
                                            if (EnvUtil.hasConnectivity(WWDailyTracker.this)) {
                                                WWApplication.getInstanceWS().SetTrackerActivityEntry(mparams);
                                            } else {
                                                WWUntracked.addOffline(WWDailyTracker.this, WWUntracked.UntrackedType.ACTIVITY, 22, mparams);
                                            }

                                            // When online, the day and week are fetched again
                                            // after the delete so that the reload in done() shows
                                            // updated activity totals.
                                            if (EnvUtil.hasConnectivity(WWDailyTracker.this)) {
                                                DateEntry paramsd = new DateEntry();
                                                paramsd.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
                                                paramsd.Referrer = "PMTrackerController";

                                                WWApplication.getInstanceWS();
                                                WWWebServices.GetTrackerDay(paramsd);
                                                WWApplication.getInstanceWS();
                                                WWWebServices.GetLightTrackerWeek(paramsd);
                                            }
                                        }

                                        @Override
                                        public void done() {
                                            updateView();
                                            handler.post(new ListViewRefresh());
                                        }
                                    };
                                } else {
                                    Log.e("WWDailyTracker", "item clicked but pos is null or < 0, or activity items is smaller");
                                }
                            }
                        });
                    result = true;
                }
                return result;
            }
        });

        // Applies the same guards as the long press. Express tracked activities and pending
        // entries with id 0 cannot be edited and only show a message. Other tracked activities
        // open the editor by record id, and other pending entries by their untracked entry id.
        wrkLayoutview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isRefreshing.get()) {
                    if (position >= 0 && activityItems.size() > position) {
                        ActivityItem item = activityItems.get(position);
                        String name = (item.activityItemEntry != null) ? item.activityItemEntry.Name : item.trackedActivity.getActivity().getName();
                        if (item.trackedActivity != null && item.trackedActivity.isNotEditableType()) {
                            Globals.alertDialog(tracker, name, getString(R.string.manual_tracking_disabled_error)).show();
                        } else if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getIsManualActivityTrackingDisabled()) {
                            Globals.alertDialog(tracker, name, getString(R.string.edit_delete_connected_activity)).show();
                        } else if (item.trackedActivity != null) {
                            TrackedActivity trackedActivity = item.trackedActivity;
                            if (trackedActivity.isExpress()) {
                                Globals.alertDialog(tracker, name, getString(R.string.quickAddActivityNoEditMessage)).show();
                            } else {
                                // Existing Activity
                                WWAddTrackerActivity.startWithTracked(WWDailyTracker.this, trackedActivity.getId());
                            }
                        } else if (item.activityItemEntry.Id == 0) {
                            alert(R.string.quickAddActivityNoEditMessage);
                        } else {
                            // Unsynced Activity
                            WWAddTrackerActivity.startWithUnsynced(WWDailyTracker.this, item.itemEntryId);
                        }
                    } else {
                        Log.e("WWDailyTracker", "item clicked by index is invalid or activityItems is null or size 0, ignoring");
                    }
                }
            }
        });

        return wrkLayoutview;
    }

    /**
     * Builds a row for a saved draft photo meal. Outside edit mode, a long press offers to delete
     * the draft for the displayed day and then reloads mDraftMeals, and a tap opens the photo meal
     * screen with the draft's image file and a draft flag.
     */
    protected RelativeLayout makeListDraftMealItem(final WWPhotoMeal inDraftMeal, final int position)
    {
        RelativeLayout wrkLayoutview = new RelativeLayout(this);
        getLayoutInflater().inflate(R.layout.draftphotolistlayout, wrkLayoutview, true);

        makeGenericTextView(wrkLayoutview, R.id.descrtext, inDraftMeal.getName()).setTypeface(null, Typeface.BOLD);

        if (!editMode) {
            wrkLayoutview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String str = getString(R.string.areYouSureDeletePartial, inDraftMeal.getName());
                    UIUtil.deleteAlertDialogWithMessage(WWDailyTracker.this, str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(DisplayDate);
                            WWApplication.getPhotoMealManager().removeMealForDay(calendar, inDraftMeal.getName(), MealPhoto.MealPhotoType.DRAFT_PHOTO);
                            mDraftMeals = WWApplication.getPhotoMealManager().getPhotoMealListForDay(calendar, MealPhoto.MealPhotoType.DRAFT_PHOTO);
                            handler.post(new ListViewRefresh());
                        }
                    });
                    // This refresh runs as soon as the dialog opens, before the user answers. Only
                    // the confirm path changes mDraftMeals.
                    handler.post(new ListViewRefresh());
                    return true;
                }
            });

            wrkLayoutview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DisplayDate);
                    // The draft's stored file name is resolved against the meal photo directory,
                    // so the photo manager must still hold a draft with this name for the
                    // displayed day.
                    File image = new File(ImageManager.getMealPhotoDir(WWDailyTracker.this), WWApplication.getPhotoMealManager()
                            .getPhoto(calendar, inDraftMeal.getName(), MealPhoto.MealPhotoType.DRAFT_PHOTO).getFileName());
                    Intent intent = new Intent(WWDailyTracker.this, WWAddTrackerPhotoMeal.class);
                    intent.putExtra("photo_meal", inDraftMeal);
                    intent.putExtra("photo_meal_is_draft", true);
                    intent.setData(Uri.fromFile(image));
                    startActivity(intent);
                }
            });
        }

        wrkLayoutview.setTag(Pair.create(position, inDraftMeal));

        return wrkLayoutview;
    }

    /**
     * Returns true when DisplayDate is strictly after the given time minus 60 days, comparing full
     * timestamps including the time of day. The left arrow passes the current time, so stepping
     * back is allowed while the displayed day is still inside that window; PreviousDate then moves
     * one day further back.
     */
    protected boolean withinSixtyDaysOf(Calendar cal)
    {
        fillDisplayDate();

        Calendar sixtyDays = (Calendar)cal.clone();
        sixtyDays.add(Calendar.DAY_OF_YEAR, -60);
        sixtyDays.getTimeInMillis();

        Calendar cal2 = (Calendar)cal.clone();
        cal2.setTime(DisplayDate);
        return (sixtyDays.before(cal2));
    }

    /**
     * Utility method to hide or show the date navigation in the action bar
     *
     * @param display true implies it is displayed
     */
    private void displayNavs(final boolean display) {
        setVisible(customActionBarView, R.id.leftArrow, display);
        setVisible(customActionBarView, R.id.rightArrow, display);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ImageView wrkImg;

        // Wires up the screen in this order: portrait lock, add, scanner and calculator buttons,
        // the custom date action bar with its arrows, the list and adapter, the totals layouts for
        // the food system, one-time prompts, restored edit mode, coachmarks, the delete-all long
        // presses, and finally any forwarded screen.
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.dailytracker);

        lastDialog = new WWProgressDialog(this);
        builder = new AlertDialog.Builder(this);

        // Visibility is set before the listener is attached, because the scanner listener is only
        // attached when the button is visible.
        findViewById(R.id.scannerbutton).setVisibility(LocaleUtil.isScannerEmbedded() ? View.VISIBLE : View.GONE);
        View wrkBtn = findViewById(R.id.trackerbutton);
        wrkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(v.getContext(), WWAddTrackerItem.class), 1003);
            }
        });

        wrkBtn = findViewById(R.id.scannerbutton);
        if (wrkBtn != null && wrkBtn.getVisibility() == View.VISIBLE) {
            wrkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ScannerActivity.class);
                    intent.putExtra("mode", ScannerActivity.Mode.FULL);
                    startActivity(intent);
                }
            });
        }

        wrkBtn = findViewById(R.id.calculatorbutton);
        if (wrkBtn != null && wrkBtn.getVisibility() == View.VISIBLE) {
            wrkBtn.setOnClickListener(new StartActivityClickListener(this, WWCalculator.class));
        }

        chatButton = findViewById(R.id.interapp_24_7_chat_button);
        coachButton = findViewById(R.id.coaching_button);

        customActionBarView = getLayoutInflater().inflate(R.layout.custom_date_actionbar, null);
        getSupportActionBar().setCustomView(customActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Going back needs a connection and a displayed date inside the sixty-day window. The
        // shared builder is reused, so each alert overwrites the previous title, message and
        // button.
        wrkImg = (ImageView)findViewById(R.id.leftArrow);
        wrkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnvUtil.hasConnectivity(WWDailyTracker.this)) {
                    if (withinSixtyDaysOf(Calendar.getInstance())) {
                        PreviousDate();
                    }
                    else {
                        builder.setTitle(getString(R.string.dateoutofrange));
                        builder.setMessage(getString(R.string.only60days));
                        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        builder.show();
                    }
                } else {
                    builder.setTitle("");
                    builder.setMessage(getString(R.string.noInternet));
                    builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    builder.show();
                }
            }
        });

        // Going forward only checks connectivity; no date limit is applied here.
        wrkImg = (ImageView)findViewById(R.id.rightArrow);
        wrkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnvUtil.hasConnectivity(WWDailyTracker.this)) {
                    NextDate();
                } else {
                    builder.setTitle("");
                    builder.setMessage(getString(R.string.noInternet));
                    builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    builder.show();
                }
            }
        });

        mListView = (PullToRefreshListView) findViewById(android.R.id.list);
        mListView.setOnRefreshListener(new RefreshListener());
        mListView.setOnCreateContextMenuListener(this);
        mAdapter = new ItemsAdapter(this, R.layout.dailyfoodlistlayout);
        mListView.setAdapter(mAdapter);

        LinearLayout wrkLin = (LinearLayout)findViewById(R.id.LinearLayout01);
        // Food system 16, or a null member, shows the weekly used total instead of the daily used
        // and daily remaining totals. loadDisplay sets the same visibility again on every reload.
        if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getFoodSystem() != 16) {
            ((RelativeLayout)wrkLin.findViewById(R.id.dailyusedlayout)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.dailyremaininglayout)).setVisibility(View.VISIBLE);
            ((RelativeLayout)wrkLin.findViewById(R.id.weeklyusedlayout)).setVisibility(View.GONE);
        } else {
            ((RelativeLayout)wrkLin.findViewById(R.id.dailyusedlayout)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(R.id.dailyremaininglayout)).setVisibility(View.GONE);
            ((RelativeLayout)wrkLin.findViewById(R.id.weeklyusedlayout)).setVisibility(View.VISIBLE);
        }

        taskhandler = new TaskHandler();

        PreferencesManager prefMgr = WWApplication.getPreferencesManager();
        // The reminder prompt appears once. The shown flag is saved as soon as the prompt is
        // displayed, whichever button is chosen.
        if (!prefMgr.hasReminderAlertShown(FoodReminder.class)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.reminder_set_up)
                    .setPositiveButton(R.string.set_up, new StartActivityClickListener(this, FoodReminderList.class))
                    .setNegativeButton(R.string.close, null)
                    .show();
            prefMgr.setReminderAlertShown(FoodReminder.class, true);
        }

        final WWMemberUser user = WWApplication.getMemberUser();
        // Accepting the push prompt enables push in a background task. If the member has not yet
        // opted in, an opt-in task follows, and its failure shows the server-unavailable dialog.
        if(user != null && user.isPushEligible() && !prefMgr.hasPushEnableAlertShown() &&
                EnvUtil.hasConnectivity(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.push_enable_dialog_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new BackgroundTask() {
                                @Override
                                public void work() throws Exception {
                                    WWApplication.enablePush(WWDailyTracker.this);
                                }

                                @Override
                                public void done() {
                                    if(!user.isPushOptedIn()) {
                                        new PushOptInTask(WWDailyTracker.this) {
                                            @Override
                                            public void onFailed(Throwable result) {
                                                Globals.serverUnavailableDialog(WWDailyTracker.this);
                                            }
                                        };
                                    }
                                }
                            };
                        }
                    }).setNegativeButton(R.string.push_enable_dialog_negative, null).show();
            prefMgr.setPushEnableAlertShown(true);
        }

        // Unlike the two prompts above, this dialog has no shown flag. It appears on every create
        // while the member has not accepted and a connection exists.
        if(LocaleUtil.useNppDialog(this) && WWApplication.getMemberUser() != null &&
                !WWApplication.getMemberUser().isNPPAccepted() && EnvUtil.hasConnectivity(this)) {
            new NppDialog(this).show();
        }

        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean("edit_mode", false);
            mListView.setInEditMode(editMode);
            displayNavs(!editMode);
        }

        // Orientation is only reported when the activity is recreated from saved state.
        if (savedInstanceState != null) {
            int orientationAtLoad = getResources().getConfiguration().orientation;

            WWApplication.getOmniture().trackDeviceOrientation(orientationAtLoad);
        }

        displayNavs(true);
        displayCoachmarks();

        // A long press on either used total opens the delete-all confirmation.
        findViewById(R.id.dailyused).setOnLongClickListener(new DeleteAllItemsAction());
        findViewById(R.id.weeklyused).setOnLongClickListener(new DeleteAllItemsAction());

        // As the landing screen, start the screen the splash screen was asked to forward to
        // (an opened push or reminder), unless that is this screen.
        Serializable forward = getIntent().getSerializableExtra("intent_forward");
        if (forward != null && forward != WWDailyTracker.class) {
            startActivity(new Intent(this, (Class<?>) forward));
        }
    }

    /**
     * Adds a card only for the chat and coach buttons that are visible. The builder is limited to
     * app versions matching the given pattern and to the coachmark id from resources, and builds
     * the view with whatever cards were added.
     */
    private void displayCoachmarks() {
        CoachmarkView.Builder builder = new CoachmarkView.Builder<>(this, WWCoachmarkView.class);

        if (chatButton != null && chatButton.getVisibility() == View.VISIBLE) {
            ViewTarget target = new ViewTarget(chatButton);
            target.setTargetStyle(Target.TargetStyle.RECT);
            CardCoachmark coachmark = new CardCoachmark(this, target, PathGenerator.SegmentPath.RIGHT);
            coachmark.setTitle(getString(R.string.coachmark_chat_title));
            coachmark.setContent(getString(R.string.coachmark_chat_content));
            coachmark.setPosition(getResources().getDimension(R.dimen.coachmark_chat_x), getResources().getDimension(R.dimen.coachmark_chat_y));
            coachmark.setMaxWidth(getResources().getDimension(R.dimen.coachmark_default_width));
            builder.addCoachmark(coachmark);
        }

        if (coachButton != null && coachButton.getVisibility() == View.VISIBLE) {
            ViewTarget target = new ViewTarget(coachButton);
            target.setTargetStyle(Target.TargetStyle.RECT);
            CardCoachmark coachmark = new CardCoachmark(this, target, PathGenerator.SegmentPath.RIGHT);
            coachmark.setTitle(getString(R.string.coachmark_coach_title));
            coachmark.setContent(getString(R.string.coachmark_coach_content));
            coachmark.setPosition(getResources().getDimension(R.dimen.coachmark_coach_x), getResources().getDimension(R.dimen.coachmark_coach_y));
            coachmark.setMaxWidth(getResources().getDimension(R.dimen.coachmark_default_width));
            builder.addCoachmark(coachmark);
        }

        WWCoachmarkView coachmarkview = (WWCoachmarkView)builder.setValidAppVersions(Arrays.asList("3.6.*"))
                .setCoachmarkId(getResources().getInteger(R.integer.coachmark_chat_coach_id)).build();
        coachmarkview.setTitle(getString(R.string.coachmark_title));
    }

    /**
     * A new intent always returns the screen to normal mode with the date arrows showing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        editMode = false;
        mListView.setInEditMode(false);
        displayNavs(true);
    }

    /**
     * The default action bar title is turned off in onCreate, so both title setters also copy the
     * text into the custom date action bar.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        setViewText(customActionBarView, android.R.id.title, getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setViewText(customActionBarView, android.R.id.title, title.toString());
    }

    /**
     * Only fills DisplayDate when it is null. It parses the cached tracker day's applicable date,
     * and a ParsePosition parse returns null instead of throwing on bad text. Both that case and a
     * missing day fall back to the current time. Any exception is logged and also falls back to
     * now.
     */
    public Date fillDisplayDate() {
        try {
            if (DisplayDate==null) {
                if (WWWebServices.getTodayTrackerDay() == null || StringUtil.isEmpty(WWWebServices.getTodayTrackerDay().ApplicableDate))
                {
                } else {
                    ParsePosition pos = new ParsePosition(0);
                    SimpleDateFormat formatter = Constants.SIMPLE_DATE_FORMAT;
                    DisplayDate = formatter.parse(WWWebServices.getTodayTrackerDay().ApplicableDate, pos);
                }
                if (DisplayDate == null) DisplayDate = Calendar.getInstance().getTime();
            }
        } catch (Exception ex) {
            LogIt.e(this, "fillDisplayDate exception", ex);
            DisplayDate = Calendar.getInstance().getTime();
        }
        return DisplayDate;
    }

    /**
     * Moves the displayed date back by one day. When updateTrackerDay returns true the view
     * reloads at once; otherwise setDate fetches the day and reloads when the fetch finishes.
     */
    public void PreviousDate() {
        fillDisplayDate();
        int gday = DisplayDate.getDate();
        if (gday == 1) {
            // Day 0 rolls back to the last day of the previous month
            DisplayDate.setDate(0);
        } else {
            DisplayDate.setDate(gday-1);
        }
        SimpleDateFormat df1 = Constants.SIMPLE_DATE_FORMAT;
        DisplayDateText = df1.format(DisplayDate);
        if (!WWWebServices.updateTrackerDay(DisplayDateText)) {
            setDate(DisplayDateText);
        } else {
            updateView();
        }
    }

    private void setDate(String displayDate) {
        setDate(displayDate, false);
    }

    /**
     * Sets isRefreshing before the task is built so that taps are blocked from the start. The work
     * step fetches the tracker day, and fetches the light week only when forced or when the cached
     * week has no entry for the displayed day. The request uses the DisplayDateText field, which
     * every caller passes as displayDate.
     */
    private void setDate(String displayDate, final boolean forceLoad) {
        isRefreshing.set(true);
        setDateTask = new ProgressBackgroundTask(WWDailyTracker.this) {
            @Override
            public void work() throws Exception {
                DateEntry params = new DateEntry();
                params.Date = DisplayDateText;
                params.Referrer = "PMTrackerController";

                if (!WWWebServices.GetTrackerDay(params)) {
                    fail("Failure to get tracker day");
                }

                if ((forceLoad || WWWebServices.getTodayTrackerWeek().LightDays.getDay(DisplayDateText) == null)
                        && !WWWebServices.GetLightTrackerWeek(params)) {
                    fail("Failure to get tracker week");
                }
            }

            // The finally block clears isRefreshing on the UI thread even if updateView throws. A
            // failed fetch only logs and keeps the current view.
            @Override
            public void done() {
                setDateTask = null;
                try {
                    if (failed()) {
                        LogIt.e(this, "Failure to setDate", getException());
                    } else {
                        updateView();
                    }
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isRefreshing.set(false);
                        }
                    });
                }
            }
        };
    }

    /**
     * Does nothing when today is already displayed. Otherwise it resets DisplayDate to now and
     * fetches it.
     */
    private void setDateToToday() {
        if (!isCurrentDayToday())
        {
            DisplayDate = Calendar.getInstance().getTime();
            DisplayDateText = Constants.SIMPLE_DATE_FORMAT.format(DisplayDate);
            setDate(DisplayDateText);
        }
    }

    public void RefreshDate() {
        RefreshDate(false);
    }

    /**
     * Pull-to-refresh passes forceLoad as true so that the light week is fetched again even when
     * it already covers the displayed day.
     */
    public void RefreshDate(boolean forceLoad)
    {
        fillDisplayDate();
        SimpleDateFormat df1 = Constants.SIMPLE_DATE_FORMAT;
        DisplayDateText = df1.format(DisplayDate);
        setDate(DisplayDateText, forceLoad);
    }

    /**
     * Advances the day of month with the Date setter, which rolls past the month's end. For
     * example, setting day 32 on January 31 gives February 1. Like PreviousDate, it then reloads
     * directly or fetches, depending on updateTrackerDay.
     */
    public void NextDate() {
        fillDisplayDate();
        int gday = DisplayDate.getDate();
        if (gday == 365) {
            DisplayDate.setYear(DisplayDate.getYear() + 1);
            DisplayDate.setDate(1);
        } else {
            DisplayDate.setDate(gday + 1);
        }
        SimpleDateFormat df1 = Constants.SIMPLE_DATE_FORMAT;
        DisplayDateText = df1.format(DisplayDate);
        if (!WWWebServices.updateTrackerDay(DisplayDateText))
            setDate(DisplayDateText);
        else
            updateView();
    }

    /**
     * Replaces DisplayDate with the cached tracker day's date, so after a fetch the screen shows
     * whichever day the cached data belongs to.
     */
    public void loadDate() {
        DisplayDate = getCurrentDate();
        DisplayDateText = "" + Constants.SIMPLE_DATE_FORMAT.format(DisplayDate);
    }

    /**
     * Parses with a ParsePosition, so text that cannot be parsed yields null instead of an
     * exception.
     */
    private Date getCurrentDate() {
        if (WWWebServices.getTodayTrackerDay() == null || StringUtil.isEmpty(WWWebServices.getTodayTrackerDay().ApplicableDate))
        {
            return Calendar.getInstance().getTime();
        } else {
            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat formatter = Constants.SIMPLE_DATE_FORMAT;
            return formatter.parse(WWWebServices.getTodayTrackerDay().ApplicableDate, pos);
        }
    }

    /**
     * Sets the title to the displayed date in the locale's long format, then fills the totals from
     * the cached week header. It returns without changing the totals when the week or its header
     * is missing. It must run after loadItems, which creates the calculator and collects the
     * pending deltas that setPoints digests.
     */
    public void loadDisplay() {
        ImageView imgView;

        SimpleDateFormat df1 = LocaleUtil.getLongDateFormat(this);
        setTitle(df1.format(DisplayDate));

        if (WWWebServices.getTodayTrackerWeek() == null) {
        } else {
            if (WWWebServices.getTodayTrackerWeek().WeekHeader == null) {
            } else {
                TrackerWeekHeader weekHeader  = WWWebServices.getTodayTrackerWeek().WeekHeader;
                boolean isSimplyFillingMode = (WWApplication.getMemberUser() != null &&
                        WWApplication.getMemberUser().getFoodSystem() == 16);
                if (weekHeader.IS_WPA_Adjusted) {
                    imgView = (ImageView)findViewById(R.id.wklyuseradjustedflag);
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    imgView = (ImageView)findViewById(R.id.wklyuseradjustedflag);
                    imgView.setVisibility(View.GONE);
                }

                if (weekHeader.IS_DPT_Adjusted) {
                    imgView = (ImageView)findViewById(R.id.dlyuseradjustedflag);
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    imgView = (ImageView)findViewById(R.id.dlyuseradjustedflag);
                    imgView.setVisibility(View.GONE);
                }

                TrackerWeekHeader header = WWWebServices.getTodayTrackerWeek().WeekHeader;
                // The displayed day's entry in the cached week is preferred. When the week has no
                // entry for it, the current tracker day is used instead.
                LightTrackerDay day = WWWebServices.getTodayTrackerWeek().LightDays.getDay(DisplayDateText);
                if (day == null) {
                    day = WWWebServices.getTodayTrackerDay();
                }

                int swapping = header.PointsSwapping;
                PointSwap pointSwap = PointSwap.forValue(swapping);

                // In DAILY mode, earned activity points come from the day; in every other mode
                // they come from the week header. For example, a swapping value of 3 reads the
                // day's earned points.
                int activityEarned = (pointSwap == PointSwap.DAILY)
                        ? day.ActivityPointsEarned.getValue()
                        : header.ActivityPointsEarned.getValue();
                int weeklyAllowance = header.ProgramPointsAllowance.getValue();
                int weeklyBalance = header.PointsBalance.getValue();

                // The header's PointsBalance is passed both as the starting weekly remaining value
                // and as the weekly balance, and ProgramPointsAllowance is passed as the cap for
                // returned points.
                pointsCalculator.setPoints(pointSwap,
                        day.PointsUsed.getValue(),
                        day.PointsRemaining.getValue(),
                        header.PointsBalance.getValue(),
                        activityEarned,
                        header.ActivityPointsBalance.getValue(),
                        day.AppliedActivityPoints.getValue(),
                        header.PointsTarget.getValue(),
                        weeklyBalance,
                        weeklyAllowance);

                TextView txtView = (TextView) findViewById(R.id.weeklyremaining);
                txtView.setText(String.valueOf(pointsCalculator.weeklyRemaining));

                txtView = (TextView) findViewById(R.id.weeklyused);
                txtView.setText(Integer.toString(pointsCalculator.weeklyUsed));

                txtView = (TextView) findViewById(R.id.dailyremaining);
                if (txtView != null)
                    txtView.setText(Integer.toString(pointsCalculator.dailyRemaining));

                txtView = (TextView) findViewById(R.id.dailyused);
                if (txtView != null)
                    txtView.setText(Integer.toString(pointsCalculator.dailyUsed));

                setHidden(R.id.dailyusedlayout,  isSimplyFillingMode);
                setHidden(R.id.dailyremaininglayout, isSimplyFillingMode);
                setHidden(R.id.weeklyusedlayout, !isSimplyFillingMode);

                txtView = (TextView)findViewById(R.id.activityearned);
                txtView.setText(String.valueOf(pointsCalculator.activityEarned));

                txtView = (TextView)findViewById(R.id.activityremaining);
                // Swapping value 4 maps to NONE, so no activity pool is shown and the label reads
                // "--".
                txtView.setText(swapping != 4 ? String.valueOf(pointsCalculator.activityRemaining) : "--");
            }
        }
    }

    /**
     * Cancels a resume task that is still waiting, dismisses the dialog of a running date fetch
     * (its result is still applied in done), and closes the progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(onResumeTask != null) {
            onResumeTask.cancel();
        }

        if(setDateTask != null) {
            setDateTask.dismissDialog();
        }

        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("edit_mode", editMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only proceeds for users whose type is not "Login" while the app is not finishing; otherwise
     * the screen finishes. If launched with a member value extra, it either sends the app back
     * through the splash screen, or shows that member's tracker date. It then reloads at once, or
     * waits in a background task until queued tracker updates and any date fetch have finished.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (!WWApplication.getAppState().isFinishing() && !"Login".equals(WWApplication.getUserState().getUserType())) {
            if (!isFinishing()) {
                Intent intent = getIntent();
                String MVal = intent.getStringExtra(getPackageName() + ".data.MVal");
                String TrackerDate;

                if (MVal != null) {
                    intent.removeExtra(getPackageName() + ".data.MVal");
                    // With no member or no cached tracker day yet, the member value is stored in
                    // preferences and the app restarts through its splash screen in a new task.
                    // This screen then finishes.
                    if (WWApplication.getMemberUser() == null || WWWebServices.getTodayTrackerDay() == null) {
                        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsed = prefs.edit();
                        prefsed.putString("WWDailyTrackerLauncherMember", MVal);
                        TrackerDate = intent.getStringExtra(getPackageName() + ".data.TrackerDate");
                        if (TrackerDate != null)
                            intent.putExtra(getPackageName() + ".data.TrackerDate", TrackerDate);
                        prefsed.commit();
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setComponent(new ComponentName("" + getPackageName(), getPackageName() + ".WWSplashScreen"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        intent.removeExtra(getPackageName() + ".data.MVal");
                        TrackerDate = intent.getStringExtra(getPackageName() + ".data.TrackerDate");
                        if (TrackerDate != null) {
                            ParsePosition pos = new ParsePosition(0);
                            SimpleDateFormat formatter = Constants.SIMPLE_DATE_FORMAT;
                            // A tracker date that cannot be parsed leaves DisplayDate null, and
                            // RefreshDate then falls back to the cached day or the current time.
                            DisplayDate = formatter.parse(TrackerDate, pos);
                        }
                        RefreshDate();
                        // The requested day is still loaded. When the member value differs from
                        // the signed-in member's number, the user only sees a notice.
                        if (WWApplication.getMemberUser() != null && !MVal.equals(WWApplication.getMemberUser().getMemberNumber())) {
                            builder.setTitle("");
                            builder.setMessage(getString(R.string.usernotsame));
                            builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            builder.show();
                        }
                    }
                }

                if (DataUpdateService.isCommandInQueue(TrackerDataUpdateCommand.class) ||
                        isRefreshing.get() || setDateTask != null)
                {
                    onResumeTask = new ProgressBackgroundTask(this)
                    {
                        @Override
                        public void work() throws Exception {
                            // Polls with Thread.yield in the task's work step until no tracker
                            // update command is queued and no date fetch is running, so the reload
                            // in done() uses finished data.
                            while (DataUpdateService.isCommandInQueue(TrackerDataUpdateCommand.class) ||
                                    isRefreshing.get() || setDateTask != null)
                            {
                                Thread.yield();
                            }
                        }

                        @Override
                        public void done() {
                            if (WWWebServices.getTodayTrackerDay() != null) {
                                loadDate();
                                loadItems();
                                loadDisplay();
                                handler.post(new ListViewRefresh());
                            }

                            refreshLastUpdateText();

                            WWDailyTracker.this.supportInvalidateOptionsMenu();
                        }
                    };
                }
                else
                {
                    if (WWWebServices.getTodayTrackerDay() != null) {
                        loadDate();
                        loadItems();
                        loadDisplay();
                        handler.post(new ListViewRefresh());
                    }

                    refreshLastUpdateText();

                    supportInvalidateOptionsMenu();
                }
            }
        } else {
            LogIt.d(this, "onResume: usertype causes finish, UserType=" + WWApplication.getUserState().getUserType());
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menudailytracker, menu);

        // Establish parameters for button
        View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.today));
        if(actionView != null){
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDateToToday();
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean hasSearchDrawer() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The today button is hidden and disabled while today is displayed, and its action view
        // shows the current day of the month.
        boolean enabled = !isCurrentDayToday();

        MenuItem item = menu.findItem(R.id.today);
        item.setEnabled(enabled);
        item.setVisible(enabled);

        View view = MenuItemCompat.getActionView(item);
        if (view != null) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            setViewText(view, R.id.date, String.valueOf(day));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Compares formatted date strings, so the time of day is ignored. An empty DisplayDateText
     * never equals today's text.
     */
    private boolean isCurrentDayToday() {
        Calendar c = Calendar.getInstance();
        return Constants.SIMPLE_DATE_FORMAT.format(c.getTime()).equals(DisplayDateText);
    }

    @Override
    public void onDestroy()
    {
        // The list is detached and the field set to null; ListViewRefresh checks for null, so
        // refreshes posted after this do nothing.
        mListView.setOnCreateContextMenuListener(null);
        mListView.removeAllViewsInLayout();
        mListView.invalidate();
        mListView.setAdapter(null);
        mListView = null;

        // Unregistered here so that a sync still running after the screen closes cannot call back
        // into it.
        if (unsyncedUploadReceiver != null) {
            UnsyncedItemsService.unregisterUpdateListener(unsyncedUploadReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onError() {
        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.cancel();
        }

        if (isActive()) {
            ActivityUtil.genericErrorDialog(this);
        }
    }

    @Override
    public void onSuccess() {
        updateView();
    }

    /**
     * Reloads the date, the items and the totals, in that order. A day with no food or activity
     * items leaves edit mode and shows the arrows again. The list is only refreshed once an
     * adapter exists.
     */
    private void updateView() {
        loadDate();
        loadItems();

        if (foodItems.isEmpty() && activityItems.isEmpty()) {
            editMode = false;
            mListView.setInEditMode(false);
            displayNavs(true);
        }

        loadDisplay();
        if (mAdapter != null)
            handler.post(new ListViewRefresh());

        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.cancel();
        }
    }

    /**
     * Queues a favourites update, forces a date and week fetch, and ends the pull-to-refresh
     * animation at once; the fetch continues and reloads the view when it finishes.
     */
    private void refreshData() {
        DataUpdateService.submit(new FavoritesUpdateCommand());
        RefreshDate(true);
        refreshLastUpdateText();
        mListView.onRefreshComplete();
    }

    /**
     * Only one sync runs at a time, guarded by the receiver field being null. The receiver holds
     * the progress dialog shown here and starts the refresh when the upload service reports back.
     */
    private void refreshAfterSync() {
        if (unsyncedUploadReceiver == null) {
            unsyncedUploadReceiver = new UnsyncedUploadBroadcastReceiver(UIUtil.showProgressDialog(this, ""));
            UnsyncedItemsService.registerUpdateListener(unsyncedUploadReceiver);
            startService(new Intent(this, UnsyncedItemsService.class));
        }
    }

    /**
     * The last-updated label is shown only when there is no connection, since online data was just
     * fetched.
     */
    private void refreshLastUpdateText() {
        TextView lastUpdateView = (TextView)findViewById(R.id.lastUpdatedLabel);
        lastUpdateView.setText(ActivityUtil.getLastUpdatedText(this, WWApplication.getLastUpdateDate()));
        lastUpdateView.setVisibility(EnvUtil.hasConnectivity(this) ? View.GONE : View.VISIBLE);
    }

    /**
     * One food, meal or recipe row. It is built either from a database cursor for synced items or
     * from a pending ItemEntry for unsynced ones, and isUnsynced tells the two apart when
     * deleting.
     */
    public static class DailyItem
    {
        public boolean isSetPoints;
        public boolean hasImage;
        public boolean isFavorite;
        public boolean isExpress;
        public boolean isMemberFood;
        public boolean isUnsatisfaction;
        public boolean isSimplyFilling;
        public boolean isObsolete;
        public ItemEntry itemEntry;
        public long itemEntryId;
        public long id;
        public long itemId;
        public int type;
        public String name;
        public String recordDate;
        public int timeOfDay;
        public int points;
        public float servings;
        public String servingSize;
        public boolean isUnsynced;
        public long portionId;

        /**
         * Builds a row from a pending entry. The type keeps its default of 0, which the row click
         * handler treats as unsynced. Points fall back to 0 and servings to 1 when their text does
         * not parse. An entry with no positive id that is not a meal counts as an express quick
         * add.
         */
        public DailyItem(long itemEntryId, ItemEntry entry)
        {
            itemEntry = entry;
            this.itemEntryId = itemEntryId;
            isUnsynced = true;
            id = entry.Id;
            name = entry.Name;

            try {
                points = Integer.parseInt(entry.Points);
            } catch (NumberFormatException e) {
                Log.e(WWDailyTracker.class.getSimpleName(), "Could not parse points: " + entry.Points, e);
            }

            if (entry.Id > 0) {
                // The favourite lookup depends on the kind of entry: foods, then recipes, then
                // meals, each checked against its own favourites table by entry id.
                if ((entry instanceof FoodItemEntry) && WWApplication.getDatabase().getFavoriteFoodDao().isFavorite(entry.Id)) {
                    isFavorite = true;
                } else if (entry.IsRecipe && WWApplication.getDatabase().getFavoriteRecipeDao().isFavorite(entry.Id)) {
                    isFavorite = true;
                } else if ((entry instanceof MealItemEntry) && WWApplication.getDatabase().getFavoriteMealDao().isFavorite(entry.Id)) {
                    isFavorite = true;
                }
            } else if (!(entry instanceof MealItemEntry)) {
                isExpress = true;
            }

            // Marked as a member food only when the flag text is "true" (ignoring case) and the id
            // is not negative.
            isMemberFood    = (("true".equalsIgnoreCase(entry.IsMemberFood)) && (entry.Id >= 0));
            recordDate      = entry.Date;
            timeOfDay       = entry.TimeDay;

            if (entry instanceof FoodItemEntry) {
                isSimplyFilling = ((FoodItemEntry) entry).isPowerFood;
            }

            try {
                servings = Float.parseFloat(entry.ServingCount);
            } catch (NumberFormatException e) {
                servings = 1;
            }

            if (entry instanceof FoodItemEntry) {
                servingSize = ((FoodItemEntry) entry).ServingSizeText;
            }
        }

        /**
         * Builds a row from the daily items query. A non-null username marks a member food unless
         * the item is express. The two item flags come from specific codes in the satisfaction
         * column. Set-points items compute their points from item, portion and a single serving,
         * rounded with the app's rounding helper.
         */
        public DailyItem(Cursor c) {
            isUnsynced  = false;
            id          = c.getInt(c.getColumnIndex("id"));
            type        = c.getInt(c.getColumnIndex("type"));
            name        = c.getString(c.getColumnIndex("name"));
            itemId      = c.getLong(c.getColumnIndex("item_id"));
            timeOfDay   = c.getInt(c.getColumnIndex("time_of_day"));
            hasImage    = c.getInt(c.getColumnIndex("has_image")) > 0;
            servings    = c.getFloat(c.getColumnIndex("servings"));
            servingSize = c.getString(c.getColumnIndex("serving_size"));
            isFavorite  = c.getLong(c.getColumnIndex("favorite")) > 0;
            isExpress   = c.getLong(c.getColumnIndex("express")) > 0;
            isMemberFood = ((c.getString(c.getColumnIndex("username")) != null) && !isExpress);
            isObsolete  = "Y".equals(c.getString(c.getColumnIndex("obsolete")));
            isSimplyFilling = c.getInt(c.getColumnIndex("satisfaction")) == 1000;
            isSetPoints = c.getInt(c.getColumnIndex("is_set_points")) > 0;
            isUnsatisfaction = (c.getInt(c.getColumnIndex("satisfaction")) == 1010);
            recordDate  = c.getString(c.getColumnIndex("record_date"));
            portionId = c.getLong(c.getColumnIndex("portion_id"));

            // Set points are calculated, others are decrypted
            if (isSetPoints) {
                points = Utils.WWMathRound(Utils.calcFoodItemPointValue(itemId, portionId, 1.0F));
            } else {
                points = DataUtil.decryptPoints(itemId, c.getBlob(c.getColumnIndex("points")));
            }
        }

        /**
         * Leaves every field at its default, for subclasses.
         */
        protected DailyItem() { }
    }

    /**
     * A tracked activity row. The synced constructor sets trackedActivity and the unsynced one
     * sets activityItemEntry with its untracked entry id. The row code checks which of the two is
     * non-null to tell synced from pending.
     */
    public static class ActivityItem {
        public long itemEntryId;
        public ActivityItemEntry activityItemEntry;
        public TrackedActivity trackedActivity;

        public ActivityItem(TrackedActivity trackedActivity)
        {
            this.trackedActivity = trackedActivity;
        }

        public ActivityItem(long itemEntryId, ActivityItemEntry activityItemEntry)
        {
            this.itemEntryId = itemEntryId;
            this.activityItemEntry = activityItemEntry;
        }
    }

    /**
     * getCount and getView must describe the same layout. It starts with the draft photo section,
     * then morning, midday, evening and anytime (each a header plus its items, or just a header in
     * edit mode when empty), then activities, then one padding row. An empty day shows a single
     * message row followed by the padding row.
     */
    public class ItemsAdapter extends BaseAdapter {

        int resource;
        private boolean showEmptyView;

        public ItemsAdapter(Context _context, int _resource)
        {
            resource = _resource;
        }

        @Override
        public int getCount()
        {
            // Example: two morning foods, one activity, no drafts and not in edit mode give 3
            // items, plus a morning header and an activities header, which is 5, and the padding
            // row makes 6.
            int result = foodItems.size() + activityItems.size() + mDraftMeals.size();

            if (morns>0)
                result++;
            else
            if (editMode)
                result++;
            if (noons>0)
                result++;
            else
            if (editMode)
                result++;
            if (nights>0)
                result++;
            else
            if (editMode)
                result++;
            if (anyts>0)
                result++;
            else
            if (editMode)
                result++;
            if (activityItems.size() > 0) result++;
            if (mDraftMeals.size() > 0) result++;

            showEmptyView = false;
            // An empty day counts one message row, so with the padding row getCount returns 2.
            if ((result == 0)) {
                result = 1;
                showEmptyView = true;
            }

            // Add bottom padding
            result++;

            return result;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new view on every call and does not reuse convertView. listloc is the first
         * position of the current section, and offset is the number of food items in earlier
         * sections. For each food row, the foodItems index is position minus listloc plus offset
         * minus 1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemview = null;

            if (showEmptyView && position == 0) {
                final int padding = (int)UIUtil.convertDPToPixels(WWDailyTracker.this, 20);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                TextView noItemsText = new TextView(WWDailyTracker.this);
                noItemsText.setGravity(Gravity.CENTER);
                noItemsText.setText(R.string.noTrackedThisDay);
                noItemsText.setTextColor(Color.BLACK);
                // Position ~ 1/5 from the top of the list
                params.topMargin = (int)(mListView.getHeight() * 0.2);
                noItemsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                noItemsText.setPadding(padding, padding, padding, padding);

                RelativeLayout noItemsView = new RelativeLayout(WWDailyTracker.this);
                noItemsView.setClickable(false);
                noItemsView.setLongClickable(false);
                noItemsView.setBackgroundColor(Color.WHITE);
                noItemsView.addView(noItemsText, params);

                itemview = noItemsView;
                // The empty message row fills the list, so dividers are turned off while it is
                // shown.
                mListView.setDividerHeight(0);
            } else {
                int listloc = 0;
                int offset = 0;

                // Draft meals come first. Position 0 is their header, and positions 1 to n map to
                // mDraftMeals indexes 0 to n-1.
                if (listloc <= position && mDraftMeals.size() > 0){
                    if (position == listloc) {
                        itemview = makeListHeader(getString(R.string.saved_photos));
                    } else if (position < (mDraftMeals.size() + 1 + listloc)){
                        itemview = makeListDraftMealItem(mDraftMeals.get(position - 1 - listloc), position - 1 - listloc);
                    }
                    listloc += mDraftMeals.size() + 1;
                }

                if (listloc <= position) {
                    if (morns > 0){
                        if (position == listloc) {
                            itemview = makeListHeader(getString(R.string.morning));
                            editMorn = position;
                        } else if (position < (morns + 1 + listloc)){
                            // Example with no drafts, morns 2 and noons 3: position 4 is not in
                            // the morning block (positions 0 to 2), so offset becomes 2 and
                            // listloc 3. In the midday block, 4 minus 3 plus 2 minus 1 gives
                            // foodItems index 2, the first midday item.
                            itemview = makeListFoodItem(foodItems.get(position - listloc + offset - 1), position - listloc + offset - 1);
                        }
                        offset += morns;
                        listloc += morns + 1;
                    } else if (editMode) {
                        if (position == listloc) {
                            itemview = makeListHeader(getString(R.string.morning));
                            editMorn = position;
                        }
                        listloc += 1;
                    }
                }

                if (listloc <= position) {
                    if (noons > 0){
                        if (position == listloc) {
                            itemview = makeListHeader(getString(R.string.midday));
                            editNoon = position;
                        } else if (position < (noons + 1 + listloc)){
                            itemview = makeListFoodItem(foodItems.get(position - listloc + offset - 1), position - listloc + offset - 1);
                        }
                        offset += noons;
                        listloc += noons + 1;
                    } else if (editMode) {
                        if (position == listloc) {
                            itemview = makeListHeader(getString(R.string.midday));
                            editNoon = position;
                        }
                        listloc += 1;
                    }
                }

                if (listloc <= position) {
                    if (nights > 0) {
                        if (position == listloc) {
                            itemview = makeListHeader(getString(R.string.evening));
                            editNights = position;
                        } else if (position < (nights + 1 + listloc)) {
                            itemview = makeListFoodItem(foodItems.get(position - listloc + offset - 1),
                                    position - listloc + offset - 1);
                        }
                        offset += nights;
                        listloc += nights + 1;
                    } else if (editMode) {
                        if (position == listloc) {
                            itemview = makeListHeader(getString(R.string.evening));
                            editNights = position;
                        }
                        listloc += 1;
                    }
                }

                if (listloc <= position) {
                    if (anyts > 0) {
                        if (position == listloc) {
                            itemview = makeListHeader(getString(R.string.anytime));
                            editAnyts = position;
                        } else if (position < (anyts + 1 + listloc)) {
                            itemview = makeListFoodItem(foodItems.get(position - listloc + offset - 1),
                                    position - listloc + offset - 1);
                        }
                        // Anytime is the last food section, so offset is not advanced; no later
                        // block uses it.
                        listloc += anyts + 1;
                    } else if (editMode) {
                        if (position == listloc) {
                            itemview = makeListHeader(getString(R.string.anytime));
                            editAnyts = position;
                        }
                        listloc += 1;
                    }
                }

                // The activity index is position minus listloc minus 1. Positions past the last
                // activity fall through to the padding row.
                if (listloc <= position && activityItems.size() > 0) {
                    if (position == listloc) {
                        itemview = makeListHeader(getString(R.string.activities));
                        editActs = position;
                    } else if ((position - 1 - listloc) < activityItems.size()) {
                        itemview = makeListActivityItem(activityItems.get(position - 1 - listloc),
                                position - 1 - listloc);
                    }
                }
            }

            // Any position not claimed by a section becomes an invisible, non-clickable spacer.
            // Its height is the list height minus the bottom of the last visible child, plus 5
            // pixels, so short lists still fill the list area.
            if (itemview == null) {
                // Calculate bottom padding using bottom of lowest item in the list
                View lowestChild = mListView.getChildAt(mListView.getChildCount() - 1);
                itemview = new RelativeLayout(WWDailyTracker.this);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        (mListView.getHeight() - ((lowestChild != null) ? lowestChild.getBottom() : 0)) + 5);
                itemview.setLayoutParams(params);
                itemview.setClickable(false);
                itemview.setLongClickable(false);
                itemview.setVisibility(View.INVISIBLE);
                itemview.setBackgroundColor(Color.TRANSPARENT);
            }

            return itemview;
        }

    }

   /**
    * Reloads the screen when a message's bundle carries instruction 18; any other instruction is
    * passed on unchanged.
    */
   public class TaskHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            int instruction = bundle.getInt("instruction");

            switch (instruction)
            {
                case 18 :
                    updateView();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Re-binds the adapter after notifying it, then refreshes the options menu so the today button
     * follows the displayed date. It does nothing once onDestroy has cleared the list.
     */
    private class ListViewRefresh implements Runnable {
        @Override
        public void run() {
            if (mAdapter != null && mListView != null) {
                mAdapter.notifyDataSetChanged();
                mListView.setAdapter(mAdapter);
                WWDailyTracker.this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * When online with pending unsynced items, they are uploaded first and the refresh follows the
     * upload. Otherwise the refresh starts immediately.
     */
    private class RefreshListener implements PullToRefreshListView.OnRefreshListener {
        @Override
        public void onRefresh() {
            if (EnvUtil.hasConnectivity(WWDailyTracker.this) && WWUntracked.getUntrackedCount(WWApplication.getDatabase()) > 0) {
                refreshAfterSync();
            } else {
                refreshData();
            }
        }
    }

    /**
     * A one-shot listener: on the main thread it unregisters itself, clears the field so another
     * sync can start, closes its progress dialog if the screen is still open, and refreshes the
     * data.
     */
    private class UnsyncedUploadBroadcastReceiver extends WWBroadcastReceiver {

        private ProgressDialog dialog;

        public UnsyncedUploadBroadcastReceiver(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnsyncedItemsService.unregisterUpdateListener(UnsyncedUploadBroadcastReceiver.this);
                    unsyncedUploadReceiver = null;

                    if (dialog != null && !isFinishing()) {
                        dialog.dismiss();
                    }

                    refreshData();
                }
            });

        }
    }

    /**
     * After confirmation, deletes every food row of the displayed day in a background task through
     * deleteItem, then reloads. Activities and draft photo meals are left alone.
     */
    private class DeleteAllItemsAction implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            confirm("Delete All?", "Delete all items for today?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (foodItems != null) {
                        new ProgressBackgroundTask(WWDailyTracker.this) {
                            @Override
                            public void work() throws Exception {
                                for (final DailyItem item : foodItems) {
                                    deleteItem(item);
                                }
                            }

                            @Override
                            public void done() {
                                updateView();
                            }

                        };
                    }
                }
            });
            return true;
        }

    }

}
