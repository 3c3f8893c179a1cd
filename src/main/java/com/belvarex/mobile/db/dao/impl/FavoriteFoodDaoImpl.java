/*
 * Serves favorite foods. It can rebuild a favorite's portion with its saved servings, and it
 * searches favorites through a bundled SQL asset instead of the shared query builder. The search
 * binds a LIKE pattern and the current user's name as named parameters into
 * find-favorite-foods.sql.
 */
package com.belvarex.mobile.db.dao.impl;

import android.database.Cursor;

import com.dratanex.util.MapBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.FavoriteFoodDao;
import com.belvarex.mobile.db.dao.FoodDao;
import com.belvarex.mobile.db.model.FavoriteFood;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.StringUtil;

import java.sql.SQLException;
import java.util.Map;

public class FavoriteFoodDaoImpl extends BaseFavoriteDaoImpl<FavoriteFood>
                                    implements FavoriteFoodDao {

    public FavoriteFoodDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FavoriteFood.class);
    }

    @Override
    public FoodDao getFavoritesItemDao() {
        // The food DAO is fetched from the application database on each call.
        return WWApplication.getDatabase().getFoodDao();
    }

    @Override
    public Portion getFavoritePortion(long id) {
        // A favorite must exist for id, because the result is dereferenced at once.
        FavoriteFood favorite = getFor(id);
        Portion portion = favorite.getPortion();
        // The stored portion is reused, but its size text and quantity are overwritten with the
        // favorite's servings. The caller therefore sees the saved amount, for example 1.5 shown
        // as its fraction display string.
        portion.setPortionSize(FractionUtil.getDisplayString(favorite.getServings()));
        portion.setQuantity(favorite.getServings());
        return portion;
    }

    @Override
    public Cursor getFavoritesCursor(String query) {
        // An empty query matches everything through a bare %. Otherwise apostrophes are doubled
        // and the text is wrapped, so o'clock becomes %o''clock%.
        String constraint = StringUtil.isEmpty(query)
                ? "%" : "%" + query.replaceAll("'", "''") + "%";
        // The username ties the search to the current user state, so it must be set before this
        // runs.
        Map<String, Object> paramMap = new MapBuilder<String, Object>()
                .put("constraint", constraint)
                .put("username", WWApplication.getUserState().getUsername())
                .toMap();
        return WWApplication.getDatabase().queryFromAssets("find-favorite-foods.sql",
                paramMap);
    }

    @Override
    protected QueryBuilder<FavoriteFood, Long> getFavoritesQueryBuilder() throws SQLException {
        return null;
    }
}
