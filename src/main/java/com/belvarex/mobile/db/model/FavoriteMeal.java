/*
 * Stores a favorite meal as a MealRecord row in meal_favorite, linked to its Meal through the
 * item_id foreign column.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.FavoriteMealDaoImpl;
import com.belvarex.mobile.net.model.MealEntry;

import java.io.Serializable;

@DatabaseTable(tableName = "meal_favorite", daoClass = FavoriteMealDaoImpl.class)
public class FavoriteMeal extends MealRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "item_id", foreign = true)
	private Meal meal;

	public FavoriteMeal() {
		
	}
	
	public FavoriteMeal(MealEntry entry, String username) {
		super(entry, username);
		// The Meal is built from the whole entry rather than from a nested item, and it takes the
		// same username as the record.
		this.meal = new Meal(entry, username);
	}

	public Meal getMeal() {
		return meal;
	}

	public void setMeal(Meal meal) {
		this.meal = meal;
	}
}
