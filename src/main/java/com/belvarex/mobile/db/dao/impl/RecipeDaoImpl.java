/*
 * Supplies the recipe-specific select list that BaseItemDaoImpl uses for member queries, mapping
 * recipe columns onto shared column aliases.
 */
package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.RecipeDao;
import com.belvarex.mobile.db.model.Recipe;

import java.sql.SQLException;

public class RecipeDaoImpl extends BaseItemDaoImpl<Recipe> implements RecipeDao {

    public RecipeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Recipe.class);
    }

    @Override
    protected QueryBuilder<Recipe, Long> getMembersQueryBuilder() throws SQLException {
        // Servings, satisfaction_indicator and has_image are fixed constants; favorite is 1 only
        // when status is 'A', so a null status from an unmatched left join gives 0.
        return queryBuilder()
        		.selectRaw("recipe_name as name", "POINT_PER_SERVING_PV2 as points", "1 as servings", "0 as satisfaction_indicator", "CASE WHEN status = 'A' THEN 1 ELSE 0 END as favorite", "0 as has_image")
        		.leftJoin(WWApplication.getDatabase().getFavoriteRecipeDao().queryBuilder());    
    }

}
