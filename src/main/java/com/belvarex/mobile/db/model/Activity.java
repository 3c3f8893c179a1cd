/*
 * Maps one row of the exercise table, built empty for the ORM or from a network ActivityItem plus
 * the owning username. The obsolete flag is kept as a "Y"/"N" string column, and the boolean
 * accessors convert through the BaseModel helpers. Favorite and local status are not stored in the
 * row: each call asks the application database by id. The sign of the id and the username decide
 * whether the activity counts as express or as a member activity.
 */
package com.belvarex.mobile.db.model;

import com.dratanex.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.ActivityDaoImpl;
import com.belvarex.mobile.net.model.ActivityItem;

@DatabaseTable(tableName = "exercise", daoClass = ActivityDaoImpl.class)
public class Activity extends ItemModel {

	@DatabaseField(id = true, columnName = "exer_id")
	private long id;

	@DatabaseField(columnName = "exer_name")
	private String name;

	@DatabaseField(columnName = "obsolete_flag")
	private String isObsoleteProxy;

	@DatabaseField(columnName = "intensity_id")
	private int intensityId;
	
	@DatabaseField(columnName = "username")
	private String username;

	public Activity() {
		
	}
	
	public Activity(ActivityItem item, String username) {
		this.id = item.getId();
		this.name = item.getName();
		// Boolean.parseBoolean gives true only for "true" in any case, so null or any other text
		// stores "N".
		this.isObsoleteProxy = setYNBoolean(Boolean.parseBoolean(item.getIsObsolete()));
		this.intensityId = item.getIntensity();
		this.username = username;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsObsoleteProxy() {
		return isObsoleteProxy;
	}

	public void setIsObsolete(boolean isObsolete) {
		this.isObsoleteProxy = this.setYNBoolean(isObsolete);
	}

	public boolean isObsolete() {
		// Only "Y" in either case reads as obsolete, so a raw value set through setIsObsoleteProxy
		// counts as false unless it is "Y".
		return this.getYNBoolean(isObsoleteProxy);
	}

	public void setIsObsoleteProxy(String isObsoleteProxy) {
		this.isObsoleteProxy = isObsoleteProxy;
	}
	
	public int getIntensityId() {
		return intensityId;
	}

	public void setIntensityId(int intensity) {
		this.intensityId = intensity;
	}

	public boolean isMemberActivity() {
		// Needs both a non-empty username and an id above zero; an id of 0 is neither a member nor
		// an express activity.
		return !StringUtil.isEmpty(username) && id > 0;
	}

	public boolean isFavorite() {
		return WWApplication.getDatabase().getFavoriteActivityDao().isFavorite(id);
	}

	public boolean isLocal() {
		return WWApplication.getDatabase().getActivityDao().isLocal(id);
	}
	
	public boolean isExpress() {
		return id < 0; 
	}
}
