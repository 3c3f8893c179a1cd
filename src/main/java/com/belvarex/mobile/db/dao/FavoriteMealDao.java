/*
 * Declares the favorites DAO for FavoriteMeal records, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.FavoriteMeal;

public interface FavoriteMealDao extends BaseFavoriteDao<FavoriteMeal> {
}
