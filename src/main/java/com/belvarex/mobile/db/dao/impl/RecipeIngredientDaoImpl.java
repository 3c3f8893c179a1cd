/*
 * Checks whether a recipe ingredient, keyed by recipe id and ingredient sequence, already has a
 * row in the local database.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.RecipeIngredientDao;
import com.belvarex.mobile.db.model.RecipeIngredient;

import java.sql.SQLException;

public class RecipeIngredientDaoImpl extends BaseDaoImpl<RecipeIngredient, Long> implements RecipeIngredientDao {

    public RecipeIngredientDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, RecipeIngredient.class);
    }

    /**
     * Counts rows matching both keys, so a duplicate still reads as true; an SQLException is
     * logged and the default false is returned, so callers cannot tell an error from absence.
     */
    @Override
    public boolean isLocal(long recipeId, int ingraSeq) {
        boolean local = false;
        try {
            local = queryBuilder().where()
                    .eq("recipe_id", recipeId)
                    .and().eq("ingra_seq", ingraSeq)
		            .countOf() > 0;

        } catch (SQLException e) {
            Log.e(RecipeIngredientDaoImpl.class.getSimpleName(), "isLocal error", e);
        }
        return local;
    }
}
