/*
 * Gives favorite activities to the shared favorites base class by naming the activity item DAO and
 * supplying a query builder. The query left-joins the activity table and selects the same four
 * columns the meal and recipe favorites select.
 */
package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.ActivityDao;
import com.belvarex.mobile.db.dao.FavoriteActivityDao;
import com.belvarex.mobile.db.model.FavoriteActivity;

import java.sql.SQLException;

public class FavoriteActivityDaoImpl extends BaseFavoriteDaoImpl<FavoriteActivity>
                                    implements FavoriteActivityDao {

    public FavoriteActivityDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FavoriteActivity.class);
    }

    @Override
    public ActivityDao getFavoritesItemDao() {
        // The item DAO comes from the application-wide database, so it is looked up again on each
        // call.
        return WWApplication.getDatabase().getActivityDao();
    }

    @Override
    protected QueryBuilder<FavoriteActivity, Long> getFavoritesQueryBuilder() throws SQLException {
        // Activities have no satisfaction indicator or image, so both are constant 0. is_member is
        // 1 when the joined exercise row has a username, and 0 when it has none or the left join
        // found no row.
        return queryBuilder()
                .selectRaw("exer_name as name", "0 as satisfaction_indicator",
                        "case when exercise.username is null then 0 else 1 end as is_member",
                        "0 as has_image")
                .leftJoin(getFavoritesItemDao().queryBuilder());
    }
}
