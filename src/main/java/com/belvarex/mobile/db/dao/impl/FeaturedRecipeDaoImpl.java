/*
 * Looks up featured recipes by recipe_id, either as a presence test or by loading the first
 * matching row. Both methods log any SQLException and swallow it, so callers get false or null
 * instead of an exception.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.FeaturedRecipeDao;
import com.belvarex.mobile.db.model.FeaturedRecipe;

import java.sql.SQLException;

public class FeaturedRecipeDaoImpl extends BaseDaoImpl<FeaturedRecipe, Long>
                                    implements FeaturedRecipeDao {

    public FeaturedRecipeDaoImpl(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FeaturedRecipe.class);
    }

    @Override
    public boolean isLocal(final long recipeId) {
        try {
            QueryBuilder<FeaturedRecipe, Long> queryBuilder = queryBuilder();
            Where<FeaturedRecipe, Long> where = queryBuilder.where();
            where.eq("recipe_id", recipeId);
            // Counts rows instead of loading them, so any match, even duplicate rows, gives true.
            return queryBuilder.countOf() > 0L;
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "isLocal error", e);
        }
        // Reached only after a logged SQLException, so a failed query reads the same as a recipe
        // that is not stored locally.
        return false;
    }

    @Override
    public FeaturedRecipe get(final long recipeId) {
        FeaturedRecipe featured = null;

        try {
            QueryBuilder<FeaturedRecipe, Long> queryBuilder = queryBuilder();
            Where<FeaturedRecipe, Long> where = queryBuilder.where();
            where.eq("recipe_id", recipeId);
            // If several rows share the recipe_id, the first one returned wins. If none match,
            // featured stays null.
            featured = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            // just log and return null
            Log.e(getClass().getSimpleName(), "Could not load featured recipe", e);
        }

        return featured;
    }
}
