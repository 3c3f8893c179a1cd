/*
 * Gives favorite meals to the shared favorites base class by naming the meal item DAO and
 * supplying a meal-specific select. The select is left-joined to the meal table.
 */
package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.FavoriteMealDao;
import com.belvarex.mobile.db.dao.MealDao;
import com.belvarex.mobile.db.model.FavoriteMeal;

import java.sql.SQLException;

public class FavoriteMealDaoImpl extends BaseFavoriteDaoImpl<FavoriteMeal>
                                    implements FavoriteMealDao {

    public FavoriteMealDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FavoriteMeal.class);
    }

    @Override
    public MealDao getFavoritesItemDao() {
        return WWApplication.getDatabase().getMealDao();
    }

    @Override
    protected QueryBuilder<FavoriteMeal, Long> getFavoritesQueryBuilder() throws SQLException {
        // Unlike activities and recipes, meals report their real satisfaction indicator and
        // has_image from the joined meal row. is_member is 1 only when that row has a username.
        return queryBuilder()
                .selectRaw("meal_name as name", "SATISFACTION_INDICATOR as satisfaction_indicator",
                        "case when meal.username is null then 0 else 1 end as is_member",
                        "`meal`.has_image as has_image")
                .leftJoin(getFavoritesItemDao().queryBuilder());
    }
}
