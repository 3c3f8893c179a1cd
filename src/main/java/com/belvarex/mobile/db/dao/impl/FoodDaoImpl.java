package com.belvarex.mobile.db.dao.impl;

import com.dratanex.util.LogIt;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.FoodDao;
import com.belvarex.mobile.db.dao.PortionDao;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Portion;

import java.sql.SQLException;

public class FoodDaoImpl extends BaseItemDaoImpl<Food>
                        implements FoodDao {

    public FoodDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Food.class);
    }

    /**
     * Not implemented for food items.  Use {@link #createIfNotExists(Object)} instead.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(Food data) throws SQLException {
        throw new RuntimeException("use createIfNotExists()");
    }

    @Override
    public int create(Food data) throws SQLException {
        // express inserts get a negative ID so they do not overlap with the master food list
        if (data.getId() == 0) {
            int points = data.getPoints(); // preserve points while assigning the ID
            data.setId(getNextExpressId());
            data.setPoints(points);
            data.setIsExpress(true);
        }

        return super.create(data);
    }

    /**
     * Express foods use negative ID's to distinguish them from the master food list:
     * {@code id = min(min(existing ID's), 0) - 1}
     *
     * @return A unique negative ID for the express item.
     * @throws SQLException Select failed.
     */
    private synchronized long getNextExpressId() throws SQLException {
        // Worked example: with existing IDs {5, 12} this yields -1. With {-3, 7} it yields -4.
        // Each new express ID is one below the lowest ID present.
        DatabaseConnection connection = getConnectionSource().getReadOnlyConnection();
        try {
            return connection.queryForLong(
                "select min(coalesce(min(food_item_id), 0), 0) - 1 from food_item");
        } finally {
            getConnectionSource().releaseConnection(connection);
        }
    }

    /**
     * Finds express item based on food name and points.
     */
    @Override
    public Food findExistingExpressFood(Food food) {
        return findExistingExpressFood(food.getName(), food.getPoints());
    }

    /**
     * Finds express item based on food name and points.
     */
    @Override
    public Food findExistingExpressFood(String name, int points) {
        // Apostrophes are doubled before comparing, e.g. "50% o'clock" becomes
        // "50% o''clock".
        String escapeRegex = "(\\%)";
        String filterPercent = name.replaceAll(escapeRegex, "%$1");
        String filterQuote = name.replaceAll("(\\')", "'$1");

        Food food = null;
        try {
            QueryBuilder<Food, Long> builder = queryBuilder();
            // Only negative IDs are searched, so master-list foods never match. Each food's points
            // are encrypted under its own id, so they are compared as values. Returns null on no
            // match or error.
            Where<Food, Long> where = builder.where();
            where.eq("food_item_name", filterQuote).and();
            where.lt("food_item_id", 0);
            for (Food express : builder.query()) {
                if (express.getPoints() == points) {
                    food = express;
                    break;
                }
            }
        } catch (SQLException e) {
            LogIt.e(this, "Could not find express item", e);
        }
        return food;
    }

    @Override
    public Portion getDefaultPortion(long id) {
        Portion portion;
        try {
            PortionDao dao = DaoManager.createDao(getConnectionSource(), Portion.class);
            QueryBuilder<Portion, ?> builder = dao.queryBuilder();
            Where<?, ?> where = builder.where();
            where.eq("food_item_id", id).and().eq("default_portion_flag", "Y");

            portion = builder.queryForFirst();
        } catch (SQLException e) {
            LogIt.e(this, "could not load portion", e);
            portion = null;
        }
        return portion;
    }

    @Override
    protected QueryBuilder<Food, Long> getMembersQueryBuilder() throws SQLException {
        // For the name, null manufacturer or brand parts drop out and ltrim removes the leading
        // space. Example: no manufacturer, brand "Brand X", food "Bar" gives "Brand X Bar". Status
        // 'A' rows use stored points and servings. Other rows use pv2_point_off and 1 serving.
        return queryBuilder()
            .selectRaw(
                "ltrim(coalesce(manufacturer_desc || ' ', '') || coalesce(brand_name || ' ', '') || coalesce(wwi_food_item_name, food_item_name)) as name",
                "case when status = 'A' then points else pv2_point_off end as points",
                "case when status = 'A' then servings else 1 end as servings",
                "CASE WHEN status = 'A' THEN 1 ELSE 0 END as favorite",
                "0 as has_image")
            .leftJoin(WWApplication.getDatabase().getFoodManufacturerDao().queryBuilder())
            .leftJoin(WWApplication.getDatabase().getFavoriteFoodDao().queryBuilder());
    }
}
