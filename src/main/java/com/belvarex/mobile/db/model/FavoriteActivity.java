/*
 * Stores a favorite exercise as an ActivityRecord row in exercise_favorite that points to its
 * Activity through the item_id foreign column. The entry constructor builds that Activity from the
 * same entry's item and username.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.FavoriteActivityDaoImpl;
import com.belvarex.mobile.net.model.ActivityEntry;

import java.io.Serializable;

@DatabaseTable(tableName = "exercise_favorite", daoClass = FavoriteActivityDaoImpl.class)
public class FavoriteActivity extends ActivityRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "item_id", foreign = true)
	private Activity activity;

	public FavoriteActivity() {
		
	}
	
	public FavoriteActivity(ActivityEntry entry, String username) {
		super(entry, username);
		this.activity = new Activity(entry.getActivityItem(), username);
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
