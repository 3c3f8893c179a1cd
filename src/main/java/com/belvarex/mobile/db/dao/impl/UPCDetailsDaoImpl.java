/*
 * Loads UPC details for the current user, either by the table's id column or by UPC string,
 * returning the first match.
 */
package com.belvarex.mobile.db.dao.impl;

import com.dratanex.util.LogIt;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.UPCDetailsDao;
import com.belvarex.mobile.db.model.UPCDetails;

import java.sql.SQLException;

public class UPCDetailsDaoImpl extends BaseDaoImpl<UPCDetails, Long> implements UPCDetailsDao {

    public UPCDetailsDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, UPCDetails.class);
    }

    /**
     * The id column name is read from ORMLite's table info rather than written out; null comes
     * back, after logging, when no row matches or the query fails.
     */
    @Override
    public UPCDetails getDetails(long foodId) {
        UPCDetails details = null;
        try {
            details = queryForFirst(queryBuilder().where()
            		.eq(getTableInfo().getIdField().getColumnName(), foodId)
            		.and().eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
            		.prepare());
        } catch (SQLException e) {
            LogIt.e(this, "could not load upc details", e);
        }
        return details;
    }

    /**
     * Matches the upc string exactly together with the current username; no match or an
     * SQLException yields null.
     */
    @Override
    public UPCDetails getDetails(String upc) {
        UPCDetails details = null;
        try {
            details = queryForFirst(queryBuilder()
            		.where().eq("upc", upc).and().eq("username", new SelectArg(WWApplication.getUserState().getUsername())).prepare());
        } catch (SQLException e) {
        	LogIt.e(this, "could not load upc details", e);
        }
        return details;
    }

}
