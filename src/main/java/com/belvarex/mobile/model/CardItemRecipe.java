/*
 * Wraps a tracked recipe as a tracker card whose servings the user can change. initView seeds the
 * portion from the item's servings and shows the image, name, servings text and points. The
 * servings picker then rewrites that portion, and getPoints, getModifiedItem and getAddEntry all
 * read it. track first sends or queues a delete entry for the earlier tracking when the recipe was
 * already tracked, then sends or queues the add entry built from the modified copy. Favorites are
 * written to the local table first and then synchronised with the service.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.StringUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.ViewImage;
import com.belvarex.mobile.db.model.FavoriteRecipe;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.db.model.TrackedRecipe;
import com.belvarex.mobile.dialog.ServingsPortionPickerDialog;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.model.RecipeEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.widget.CardItemView;
import com.belvarex.mobile.widget.PointsCoin;

import java.sql.SQLException;
import java.util.Arrays;

public class CardItemRecipe extends CardItem<TrackedRecipe> {
    /**
     * Holds the servings chosen on this card; points and the modified copy's servings are derived
     * from its quantity.
     */
    private final Portion portion = new Portion();
    /**
     * Kept from initView so the picker listener can rewrite the servings text.
     */
    private TextView servingsView;

    public CardItemRecipe(TrackedRecipe recipe) {
        super(recipe, recipe.getTimeOfDay());
    }

    @Override
    public TrackedRecipe getModifiedItem() {
        // Cloned so the original keeps its servings and time of day for getDeleteEntry and the
        // servings change check in logOmniture.
        TrackedRecipe e = (TrackedRecipe) item.clone();
        e.setPoints(getPoints());
        e.setServings(portion.getQuantity());
        e.setTimeOfDay(getTimeOfDay());
        return e;
    }
    
    @Override
    public void onSelectionClicked(View v) {
        // Opens the picker at the current quantity with this single portion as the only choice;
        // SelectPortionListener applies the picked count.
        new ServingsPortionPickerDialog(v.getContext(), new SelectPortionListener(),
                R.string.servings, portion.getQuantity(), Arrays.asList(portion), portion).show();
    }
    
    @Override
    public int getPoints() {
        // Points scale with the chosen servings: at 3.5 points per serving and 2 servings, 7.0 is
        // passed to WWMathRound.
        return Utils.WWMathRound(item.getRecipe().getPointsPerServing() * portion.getQuantity());
    }

    @Override
    public void initView(final CardItemView view, final PointsCoin pointsCoin, boolean isMultiAdd) {
        ImageView smallImage = (ImageView) view.findViewById(R.id.small_image);
        smallImage.setImageDrawable(null);
        smallImage.setVisibility(View.GONE);

        final ImageView largeImage = (ImageView) view.findViewById(R.id.large_image);
        largeImage.setImageDrawable(null);
        largeImage.setVisibility(View.GONE);

        // The image is skipped in multi-add. Otherwise it loads only when the recipe has a large
        // image URL, resolved on the community host for member recipes and on the WWW host for all
        // others.
        if (!isMultiAdd) {
            String url = item.getRecipe().getLargeImageUrl();
            if (!StringUtil.isEmpty(url)) {
                Host host = item.getRecipe().isMemberRecipe() ? Host.COMMUNITY : Host.WWW;
                WWApplication.getImageManager().displayImage(host.getUrl(url), largeImage, new ImageLoadingListener() {
                    @Override public void onLoadingStarted(String imageUri, View view) {}
                    @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                    @Override
                    public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                        // Only a completed load shows the image and makes it clickable; the failed
                        // and cancelled callbacks are empty, so the image stays hidden.
                        largeImage.setVisibility(View.VISIBLE);
                        largeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent viewIntent = new Intent(v.getContext(), ViewImage.class);
                                viewIntent.setData(Uri.fromFile(
                                    WWApplication.getImageManager().getImageFile(item.getItemId())));
                                v.getContext().startActivity(viewIntent);
                            }
                        });
                        view.setLargeImageEnabled(true);
                    }

                    @Override public void onLoadingCancelled(String imageUri, View view) {}
                });
            }
        }

        ((TextView) view.findViewById(R.id.foodtext)).setText(item.getRecipe().getName());
        // Must run before the servings text and the coin below, since both read the portion.
        // Stored servings below 1 are raised to 1, so 0.5 becomes 1 while 2.5 stays 2.5.
        portion.setQuantity(Math.max(item.getServings(), 1));
        servingsView = (TextView) view.findViewById(R.id.servingstext);
        servingsView.setText(getServingsText(view.getContext()));
        servingsView.setVisibility(View.VISIBLE);

        view.findViewById(R.id.preparationStyle).setVisibility(View.GONE);

        pointsCoin.setMemberFood(item.getRecipe().isMemberRecipe());
        // False is passed as the second argument, unlike the meal card, which passes its
        // simply-filling flag.
        pointsCoin.update(getPoints(), false);

        view.findViewById(R.id.timeofdaylayout).setVisibility(View.VISIBLE);
    }

    private String getServingsText(Context context) {
        // Joins the servings label, the fraction display of the quantity and the plural label with
        // single spaces.
        return context.getString(R.string.labelservingscolon) + " " +
                FractionUtil.getDisplayString(portion.getQuantity()) + " " +
                context.getString(R.string.servingsplural);
    }

    @Override
    public void logOmniture(Omniture.TrackerBatch batch) {
        TrackedRecipe trackedRecipe = getModifiedItem();
        Recipe recipe = trackedRecipe.getRecipe();
        // Defaults to WW_RECIPE; member recipes are logged as MEMBER_RECIPE.
        Omniture.TrackedItemType type = Omniture.TrackedItemType.WW_RECIPE;
        if (recipe.isMemberRecipe())
            type = Omniture.TrackedItemType.MEMBER_RECIPE;

        // The final flag is true when the original servings differ from the picked quantity
        // carried by a fresh copy.
        batch.add(recipe.getId(), recipe.getName(), type, trackedRecipe.getTimeOfDay(),
            isTimeOfDayAltered(), item.getServings() != getModifiedItem().getServings());
    }

    @Override
    public int track(Context context, String referringClass) {
        final String referrer = Utils.getReferrer(referringClass);
        final boolean online = EnvUtil.hasConnectivity(context);
        TrackedRecipe trackedRecipe = getModifiedItem();

        // If recipe is in the tracker, log original delete entry
        if (item.isAlreadyTracked()) {
            // The delete entry for the earlier tracking goes the same way as the add below: queued
            // when offline, sent when online.
            final ItemEntry rparams = getDeleteEntry(context, trackedRecipe, referrer);
            if (!online)
                addOffline(context, rparams);
            else
                WWApplication.getInstanceWS().SetTrackerRecipeEntry(rparams);
        }

        // Built from the modified copy, so it carries the picked servings and the points computed
        // from them.
        final ItemEntry recipeparams = getAddEntry(context, trackedRecipe, referrer);

        final int result;
        // Online, 0 is returned once the add call has been made; offline, the entry is queued and
        // 6060 is returned.
        if (online) {
            WWApplication.getInstanceWS().SetTrackerRecipeEntry(recipeparams);
            result = 0;
        }
        else {
            addOffline(context, recipeparams);
            result = 6060;
        }

        return result;
    }

    @Override
    public void addOffline(Context context, ItemEntry params) {
        // Queued under the RECIPE type with code 21.
        WWUntracked.addOffline(context, WWUntracked.UntrackedType.RECIPE, 21, params);
    }

    @Override
    public void addToFavorites(Context context) {
        if (!item.isFavorite()) {
            final ItemEntry params = new ItemEntry();
            params.Id = item.getItemId();
            params.Dirty = Globals.DirtyState.ADD.toString();
            params.Referrer = Utils.getReferrer(context);

            // Save the favorite locally before calling the service
            RecipeEntry recipeEntry = new RecipeEntry(item, Globals.DirtyState.ADD);
            // The local row is created first and set to status 'A' by its id. A SQLException is
            // only logged, and the service call still goes ahead.
            FavoriteRecipe favoriteRecipe = new FavoriteRecipe(recipeEntry, WWApplication.getUserState().getUsername());
            try {
                WWApplication.getDatabase().getFavoriteRecipeDao().create(favoriteRecipe);
                WWApplication.getDatabase().execSQL("update recipe_favorite set status = 'A' where id = " + favoriteRecipe.getId());
            }
            catch (SQLException e) {
                Log.e(getClass().getSimpleName(), "Could not save temporary favorite record", e);
            }

            // Favorites reload only if SetFavoriteRecipe succeeds. When both succeed, cached
            // tracked entries for the item are removed; otherwise the local row is deleted again.
            if (WWThreadPoolExecutor.getWS().SetFavoriteRecipe(params) && WWWebServices.loadFavorites()) {
                TrackedCache.removeAll(item.getItemId());
            }
            else {
                WWApplication.getDatabase().getFavoriteRecipeDao().delete(favoriteRecipe.getId());
            }
        }
    }
    
    @Override
    public void removeFromFavorites(Context context) {
        // Runs only for a current favorite. The rows are marked 'I' first and are deleted for this
        // item and user only after the service call and the reload both succeed.
        if (item.isFavorite()) {
            final TrackedRecipe trackedRecipe = item;
            final ItemEntry params = new ItemEntry();
            params.Id = trackedRecipe.getItemId();
            params.Dirty = Globals.DirtyState.DELETE.toString();
            params.Referrer = Utils.getReferrer(context);

            // Mark the favorite inactive locally before calling the service
            WWApplication.getDatabase().execSQL("update recipe_favorite set status = 'I' where item_id = " + item.getItemId());

            if (WWThreadPoolExecutor.getWS().SetFavoriteRecipe(params) && WWWebServices.loadFavorites()) {
                WWApplication.getDatabase().delete("recipe_favorite", "item_id = ? and username = ?", new String[] {String.valueOf(trackedRecipe.getItemId()), WWApplication.getUserState().getUsername()});
            }
        }
    }

    @Override
    protected ItemEntry getAddEntry(Context context, TrackedRecipe trackedRecipe, String referrer) {
        final Recipe recipe = trackedRecipe.getRecipe();
        final ItemEntry recipeparams = new ItemEntry();
        recipeparams.Id = recipe.getId();
        recipeparams.Name = recipe.getName();
        recipeparams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
        recipeparams.TimeDay = trackedRecipe.getTimeOfDay();
        recipeparams.Dirty = "1";
        recipeparams.IsMemberFood = Boolean.toString(recipe.isMemberRecipe());
        // ServingCount and Points both follow the picked portion: the copy's servings come from
        // it, and getPoints multiplies by it.
        recipeparams.ServingCount = String.valueOf(trackedRecipe.getServings());
        recipeparams.Points = Integer.toString(getPoints());
        recipeparams.Referrer = referrer;
        recipeparams.IsRecipe = true;
        return recipeparams;
    }
    
    @Override
    protected ItemEntry getDeleteEntry(Context context, TrackedRecipe trackedRecipe, String referrer) {
        // Date and name come from the passed copy, while servings and time of day come from the
        // original item, so the entry describes what was tracked before the edit.
        final TrackedRecipe originalRecipe = item;
        Recipe recipe = trackedRecipe.getRecipe();
        final ItemEntry rparams = new ItemEntry();
        rparams.Date = trackedRecipe.getRecordDate();
        rparams.Id = recipe.getId();
        if (recipe.isCore())
            rparams.IsCore = "Y";
        else
            rparams.IsCore = "N";
        rparams.ServingCount = "" + originalRecipe.getServings();
        rparams.Name = recipe.getName();
        rparams.TimeDay = originalRecipe.getTimeOfDay();
        // Points here is the recipe's per-serving value, not a total for the servings.
        rparams.Points = "" + (recipe.getPointsPerServing());
        rparams.Dirty = "3";
        rparams.Referrer = referrer;
        return rparams;
    }
    
    private class SelectPortionListener implements ServingsPortionPickerDialog.OnDialogSetListener {

        @Override
        public void onDialogSet(float servingCount, long portionIdx) {
            portion.setPortionSize(FractionUtil.getDisplayString(servingCount));
            portion.setQuantity(servingCount);
            servingsView.setText(getServingsText(servingsView.getContext()));    
        
            // setChanged is needed first, since notifyObservers calls no observer unless the
            // changed flag is set.
            setChanged();
            notifyObservers();
            clearChanged();
        }
    }
}
