/*
 * Declares the favorites DAO for FavoriteFood records, adding a favorite-portion lookup by food
 * id.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.FavoriteFood;
import com.belvarex.mobile.db.model.Portion;

public interface FavoriteFoodDao extends BaseFavoriteDao<FavoriteFood> {
    Portion getFavoritePortion(long foodId);
}
