/*
 * Stores a favorite recipe as a RecipeRecord row in recipe_favorite, linked to its Recipe through
 * the item_id foreign column.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.FavoriteRecipeDaoImpl;
import com.belvarex.mobile.net.model.RecipeEntry;

import java.io.Serializable;

@DatabaseTable(tableName = "recipe_favorite", daoClass = FavoriteRecipeDaoImpl.class)
public class FavoriteRecipe extends RecipeRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "item_id", foreign = true)
	private Recipe recipe;

	public FavoriteRecipe() {

	}

	public FavoriteRecipe(RecipeEntry entry, String username) {
		super(entry, username);
		// The Recipe is built from the entry's food item and takes the same username as the
		// record.
		this.recipe = new Recipe(entry.getFoodItem(), username);
	}

	public Recipe getRecipe() {
		return recipe;
	}

	public void setRecipe(Recipe recipe) {
		this.recipe = recipe;
	}
}
