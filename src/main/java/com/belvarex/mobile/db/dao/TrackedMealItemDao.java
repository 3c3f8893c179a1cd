/*
 * Declares a TrackedMealItem DAO that lists the items of a tracked record and checks
 * isSimplyFilling by foodCalcSeq.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.TrackedMealItem;

import java.util.List;

public interface TrackedMealItemDao extends Dao<TrackedMealItem, Long> {
    List<TrackedMealItem> getMealItems(long recordId);

    boolean isSimplyFilling(long foodCalcSeq);
}
