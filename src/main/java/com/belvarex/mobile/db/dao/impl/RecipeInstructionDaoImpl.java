/*
 * Checks whether a recipe instruction step, keyed by recipe id and instruction sequence, already
 * has a row in the local database.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.RecipeInstructionDao;
import com.belvarex.mobile.db.model.RecipeInstruction;

import java.sql.SQLException;

public class RecipeInstructionDaoImpl extends BaseDaoImpl<RecipeInstruction, Long> implements RecipeInstructionDao {

    public RecipeInstructionDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, RecipeInstruction.class);
    }

    /**
     * True when at least one row matches both the recipe id and the step number; on an
     * SQLException the error is logged and false comes back, the same as when nothing matches.
     */
    @Override
    public boolean isLocal(long recipeId, int instSeq) {
        boolean local = false;
        try {
            local = queryBuilder().where()
                    .eq("recipe_id", recipeId)
                    .and().eq("inst_seq", instSeq)
                    .countOf() > 0;
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "isLocal error", e);
        }
        return local;
    }
}
