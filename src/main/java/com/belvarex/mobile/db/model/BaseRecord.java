package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Shared columns of the per-user favorite, recent and tracked rows: the row id, the item the row
 * is about, its owner, its status and its record date (yyyy-MM-dd).
 */
public abstract class BaseRecord extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values of the status column. Rows are written active; the app marks them 'I' (inactive) in
	 * SQL.
	 */
	public enum Status {
		ACTIVE("A");

		private final String key;

		Status(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	@DatabaseField(columnName = "id", generatedId = true)
	private long id;

	/**
	 * The item id also keys the stored points, so set it before them.
	 */
	@DatabaseField(columnName = "item_id")
	private long itemId;

	@DatabaseField(columnName = "username")
	private String username;

	@DatabaseField(columnName = "status")
	private String status = Status.ACTIVE.getKey();

	@DatabaseField(columnName = "record_date")
	private String recordDate;

	public BaseRecord() {
	}

	public BaseRecord(String username) {
		this.username = username;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	/**
	 * Express (quick-added) items have negative ids, as Meal and Activity read it.
	 */
	public boolean isExpress() {
		return itemId < 0;
	}

	public String getRecordDate() {
		return recordDate;
	}

	/**
	 * Only the date part is kept: "2014-05-12T00:00:00" is stored as "2014-05-12", the form the
	 * queries compare with.
	 */
	public void setRecordDate(String recordDate) {
		this.recordDate = recordDate == null ? null : cleanDate(recordDate);
	}

	/**
	 * The record date as yyyy-MM-dd.
	 */
	public String getShortRecordDate() {
		return recordDate == null ? null : cleanDate(recordDate);
	}
}
