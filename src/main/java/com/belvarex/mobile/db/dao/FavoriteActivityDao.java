/*
 * Declares the favorites DAO for FavoriteActivity records, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.FavoriteActivity;

public interface FavoriteActivityDao extends BaseFavoriteDao<FavoriteActivity> {
}
