/*
 * Binds the tracked-item data access inherited from BaseTrackedDaoImpl to TrackedRecipe rows; it
 * declares no queries of its own.
 */
package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.TrackedRecipeDao;
import com.belvarex.mobile.db.model.TrackedRecipe;

import java.sql.SQLException;

public class TrackedRecipeDaoImpl extends BaseTrackedDaoImpl<TrackedRecipe> implements TrackedRecipeDao  {
    private static final String TAG = TrackedRecipeDaoImpl.class.getSimpleName();

    /**
     * The entity class chooses the table the inherited methods use.
     */
    public TrackedRecipeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TrackedRecipe.class);
    }
    
}
