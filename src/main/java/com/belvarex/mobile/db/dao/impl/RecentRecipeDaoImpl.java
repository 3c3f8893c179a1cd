/*
 * Ties the inherited recent-item data access of BaseRecentDaoImpl to RecentRecipe rows, adding no
 * queries of its own.
 */
package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.RecentRecipeDao;
import com.belvarex.mobile.db.model.RecentRecipe;

import java.sql.SQLException;

public class RecentRecipeDaoImpl extends BaseRecentDaoImpl<RecentRecipe> implements RecentRecipeDao {

    private static final String TAG = RecentRecipeDaoImpl.class.getSimpleName();

    public RecentRecipeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        // The entity class picks which table the inherited methods read and write.
        super(connectionSource, RecentRecipe.class);
    }

}
