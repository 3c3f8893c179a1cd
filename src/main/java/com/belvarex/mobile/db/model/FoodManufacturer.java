/*
 * Maps one row of the food_manufacturer table: a description plus two flag strings read through
 * the base class Y/N helpers. Food creates instances from a description, which reuses the id and
 * flags of a stored manufacturer with the same description, so foods that share a manufacturer
 * text point at the same id. The four-argument constructor sets every column directly, for rows
 * whose id is already known.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.FoodManufacturerDaoImpl;

@DatabaseTable(daoClass = FoodManufacturerDaoImpl.class, tableName = "food_manufacturer")
public class FoodManufacturer extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * The id is generated on insert when left null, and allowGeneratedIdInsert lets a row be
     * inserted with an id already set.
     */
    @DatabaseField(columnName = "manufacturer_id", allowGeneratedIdInsert = true, generatedId = true)
    private Long id;

    @DatabaseField(columnName = "manufacturer_desc")
    private String description;

    @DatabaseField(columnName = "display_in_rest_list")
    private String isDisplayedInListProxy; // use isDisplayedInList()

    @DatabaseField(columnName = "obsolete_flag")
    private String isObsoleteProxy; // use isObsolete();

    /**
     * Lets ORMLite create instances when it reads rows.
     */
    private FoodManufacturer() {}

    /**
     * Looks up a stored manufacturer by exact description. A match lends its id and flags;
     * otherwise the id stays null and both flags are set to false. Nothing is written to the
     * database here.
     */
    public FoodManufacturer(String description) {
        FoodManufacturer existing = WWApplication.getDatabase().getFoodManufacturerDao().queryForDescription(description);

        if (existing != null) {
            this.id = existing.id;
            this.isDisplayedInListProxy = existing.isDisplayedInListProxy;
            this.isObsoleteProxy = existing.isObsoleteProxy;
        } else {
            this.isDisplayedInListProxy = setYNBoolean(false);
            this.isObsoleteProxy = setYNBoolean(false);
        }
        this.description = description;
    }

    public FoodManufacturer(long id, String description, boolean isDisplayedInList, boolean isObsolete) {
        this.id = id;
        this.description = description;
		this.isDisplayedInListProxy = setYNBoolean(isDisplayedInList);
		this.isObsoleteProxy = setYNBoolean(isObsolete);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String isDisplayedInListProxy() {
        return isDisplayedInListProxy;
    }

	public void setIsDisplayedInListProxy(String displayInListFlag) {
		this.isDisplayedInListProxy = displayInListFlag;
	}

    /*############ LOGIC ###########*/

    public boolean isDisplayedInList() {
        return getYNBoolean(isDisplayedInListProxy);
    }

    public void setIsDisplayedInList(boolean isDisplayedInList) {
        this.isDisplayedInListProxy = setYNBoolean(isDisplayedInList);
    }

    public String isObsoleteProxy() {
        return isObsoleteProxy;
    }

    public void setIsObsoleteProxy(String isObsoleteProxy) {
        this.isObsoleteProxy = isObsoleteProxy;
    }

    public boolean isObsolete() {
        return getYNBoolean(isObsoleteProxy);
    }

    public void setIsObsolete(boolean isObsolete) {
        this.isObsoleteProxy = setYNBoolean(isObsolete);
    }

}
