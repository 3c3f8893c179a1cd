/*
 * Represents a recipe entry saved in recipe_tracked, extending RecipeRecord with a time of day.
 * The static load method builds an instance from a source picked by ModelOrigin, following the
 * same pattern as TrackedMeal.load. toXmlString fills an XML recipe template from the given Recipe
 * and this record. Unlike the meal version, the record date is passed through unchanged and the
 * filled template is returned without whitespace stripping.
 */
package com.belvarex.mobile.db.model;

import android.content.Context;
import android.util.Log;

import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.TrackedRecipeDaoImpl;
import com.belvarex.mobile.model.CardItemRecipe;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.model.RecipeEntry;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

@DatabaseTable(daoClass = TrackedRecipeDaoImpl.class, tableName = "recipe_tracked")
public class TrackedRecipe extends RecipeRecord implements MultiAddItem, TrackedItem, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = TrackedRecipe.class.getSimpleName();

    /**
     * Persisted time of day, taken from the RecipeEntry in the constructor or from the unsynced
     * entry in load.
     */
    @DatabaseField(columnName = "timeOfDay")
    private int timeOfDay;

    public TrackedRecipe() {
        super();
    }

    public TrackedRecipe(RecipeEntry recipeEntry, String username) {
        super(recipeEntry, username);
        timeOfDay = recipeEntry.getTimeDay();
    }

    @Override
    public boolean isAlreadyTracked() {
        // A positive id is treated as a saved row; zero or a negative id counts as not yet
        // tracked.
        return getId() > 0;
    }

    @Override
    public int getTimeOfDay() {
        return timeOfDay;
    }

    public void setTimeOfDay(int timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /**
     * The name comes from the passed Recipe, while points, item id, time of day and date come from
     * this record. The template path is templates/ + prefix + recipe.xml, so an empty prefix reads
     * templates/recipe.xml.
     */
    public String toXmlString(final Context ctx, final Recipe recipe, String templateNamePrefix) {
        Map<String, Object> params = new MapBuilder<String, Object>()
                .put(new Object[]{"name", recipe.getName()},
                        new Object[]{"timeDay", this.getTimeOfDay()},
                        new Object[]{"dirtyState", 0},
                        new Object[]{"isCore", "False"},
                        new Object[]{"isExpress", StringUtil.capitalize(Boolean.toString(isExpress()))},
                        new Object[]{"id", this.getItemId()},
                        new Object[]{"name", recipe.getName()},
                        new Object[]{"isDirty", StringUtil.capitalize(Boolean.toString(false))},
                        new Object[]{"points", this.getPoints()},
                        new Object[]{"recordDate", this.getRecordDate()})
                .toMap();
        return Utils.fillTemplate(ctx, "templates/" + templateNamePrefix + "recipe.xml", params);
    }

    @Override
    public CardItemRecipe getCardItem() {
        return new CardItemRecipe(this);
    }

    /**
     * Returns an instance for the id read according to origin, or null when the source row is
     * missing or the unsynced entry cannot be used. Apart from TRACKED, the result is a new
     * unsaved object dated with today's tracker date. An SQLException is logged and the value
     * assigned so far is returned.
     */
    public static TrackedRecipe load(long recipeId, ModelOrigin origin) {
        TrackedRecipe trackedItem = null;

        try {
            switch (origin) {
                case TRACKED:
                    // Returns the stored row directly, which is null when no row has this id.
                    trackedItem = WWApplication.getDatabase().getTrackedRecipeDao().queryForId(recipeId);
                    break;

                case FAVORITES:
                    // Favorite and recent sources copy item id, points and servings; time of day
                    // keeps its default.
                    FavoriteRecipe favoriteItem = WWApplication.getDatabase().getFavoriteRecipeDao().queryForId(recipeId);
                    if (favoriteItem == null)
                        return null;
                    trackedItem = new TrackedRecipe();
                    trackedItem.setItemId(favoriteItem.getItemId());
                    trackedItem.setPoints(favoriteItem.getPoints());
                    trackedItem.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    trackedItem.setServings(favoriteItem.getServings());
                    break;

                case RECENT:
                    RecentRecipe recentItem = WWApplication.getDatabase().getRecentRecipeDao().queryForId(recipeId);
                    if (recentItem == null)
                        return null;
                    trackedItem = new TrackedRecipe();
                    trackedItem.setItemId(recentItem.getItemId());
                    trackedItem.setPoints(recentItem.getPoints());
                    trackedItem.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    trackedItem.setServings(recentItem.getServings());
                    break;

                case UNSYNCD:
                    try {
                        // The entry is used as a plain ItemEntry, and its Id selects the catalog
                        // recipe.
                        ItemEntry entry = WWUntracked.getUnsyncedItem(recipeId);
                        Recipe recipe = WWApplication.getDatabase().getRecipeDao().queryForId(entry.Id);
                        if (recipe == null) {
                            Log.e(TAG, "Could not find item " + recipeId + " of origin " + origin);
                            return null;
                        }
                        trackedItem = new TrackedRecipe();
                        trackedItem.setItemId(recipe.getId());
                        trackedItem.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                        trackedItem.setTimeOfDay(entry.TimeDay);
                        // Servings are parsed first, so an unparseable point string leaves
                        // servings set and points unset, while an unparseable serving string
                        // leaves both unset.
                        try {
                            trackedItem.setServings(Float.parseFloat(entry.ServingCount));
                            trackedItem.setPoints(Integer.parseInt(entry.Points));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Could not parse serving count: " + entry.ServingCount);
                        }
                    } catch (ClassCastException e) {
                        Log.e(TAG, "Not a food item entry type for unsynced id " + recipeId);
                        return null;
                    }
                    break;

                default:
                    // Any other origin treats the id as a catalog recipe id.
                    Recipe r = WWApplication.getDatabase().getRecipeDao().queryForId(recipeId);
                    if (r == null) {
                        Log.e(TAG, "Could not find item " + recipeId + " of origin " + origin);
                        return null;
                    }
                    // A favorite recipe is reloaded through its favorite record, so the favorite's
                    // points and servings apply instead of the catalog values.
                    if (r.isFavorite()) {
                        FavoriteRecipe favorite = WWApplication.getDatabase().getFavoriteRecipeDao().getFor(recipeId);
                        return load(favorite.getId(), ModelOrigin.FAVORITES);
                    }
                    trackedItem = new TrackedRecipe();
                    trackedItem.setItemId(r.getId());
                    // Points are the recipe's per-serving points rounded by Utils.WWMathRound,
                    // with one serving; unlike TrackedMeal, no food-system check is made here.
                    trackedItem.setPoints(Utils.WWMathRound(r.getPointsPerServing()));
                    trackedItem.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
                    trackedItem.setServings(1);
                    break;
            }
        } catch (SQLException e) {
            Log.e(TAG, "Could not load recipe item", e);
        }

        return trackedItem;
    }

}
