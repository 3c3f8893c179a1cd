/*
 * Wraps a tracked food as an editable card whose portion, and through it servings and points, can
 * be changed with a servings and portion picker. getModifiedItem copies the item with the card's
 * portion, servings, points and time of day. logOmniture and track use that copy, while
 * getDeleteEntry reads only the untouched original. initView fills the card, loading a UPC or meal
 * image only for single adds, and stores the servings view the picker listener later refreshes.
 * Favorites are mirrored in a local food_item_favorite row keyed by item, portion and user.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FavoriteFood;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.dialog.ServingsPortionPickerDialog;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.ImageServiceSaveCall;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.widget.CardItemView;
import com.belvarex.mobile.widget.PointsCoin;

import java.sql.SQLException;

public class CardItemFood extends CardItem<TrackedFood> {

    /**
     * The card's working portion; the picker listener replaces it with a freshly loaded Portion
     * instead of changing the item's own.
     */
    private Portion portion;

    private TextView servingsView;

    public CardItemFood(TrackedFood item) {
        // Unlike the activity card, this card starts from the item's own time of day, and initView
        // shows the time-of-day selector.
        super(item, item.getTimeOfDay());
        this.portion = item.getPortion();
    }

    @Override
    public TrackedFood getModifiedItem() {
        TrackedFood modifiedFood = (TrackedFood) item.clone();
        modifiedFood.setPoints(getPoints());
        modifiedFood.setPortion(portion);
        // Servings always follow the portion's quantity, so picking 1.5 servings gives the copy
        // servings of 1.5.
        modifiedFood.setServings(this.portion.getQuantity());
        // The copy takes the time of day held by the card, which isTimeOfDayAltered compares when
        // logging.
        modifiedFood.setTimeOfDay(getTimeOfDay());

        return modifiedFood;
    }

    @Override
    public void onSelectionClicked(View currentView) {
        // Do nothing if express; servings cannot be changed.
        if (!this.item.isExpress()) {
            // The picker starts at the current quantity and portion and offers every portion of
            // the food.
            ServingsPortionPickerDialog pickerDialog = new ServingsPortionPickerDialog(
                    currentView.getContext(),
                    new SelectPortionListener(),
                    com.belvarex.mobile.nlnl.R.string.servings,
                    this.portion.getQuantity(),
                    this.item.getFood().getPortions(),
                    this.portion);
            pickerDialog.show();
        }
    }

    @Override
    public int getPoints() {
        // Zero-point foods are checked first, so they show 0 even with set points or an express
        // entry.
        if (this.item.getFood().isZeroPoint()) {
            return 0;
        } else if (isUsingSetPoints() || !this.item.isExpress()) {
            return this.portion.getPoints();
        } else {
            return this.item.getPoints();
        }
    }

    @Override
    public void initView(final CardItemView cardItemView, PointsCoin pointsCoin, boolean isMultiAdd) {
        final ImageView smallImageView = (ImageView) cardItemView.findViewById(R.id.small_image);
        smallImageView.setImageDrawable(null);
        smallImageView.setVisibility(View.GONE);

        final ImageView largeImageView = (ImageView) cardItemView.findViewById(R.id.large_image);
        largeImageView.setImageDrawable(null);
        largeImageView.setVisibility(View.GONE);

        // Images are skipped for multi-add, leaving both image views hidden.
        if (!isMultiAdd) {
            UPCDetails upcDetails = WWApplication.getDatabase().getUPCDetailsDao().getDetails(this
                    .item.getItemId());
            // A UPC record with a non-empty code shows a small placeholder, the created icon for
            // member foods, and loads the medium remote image over it when one exists.
            if (null != upcDetails && !StringUtil.isEmpty(upcDetails.getUpc())) {
                smallImageView.setImageResource(this.item.getFood().isMemberFood() ?
                        R.drawable.food_created_medium : R.drawable.food_noimage_medium);
                smallImageView.setVisibility(View.VISIBLE);
                if (upcDetails.hasImage()) {
                    WWApplication.getImageManager().displayImage(upcDetails.getImageUrl(
                            UPCDetails.ImageSize.MEDIUM), smallImageView);
                }
            } else if (this.item.getFood().hasImage()) {
                long id;
                // Express images are keyed by sequence id, other entries by record id.
                if (this.item.isExpress()) {
                    id = this.item.getSequenceId();
                } else {
                    id = this.item.getId();
                }
                // A cached image shows at once; otherwise the service call fetches a 216 by 216
                // image into the large view, and the large image is enabled only from its
                // callback.
                if (WWApplication.getImageManager().hasImage(id)) {
                    largeImageView.setImageBitmap(WWApplication.getImageManager().getImage(id));
                    largeImageView.setVisibility(View.VISIBLE);
                    cardItemView.setLargeImageEnabled(true);
                } else {
                    ImageServiceSaveCall imageServiceSaveCall = new ImageServiceSaveCall(cardItemView.getContext());
                    imageServiceSaveCall.setMealImage(this.item.isExpress(), id, 216, 216,
                            largeImageView, new Runnable() {
                                public void run() {
                                    cardItemView.setLargeImageEnabled(true);
                                }
                            }
                    );
                }
            }
        }

        // Set name
        TextView foodTextView = (TextView) cardItemView.findViewById(com.belvarex.mobile.nlnl.R.id.foodtext);
        foodTextView.setText(this.item.getFood().getDisplayName());

        // Set servings
        servingsView = (TextView) cardItemView.findViewById(com.belvarex.mobile.nlnl.R.id.servingstext);
        servingsView.setText(getServingsText(cardItemView.getContext()));
        servingsView.setVisibility(View.VISIBLE);

        // Set preparation
        String preparationStyle = this.portion.getPrepStyle(cardItemView.getContext());
        TextView preparationTextView = (TextView) cardItemView.findViewById(R.id.preparationStyle);
        preparationTextView.setText(cardItemView.getContext().getString(R.string.preparation_style,
                preparationStyle));
        // The preparation line is hidden when the style text is empty.
        preparationTextView.setVisibility(StringUtil.isEmpty(preparationStyle) ? View.GONE : View.VISIBLE);

        // Set points
        pointsCoin.setMemberFood(this.item.getFood().shouldShowMemberFlag(cardItemView.getContext()));
        pointsCoin.update(getPoints(), this.item.getFood().isSimplyFilling());

        // Show time of day selector
        cardItemView.findViewById(R.id.timeofdaylayout).setVisibility(View.VISIBLE);
    }

    private String getServingsText(Context context) {
        return context.getString(com.belvarex.mobile.nlnl.R.string.labelservingscolon) + " "
                + ((this.item.isExpress())
                ? "1 " + context.getString(com.belvarex.mobile.nlnl.R.string.servingsplural)
                : this.portion.getDisplayServing(context));
    }

    private boolean isUsingSetPoints() {
        // Set points apply only when both the portion flag and the locale allow them.
        return this.portion.getIsSetPoints() && LocaleUtil.hasSetPoints(WWApplication.getInstance());
    }

    @Override
    public void logOmniture(Omniture.TrackerBatch trackerBatch) {
        TrackedFood modifiedItem = getModifiedItem();
        Omniture.TrackedItemType type = Omniture.TrackedItemType.WW_FOOD;
        if (modifiedItem.isExpress()) {
            type = Omniture.TrackedItemType.QUICK_ADD;
        } else if (modifiedItem.getFood().isMemberFood()){
            type = Omniture.TrackedItemType.MEMBER_FOOD;
        }

        // Reported by food id rather than record id; the last flag is true when the copy's
        // servings differ from the original's.
        trackerBatch.add(modifiedItem.getFood().getId(), modifiedItem.getName(), type,
                modifiedItem.getTimeOfDay(), isTimeOfDayAltered(),
                this.item.getServings() != getModifiedItem().getServings());
    }

    @Override
    public int track(Context context, String referrer) {
        int returnCode = 0;

        boolean isConnected = EnvUtil.hasConnectivity(context);
        TrackedFood modifiedFood = getModifiedItem();

        // An already tracked entry has its delete sent or queued before the add, so the edited
        // entry replaces it.
        if (this.item.isAlreadyTracked()) {
            FoodItemEntry params = (FoodItemEntry) getDeleteEntry(context, modifiedFood, referrer);
            if (!isConnected) {
                addOffline(context, params);
            } else {
                WWApplication.getInstanceWS().SetTrackerFoodEntry(params);
            }
        }

        FoodItemEntry params = (FoodItemEntry) getAddEntry(context, modifiedFood, referrer);

        if (isConnected){
            WWApplication.getInstanceWS().SetTrackerFoodEntry(params);
        }else{
            // 6060 only when offline; otherwise 0 whatever the web service returns.
            returnCode = 6060; // we have no internet connection
            addOffline(context, params);
        }

        return returnCode;
    }

    @Override
    public void addToFavorites(Context context) {
        if (!this.item.isFavorite()) {
            // Favorites use the food's default portion, not the portion chosen on this card.
            FoodItemEntry params = getFavoritesEntry(Globals.DirtyState.ADD, this.item.getFood().getDefaultPortion());
            params.Referrer = Utils.getReferrer(context);
            com.belvarex.mobile.net.model.FoodItemEntry foodEntry = new com.belvarex.mobile.net.model.FoodItemEntry(this.item, Globals.DirtyState.ADD);
            FavoriteFood tempFavorite = new FavoriteFood(foodEntry, WWApplication.getUserState().getUsername());
            // The temporary row is created and then marked 'A' by its id; a failed create is only
            // logged and the service call still runs.
            try { // Create a local temporary record of the favorite
                WWApplication.getDatabase().getFavoriteFoodDao().create(tempFavorite);
                WWApplication.getDatabase().execSQL("update food_item_favorite set status = 'A' " +
                        "where id = " + tempFavorite.getId());
            } catch (SQLException e) {
                Log.e(getClass().getSimpleName(), "Could not save temporary favorite record", e);
            }
            // Both the favorite call and the favorites reload must succeed to keep the row and
            // clear cached tracked entries; otherwise the temporary row is deleted.
            if (WWApplication.getInstanceWS().SetFavoriteFood(params) && WWWebServices.loadFavorites()) {
                TrackedCache.removeAll(this.item.getItemId());
            } else { // Remove the temporary record from the database
                WWApplication.getDatabase().getFavoriteFoodDao().delete(tempFavorite.getId());
            }
        }
    }

    @Override
    public void removeFromFavorites(Context context) {
        if (this.item.isFavorite()) {
            TrackedFood foodToUnfavorite = this.item;
            // The portion comes from the stored favorite; getFavoritesEntry falls back to the
            // default portion when none is found.
            FoodItemEntry params = getFavoritesEntry(Globals.DirtyState.DELETE, WWApplication.getDatabase().getFavoriteFoodDao().getFavoritePortion(foodToUnfavorite.getItemId()));
            params.Referrer = Utils.getReferrer(context);
            // Marked 'I' first; the row is deleted only after both calls succeed, and otherwise
            // stays inactive.
            WWApplication.getDatabase().execSQL("update food_item_favorite set status = 'I' where item_id = " + foodToUnfavorite.getItemId() + " and portion_id = " + foodToUnfavorite.getPortionId());
            if (WWApplication.getInstanceWS().SetFavoriteFood(params) && WWWebServices.loadFavorites()) {
                WWApplication.getDatabase().delete("food_item_favorite", "item_id = ? and portion_id = ? and username = ?", new String[] {String.valueOf(foodToUnfavorite.getItemId()), String.valueOf(foodToUnfavorite.getPortionId()), WWApplication.getUserState().getUsername()});        // Removes local record
            }
        }
    }

    private FoodItemEntry getFavoritesEntry(Globals.DirtyState dirtyState, Portion portion) {
        TrackedFood food = this.item;
        if (null == portion) {
            // A null portion falls back to the food's default portion, so the entry always has a
            // quantity and portion id.
            portion = food.getFood().getDefaultPortion();
        }
        FoodItemEntry params = new FoodItemEntry();
        params.Id = food.getItemId();
        params.ServingCount = String.valueOf(portion.getQuantity());
        params.portionID = portion.getPortionId();
        // ServingSize carries the portion id as text, alongside portionID.
        params.ServingSize = String.valueOf(portion.getPortionId());
        params.Dirty = dirtyState.toString();
        return params;
    }

    @Override
    protected void addOffline(Context context, ItemEntry params) {
        // Queues the entry as untracked food to be sent later.
        WWUntracked.addOffline(context, WWUntracked.UntrackedType.FOOD, 19, params);
    }

    @Override
    protected ItemEntry getAddEntry(Context context, TrackedFood modifiedItem, String referrer) {
        FoodItemEntry params = new FoodItemEntry();
        params.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
        // Records with a positive id keep their own date; new ones use today's tracker day.
        if (modifiedItem.getId() > 0) {
            params.Date = modifiedItem.getRecordDate();
        }
        params.IsExpress = Boolean.toString(modifiedItem.isExpress());
        params.IsFilling = Boolean.toString(modifiedItem.getFood().isSimplyFilling());
        params.isSetPoints = (modifiedItem.getPortion().getIsSetPoints());
        params.IsMemberFood = Boolean.toString(modifiedItem.getFood().isMemberFood());
        // Negative food ids are sent as 0.
        params.Id = Math.max(modifiedItem.getFood().getId(), 0);
        params.IsCore = modifiedItem.getFood().isCore() ? "Y" : "N";
        params.ServingCount = String.valueOf(modifiedItem.getServings());
        params.ServingSize = "" + modifiedItem.getPortionId();
        params.ServingSizeText = "" + modifiedItem.getPortion().getName(context);
        params.Name = modifiedItem.getFood().getDisplayName();
        params.TimeDay = modifiedItem.getTimeOfDay();
        params.Points = Integer.toString(modifiedItem.getPoints());
        params.Referrer = referrer;
        params.isPowerFood = modifiedItem.getFood().getSatisfactionIndicator() == 1000;

        return params;
    }

    @Override
    protected ItemEntry getDeleteEntry(Context context, TrackedFood modifiedItem, String referrer) {
        // Every field is read from the original item, never from modifiedItem, so the delete
        // describes the entry as it was tracked.
        TrackedFood originalFood = this.item;

        FoodItemEntry params = new FoodItemEntry();
        params.Date = originalFood.getRecordDate();
        params.Id = originalFood.getFood().getId();
        // IsExpress is set only for express foods and is otherwise left unset here.
        if (originalFood.getFood().isExpress()) {
            params.IsExpress = "true";
        }
        if (originalFood.getFood().isCore()) {
            params.IsCore = "Y";
        } else {
            params.IsCore = "N";
        }
        if (originalFood.getFood().isExpress()) {
            // Express foods send a serving size of "1" instead of a portion id.
            params.ServingSize = "1";
        } else {
            params.ServingSize = "" + originalFood.getPortionId();
        }
        params.Name = originalFood.getFood().getWwFoodItemName();
        // Falls back to getName when getWwFoodItemName returns null.
        if (null == params.Name) {
            params.Name = originalFood.getFood().getName();
        }
        params.TimeDay = originalFood.getTimeOfDay();
        params.Points = String.valueOf(originalFood.getPoints());
        // Dirty "3" marks the delete, as in the activity card.
        params.Dirty = "3";
        params.Referrer = referrer;

        return params;
    }

    private class SelectPortionListener implements ServingsPortionPickerDialog.OnDialogSetListener {

        @Override
        public void onDialogSet(float servings, long portion) {
            // Replaces the working portion with the one loaded for this item and the chosen
            // portion id, then applies the picked servings as its display size and quantity;
            // getPoints and getModifiedItem then read this new portion.
            CardItemFood.this.portion = WWApplication.getDatabase().getPortionDao()
                    .getPortion(CardItemFood.this.item.getItemId(), portion);
            CardItemFood.this.portion.setPortionSize(FractionUtil.getDisplayString(servings));
            CardItemFood.this.portion.setQuantity(servings);
            // Refreshes the text set by initView, then marks the card changed, notifies its
            // observers and clears the flag.
            servingsView.setText(getServingsText(servingsView.getContext()));
            CardItemFood.this.setChanged();
            CardItemFood.this.notifyObservers();
            CardItemFood.this.clearChanged();
        }

    }

}
