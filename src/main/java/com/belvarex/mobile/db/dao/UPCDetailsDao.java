/*
 * Declares a UPCDetails DAO that looks up details either by numeric id or by UPC string.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.UPCDetails;

public interface UPCDetailsDao extends Dao<UPCDetails, Long> {
    UPCDetails getDetails(long upcId);

    UPCDetails getDetails(String upc);
}
