/*
 * Stores a favorite food as a FoodRecord row in food_item_favorite, linked to its Food through the
 * item_id foreign column. The entry constructor builds that Food from the entry's food item and
 * the same username.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.FavoriteFoodDaoImpl;
import com.belvarex.mobile.net.model.FoodItemEntry;

import java.io.Serializable;

@DatabaseTable(tableName = "food_item_favorite", daoClass = FavoriteFoodDaoImpl.class)
public class FavoriteFood extends FoodRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * After an ORM query only the Food's id is filled, unless it is refreshed.
	 */
	@DatabaseField(columnName = "item_id", foreign = true)
	private Food food;

	public FavoriteFood() {
		
	}
	
	public FavoriteFood(FoodItemEntry entry, String username) {
		super(entry, username);
		this.food = new Food(entry.getFoodItem(), username);
	}

	public Food getFood() {
		return food;
	}

	public void setFood(Food food) {
		this.food = food;
	}
}
