/*
 * Tests whether a featured recipe ingredient row exists locally, keyed by recipe_id together with
 * sequence. A query failure is logged and reported as absent.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.FeaturedRecipeIngredientDao;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;

import java.sql.SQLException;

public class FeaturedRecipeIngredientDaoImpl extends BaseDaoImpl<FeaturedRecipeIngredient, Long>
                                                implements FeaturedRecipeIngredientDao {

    public FeaturedRecipeIngredientDaoImpl(final ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, FeaturedRecipeIngredient.class);
    }

    @Override
    public boolean isLocal(final long recipeId, final int sequence) {
        try {
            QueryBuilder<FeaturedRecipeIngredient, Long> queryBuilder = queryBuilder();
            Where<FeaturedRecipeIngredient, Long> where = queryBuilder.where();
            where.eq("recipe_id", recipeId).and().eq("sequence", sequence);
            // Both recipe_id and sequence must match. Any number of matching rows above zero gives
            // true.
            return queryBuilder.countOf() > 0L;
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "isLocal error", e);
        }
        // Only an SQLException reaches this line, so an error looks the same as a missing
        // ingredient.
        return false;
    }

}
