package com.belvarex.mobile.db.dao.impl;

import android.database.DatabaseUtils;

import com.dratanex.util.LogIt;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.FoodManufacturerDao;
import com.belvarex.mobile.db.model.FoodManufacturer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FoodManufacturerDaoImpl extends BaseDaoImpl<FoodManufacturer, Long>
                                                    implements FoodManufacturerDao {

    public FoodManufacturerDaoImpl(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FoodManufacturer.class);
    }

    @Override
    public FoodManufacturer queryForDescription(String name) {
        // The sql escape utility is used to escape apostrophe characters.  It returns the
        // string with a wrapping character, usually the apostrophe.  To get the escaped
        // string, this method trims off the beginning and end of the string.
        final String escapedName = DatabaseUtils.sqlEscapeString(name);
        // Example: "O'Brien" escapes to "'O''Brien'" and trims to "O''Brien".
        final String trimmed = escapedName.substring(1, escapedName.length() - 1);

        final List<FoodManufacturer> manufacturers = new ArrayList<>(1);

        try {
            manufacturers.addAll(this.queryForEq("manufacturer_desc", trimmed));
        } catch (final SQLException e) {
            LogIt.e(this, e);
        }

        // Returns the first matching manufacturer, or null when none matches or the query fails.
        return manufacturers.isEmpty() ? null : manufacturers.get(0);
    }
}
