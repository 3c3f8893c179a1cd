/*
 * Declares a FoodManufacturer DAO that adds a lookup by the manufacturer's description.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.FoodManufacturer;

public interface FoodManufacturerDao extends Dao<FoodManufacturer, Long> {
    FoodManufacturer queryForDescription(String mfgName);
}
