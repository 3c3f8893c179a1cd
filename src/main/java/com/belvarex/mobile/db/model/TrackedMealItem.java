/*
 * Stores one item of a tracked meal as a row in meal_item_tracked, linking it to its TrackedMeal
 * and recording the food or recipe it refers to, the chosen portion and the quantity.
 * TrackedMeal.getMealItems matches these rows to catalog items by itemId.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.TrackedMealItemDaoImpl;

import java.io.Serializable;

@DatabaseTable(daoClass = TrackedMealItemDaoImpl.class, tableName = "meal_item_tracked")
public class TrackedMealItem extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "id", generatedId = true)
    private long id;

    /**
     * ORMLite foreign field: the meal's id is stored in meal_id, and a loaded row gets a meal
     * object with only its id filled in unless it is refreshed.
     */
    @DatabaseField(columnName = "meal_id", foreign = true)
    private TrackedMeal meal;

    /**
     * Holds a food id or a recipe id; TrackedMeal compares it with the item's food id when that
     * food is valid, and with the recipe id otherwise.
     */
    @DatabaseField(columnName = "item_id")
    private long itemId;

    @DatabaseField(columnName = "username")
    private String username;

    @DatabaseField(columnName = "portion_id")
    private long portionId;

    /**
     * Defaults to 1 for rows built with the no-argument constructor; a stored 0 is read as 1 by
     * TrackedMeal.
     */
    @DatabaseField(columnName = "qty")
    private float quantity = 1;

    public TrackedMealItem() {
        super();
    }

    /**
     * The foodId argument is stored as itemId.
     */
    public TrackedMealItem(TrackedMeal meal, long foodId, long portionId, float quantity, String username) {
        super();
        this.meal = meal;
        this.itemId = foodId;
        this.username = username;
        this.portionId = portionId;
        this.quantity = quantity;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public TrackedMeal getMeal() {
        return meal;
    }

    public void setMeal(TrackedMeal meal) {
        this.meal = meal;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getPortionId() {
        return portionId;
    }

    public void setPortionId(long portionId) {
        this.portionId = portionId;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }
}
