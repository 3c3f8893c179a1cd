package com.belvarex.mobile.db.model;

import com.dratanex.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.UPCDetailsDaoImpl;

/**
 * A scanned bar code and the food it led to (the id is the food's id), kept per user.
 */
@DatabaseTable(tableName = "food_upc", daoClass = UPCDetailsDaoImpl.class)
public class UPCDetails extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Sizes the image is shown at. The lookup service gives a single image URL for all of them.
	 */
	public enum ImageSize {
		MEDIUM
	}

	@DatabaseField(columnName = "food_id", id = true)
	private long id;

	@DatabaseField(columnName = "upc")
	private String upc;

	@DatabaseField(columnName = "username")
	private String username;

	@DatabaseField(columnName = "image_url")
	private String imageUrl;

	@DatabaseField(columnName = "member_food")
	private boolean memberFood;

	/**
	 * Time of the last lookup, in epoch milliseconds.
	 */
	@DatabaseField(columnName = "lastupdated")
	private long lastUpdated;

	public UPCDetails() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUpc() {
		return upc;
	}

	public void setUpc(String upc) {
		this.upc = upc;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean hasImage() {
		return !StringUtil.isEmpty(imageUrl);
	}

	public String getImageUrl(ImageSize size) {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isMemberFood() {
		return memberFood;
	}

	public void setMemberFood(boolean memberFood) {
		this.memberFood = memberFood;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
