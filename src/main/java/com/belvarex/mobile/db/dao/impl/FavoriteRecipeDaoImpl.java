/*
 * Gives favorite recipes to the shared favorites base class by naming the recipe item DAO and
 * supplying a recipe select joined to the recipe table.
 */
package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.FavoriteRecipeDao;
import com.belvarex.mobile.db.dao.RecipeDao;
import com.belvarex.mobile.db.model.FavoriteRecipe;

import java.sql.SQLException;

public class FavoriteRecipeDaoImpl extends BaseFavoriteDaoImpl<FavoriteRecipe>
                                    implements FavoriteRecipeDao {

    public FavoriteRecipeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FavoriteRecipe.class);
    }

    @Override
    public RecipeDao getFavoritesItemDao() {
        return WWApplication.getDatabase().getRecipeDao();
    }

    @Override
    protected QueryBuilder<FavoriteRecipe, Long> getFavoritesQueryBuilder() throws SQLException {
        // Recipes have no satisfaction indicator or image here, so both read 0. is_member is 1
        // only when the left-joined recipe row has a username.
        return queryBuilder().selectRaw("recipe_name as name", "0 as satisfaction_indicator",
                "case when recipe.username is null then 0 else 1 end as is_member",
                "0 as has_image")
                .leftJoin(getFavoritesItemDao().queryBuilder());
    }
}
