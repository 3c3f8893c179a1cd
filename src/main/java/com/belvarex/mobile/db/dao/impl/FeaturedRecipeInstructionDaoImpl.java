/*
 * Tests whether a featured recipe instruction row exists locally, matching it on recipe_id and
 * sequence. SQL errors are logged and turned into false instead of being thrown.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.FeaturedRecipeInstructionDao;
import com.belvarex.mobile.db.model.FeaturedRecipeInstruction;

import java.sql.SQLException;

public class FeaturedRecipeInstructionDaoImpl extends BaseDaoImpl<FeaturedRecipeInstruction, Long>
                                                implements FeaturedRecipeInstructionDao {

    public FeaturedRecipeInstructionDaoImpl(final ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, FeaturedRecipeInstruction.class);
    }

    @Override
    public boolean isLocal(final long recipeId, final int sequence) {
        try {
            QueryBuilder<FeaturedRecipeInstruction, Long> queryBuilder = queryBuilder();
            Where<FeaturedRecipeInstruction, Long> where = queryBuilder.where();
            where.eq("recipe_id", recipeId).and().eq("sequence", sequence);
            // One or more rows with both keys matching gives true. Zero matches gives false.
            return queryBuilder.countOf() > 0L;
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "isLocal error", e);
        }
        // Reached only after a logged SQLException, which callers cannot tell apart from a missing
        // instruction.
        return false;
    }

}
