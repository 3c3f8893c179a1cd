/*
 * Stores Activity rows, giving a new row that arrives with id 0 a fresh negative id computed from
 * the exercise table before the insert. It also shapes the member query so exer_name appears as
 * name, with points, satisfaction_indicator and has_image fixed at 0, so that BaseItemDaoImpl's
 * member cursor can sort on name.
 */
package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.belvarex.mobile.db.dao.ActivityDao;
import com.belvarex.mobile.db.model.Activity;

import java.sql.SQLException;

public class ActivityDaoImpl extends BaseItemDaoImpl<Activity> implements ActivityDao {
    public ActivityDaoImpl(ConnectionSource source) throws SQLException {
        super(source, Activity.class);
    }

    public int create(Activity data) throws SQLException {
        if (data.getId() == 0) {
            // Only id 0 is replaced; a caller-supplied nonzero id is inserted as given.
            data.setId(getNextExpressId());
        }
        return super.create(data);
    }

    private synchronized long getNextExpressId() throws SQLException {
        DatabaseConnection connection = getConnectionSource().getReadOnlyConnection();
        try {
            // Yields one below the smallest id after capping it at 0: an empty table gives -1, a
            // smallest id of 5 gives -1, and a smallest id of -3 gives -4. Because these ids are
            // negative, the id > 0 condition in configMembersWhere leaves such rows out of the
            // member cursor.
            return connection.queryForLong("select min(coalesce(min(exer_id), 0), 0) - 1 from exercise");
        } finally {
            getConnectionSource().releaseConnection(connection);
        }
    }

    protected QueryBuilder<Activity, Long> getMembersQueryBuilder() throws SQLException {
        // ORMLite appends these raw columns to the table columns and _id that getMembersCursor
        // adds later, so one statement selects both sets.
        return queryBuilder()
                .selectRaw("exer_name as name", "0 as points", "0 as satisfaction_indicator", "0 as has_image");
    }
}
