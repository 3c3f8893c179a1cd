/*
 * Wraps a tracked activity as an editable card: the card keeps its own duration in seconds, lets
 * the user pick minutes in a number picker, and derives points from that edit. getModifiedItem
 * applies the edit to a clone of the item. logOmniture and track read that clone, while
 * getDeleteEntry also reads the untouched original. track sends or queues a delete of the old
 * entry before adding the edited one. The favorite methods keep a local exercise_favorite row in
 * step with the web service result. initView must run before the picker listener fires, since it
 * sets the text view the listener refreshes.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FavoriteActivity;
import com.belvarex.mobile.db.model.TrackedActivity;
import com.belvarex.mobile.dialog.NumberPickerDialog;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.model.ActivityEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.widget.CardItemView;
import com.belvarex.mobile.widget.PointsCoin;

import java.sql.SQLException;

public class CardItemActivity extends CardItem<TrackedActivity> {

    /**
     * Edited duration in seconds, seeded from the item; getMinutes and setMinutes convert, so 1830
     * seconds reads as 30 minutes and picking 45 stores 2700.
     */
    private long duration;
    /**
     * Set only by initView and later rewritten by the duration picker listener, so it is null
     * until initView has run.
     */
    private TextView servingsView;


    public CardItemActivity(TrackedActivity item) {
        // Passes 0 as the second argument, whereas the food card passes the item's own time of
        // day; initView hides the time-of-day selector for activities.
        super(item, 0);
        this.duration = item.getDuration();
    }

    @Override
    public TrackedActivity getModifiedItem() {
        // Cloning keeps the edit off item, and track, logOmniture and getDeleteEntry rely on item
        // still holding the originally tracked values.
        TrackedActivity modifiedActivity = (TrackedActivity) item.clone();
        modifiedActivity.setDuration(duration);
        // Points are recomputed from the edited duration unless the item is express, in which case
        // getPoints returns the stored value.
        modifiedActivity.setPoints(getPoints());

        return modifiedActivity;
    }

    @Override
    public void onSelectionClicked(View currentView) {
        // Do nothing if express; servings cannot be changed.
        if (!this.item.isExpress()) {
            // The picker allows 1 to 480 minutes and its start value is capped to fit, so a stored
            // 600 minutes opens the picker at 480.
            NumberPickerDialog pickerDialog = new NumberPickerDialog(currentView.getContext(), new SelectDurationListener(),
                    com.belvarex.mobile.nlnl.R.string.labeldurationcolon, 1, 480, Math.min(getMinutes(), 480));
            pickerDialog.show();
        }
    }

    @Override
    public int getPoints() {
        if (this.item.isExpress()) {
            // Express entries carry fixed points and no editable duration.
            return this.item.getPoints();
        } else {
            // Computed from the member's current weight, the edited minutes and the activity's
            // intensity id, so changing the duration changes the points shown and sent.
            return Utils.ActivityPointsV2(WWApplication.getMemberUser().getWeight(),
                    getMinutes(), item.getActivity().getIntensityId());
        }
    }

    @Override
    public void initView(CardItemView cardItemView, PointsCoin pointsCoin, boolean isMultiAdd) {
        ImageView smallImageView = (ImageView) cardItemView.findViewById(R.id.small_image);
        // Both image views are cleared and hidden because activity cards show no image.
        smallImageView.setImageDrawable(null);
        smallImageView.setVisibility(View.GONE);

        ImageView largeImageView = (ImageView) cardItemView.findViewById(R.id.large_image);
        largeImageView.setImageDrawable(null);
        largeImageView.setVisibility(View.GONE);

        // Set name
        TextView itemTextView = (TextView) cardItemView.findViewById(com.belvarex.mobile.nlnl.R.id.foodtext);
        itemTextView.setText(this.item.getActivity().getName());

        // Set duration
        servingsView = (TextView) cardItemView.findViewById(com.belvarex.mobile.nlnl.R.id.servingstext);
        servingsView.setText(getServingsText(cardItemView.getContext()));
        // Express entries hide the duration line, matching onSelectionClicked, which ignores taps
        // for them.
        servingsView.setVisibility(this.item.isExpress() ? View.GONE : View.VISIBLE);

        // Hide preparation
        cardItemView.findViewById(com.belvarex.mobile.nlnl.R.id.preparationStyle).setVisibility(View.GONE);

        // Set points
        pointsCoin.setMemberFood(this.item.getActivity().isMemberActivity());
        pointsCoin.update(getPoints(), false);

        // Hide time of day selector
        cardItemView.findViewById(R.id.timeofdaylayout).setVisibility(View.GONE);
    }

    private int getMinutes() {
        // Integer division drops leftover seconds, so 89 seconds gives 1 minute.
        return (int) (duration / 60);
    }

    private String getServingsText(Context context) {
        return context.getString(com.belvarex.mobile.nlnl.R.string.labeldurationcolon)
                + " " + getMinutes() + " " + context.getString(com.belvarex.mobile.nlnl.R.string.lcaseminutes);
    }

    private void setMinutes(int minutes) {
        // Stored back in seconds; at the picker's maximum of 480 minutes this is 28800.
        this.duration = minutes * 60;
    }

    @Override
    public void logOmniture(Omniture.TrackerBatch trackerBatch) {
        TrackedActivity modifiedItem = getModifiedItem();
        Omniture.TrackedItemType type = Omniture.TrackedItemType.WW_ACTIVITY;
        // Express takes precedence over a member activity; anything else stays WW_ACTIVITY.
        if (modifiedItem.isExpress()) {
            type = Omniture.TrackedItemType.QUICK_ADD;
        } else if (modifiedItem.getActivity().isMemberActivity()){
            type = Omniture.TrackedItemType.MEMBER_ACTIVITY;
        }

        // The last flag is true when the edited duration differs from the original, for example
        // 1800 versus 2700 seconds.
        trackerBatch.add(modifiedItem.getItemId(), cleanName(modifiedItem.getActivity().getName()),
                type, modifiedItem.getTimeOfDay(), isTimeOfDayAltered(), item.getDuration() != getModifiedItem().getDuration());
    }

    @Override
    public int track(Context context, String fromActivity) {
        int returnCode = 0;
        // The referrer is derived from fromActivity, unlike the food card, which uses its argument
        // as the referrer directly.
        String ref = Utils.getReferrer(fromActivity);

        boolean isConnected = EnvUtil.hasConnectivity(context);

        TrackedActivity modifiedActivity = getModifiedItem();

        // An already tracked entry is replaced: its delete entry is sent or queued first, so the
        // old entry is removed before the edited one is added.
        if (item.isAlreadyTracked()) {
            ItemEntry params = getDeleteEntry(context, modifiedActivity, ref);
            if (!isConnected) {
                addOffline(context, params);
            } else {
                WWApplication.getInstanceWS().SetTrackerActivityEntry(
                    (ActivityItemEntry) params);
            }
        }

        // The add entry is always built; online it is sent at once, offline it is queued after any
        // queued delete, keeping the same order.
        ItemEntry activityparams = getAddEntry(context, modifiedActivity, ref);

        if (isConnected){
            WWApplication.getInstanceWS().SetTrackerActivityEntry(
                    (ActivityItemEntry)activityparams);
        }else{
            // Callers get 6060 only when offline; 0 means both calls were made online, whatever
            // they returned.
            returnCode = 6060; // we have no internet connection
            addOffline(context, activityparams);
        }

        return returnCode;
    }

    @Override
    public void addOffline(Context context, ItemEntry params) {
        // Queues the entry as an untracked activity to be sent later.
        WWUntracked.addOffline(context, WWUntracked.UntrackedType.ACTIVITY, 22, params);
    }

    @Override
    public void addToFavorites(Context context) {
        if (!this.item.isFavorite()) {
            TrackedActivity activityToFavorite = this.item;
            // Favorites use the resource default duration, not the duration edited on this card.
            int activityDuration = context.getResources().getInteger(R.integer.default_activity_duration);
            String activityName = cleanName(activityToFavorite.getActivity().getName());
            ActivityItemEntry params = WWWebServices.getActivityWebServiceParams(
                    activityToFavorite.getItemId(),
                    activityName,
                    activityDuration,
                    Globals.DirtyState.ADD);
            params.Referrer = Utils.getReferrer(context);
            ActivityEntry activityEntry = new ActivityEntry(activityToFavorite, Globals.DirtyState.ADD);
            FavoriteActivity tempFavoriteActivity = new FavoriteActivity(activityEntry, WWApplication.getUserState().getUsername());
            // The temporary row is created, then marked status 'A' by its generated id; if
            // creation throws, the error is only logged and the web service call still runs.
            try { // Create a local temporary record of the favorite
                WWApplication.getDatabase().getFavoriteActivityDao().create(tempFavoriteActivity);
                WWApplication.getDatabase().execSQL("update exercise_favorite set status = 'A' " + "where id = " + tempFavoriteActivity.getId());
            } catch (SQLException e) {
                Log.e(getClass().getSimpleName(), "Could not save temporary favorite record", e);
            }
            // Success needs both the favorite call and the favorites reload; then cached tracked
            // entries for this item are dropped, otherwise the temporary row is deleted.
            if (WWApplication.getInstanceWS().SetFavoriteActivity(params) && WWWebServices.loadFavorites()) {
                TrackedCache.removeAll(activityToFavorite.getItemId());
            } else { // Remove the temporary record from the database
                WWApplication.getDatabase().getFavoriteActivityDao().delete(tempFavoriteActivity.getId());
            }
        }
    }

    @Override
    public void removeFromFavorites(Context context) {
        if (this.item.isFavorite()) {
            TrackedActivity activityToUnfavorite = this.item;
            String activityName = cleanName(activityToUnfavorite.getActivity().getName());
            // The duration sent with the delete comes from the stored favorite, not from this
            // card.
            long duration = WWApplication.getDatabase().getFavoriteActivityDao().getFor(activityToUnfavorite.getItemId()).getMinutes();
            ActivityItemEntry params = WWWebServices.getActivityWebServiceParams(activityToUnfavorite.getItemId(), activityName, (int) duration, Globals.DirtyState.DELETE);
            params.Referrer = Utils.getReferrer(context);
            // The local row is marked 'I' before the service call; if the call or reload fails,
            // the row stays in that state instead of being deleted.
            WWApplication.getDatabase().execSQL("update exercise_favorite set status = 'I' where item_id = " + activityToUnfavorite.getItemId());
            if (WWApplication.getInstanceWS().SetFavoriteActivity(params) && WWWebServices.loadFavorites()) {
                WWApplication.getDatabase().delete("exercise_favorite", "item_id = ? and username = ?", new String[] {String.valueOf(activityToUnfavorite.getItemId()), WWApplication.getUserState().getUsername()});        // Removes local record
            }
        }
    }

    @Override
    protected ItemEntry getAddEntry(Context context, TrackedActivity modifiedItem, String referrer) {
        String activityName = cleanName(modifiedItem.getActivity().getName());

        ActivityItemEntry activityparams = new ActivityItemEntry();
        activityparams.Name = activityName;
        // Minutes come from the clone, so the edited duration is what gets sent.
        activityparams.Duration = Utils.convertDurationToTimeString(Long.toString(modifiedItem.getMinutes()));
        activityparams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
        // Negative ids are clamped, so -3 is sent as 0.
        activityparams.Id = Math.max(modifiedItem.getItemId(), 0);
        activityparams.Intensity = String.valueOf(modifiedItem.getActivity().getIntensityId());
        // The add entry uses Dirty "1"; the delete entry built below uses "3".
        activityparams.Dirty = "1";
        activityparams.Points = String.valueOf(modifiedItem.getPoints());
        activityparams.IsExpress = Boolean.toString(modifiedItem.isExpress());
        activityparams.Referrer = referrer;

        return activityparams;
    }

    @Override
    protected ItemEntry getDeleteEntry(Context context, TrackedActivity modifiedItem, String referrer) {
        TrackedActivity originalActivity = item;

        WWCommandResult result = new WWCommandResult();
        result.setDone(false);

        ActivityItemEntry params = new ActivityItemEntry();
        // Date and id come from the edited item; duration, name and express flag come from the
        // original.
        params.Date = modifiedItem.getRecordDate();
        params.Id = modifiedItem.getItemId();
        params.Duration = Utils.convertDurationToTimeString(String.valueOf(originalActivity.getMinutes()));
        params.Name = cleanName(originalActivity.getActivity().getName());
        params.IsExpress = Boolean.toString(originalActivity.isExpress());
        params.Dirty = "3";
        params.Referrer = referrer;

        return params;
    }

    private String cleanName(String name) {
        // Strips every '<' from names before they are sent, so "Walk <brisk" becomes "Walk brisk".
        return name.replace("<", "");
    }

    private class SelectDurationListener implements NumberPickerDialog.OnDialogSetListener {

        public void onDialogSet(int minutes) {
            // Updates the duration, refreshes the text set by initView, then marks the card
            // changed and notifies its observers before clearing the flag.
            CardItemActivity.this.setMinutes(minutes);
            servingsView.setText(getServingsText(servingsView.getContext()));
            CardItemActivity.this.setChanged();
            CardItemActivity.this.notifyObservers();
            CardItemActivity.this.clearChanged();
        }

    }

}
