/*
 * Declares a Portion DAO that fetches one portion by food id and sequence, all portions of a food,
 * or a PortionDef by portion set code.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.Portion;
import com.belvarex.mobile.db.model.PortionDef;

import java.util.List;

public interface PortionDao extends Dao<Portion, Long> {
    Portion getPortion(long foodId, long portionSeq);

    PortionDef getPortionDef(String portionSetCode);

    List<Portion> getPortions(long foodId);
}
