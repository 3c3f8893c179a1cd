package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A portion name ("cup", "slice", …) shared by the portions that refer to it by id.
 */
@DatabaseTable(tableName = "food_portion_def")
public class PortionDef extends BaseModel {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "portion_type_id", generatedId = true)
	private long id;

	@DatabaseField(columnName = "portion_name")
	private String name;

	public PortionDef() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
