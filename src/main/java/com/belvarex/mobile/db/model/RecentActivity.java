/*
 * Persists a recently logged activity in the exercise_recent table through ORMLite, relying
 * entirely on ActivityRecord for its fields and mapping.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.RecentActivityDaoImpl;
import com.belvarex.mobile.net.model.ActivityEntry;

import java.io.Serializable;

@DatabaseTable(daoClass = RecentActivityDaoImpl.class, tableName = "exercise_recent")
public class RecentActivity extends ActivityRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public RecentActivity() {

    }

    /**
     * Passes the network entry and the username unchanged to the ActivityRecord constructor.
     */
    public RecentActivity(ActivityEntry entry, String username) {
        super(entry, username);
    }
}
