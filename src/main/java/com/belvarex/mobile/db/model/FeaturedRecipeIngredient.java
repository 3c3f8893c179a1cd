/*
 * Holds one ingredient line of a featured recipe, keyed by a database-generated rowid. It is tied
 * to its recipe by a plain recipe_id column rather than an ORM foreign object. The recipe is
 * fetched through the featured recipe DAO on each getRecipe call, and the local check goes by the
 * pair of recipe id and sequence.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.FeaturedRecipeIngredientDaoImpl;

@DatabaseTable(tableName = "featured_recipe_ingredient", daoClass = FeaturedRecipeIngredientDaoImpl.class)
public class FeaturedRecipeIngredient extends BaseModel {

	@DatabaseField(columnName = "rowid", generatedId = true)
	private long id;
	
	@DatabaseField(columnName = "recipe_id")
	private long recipeId;

	@DatabaseField(columnName = "sequence")
	private int sequence;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "is_filling")
	private boolean isSimplyFilling;

	public FeaturedRecipeIngredient() {
		
	}

	public FeaturedRecipe getRecipe() {
		return WWApplication.getDatabase().getFeaturedRecipeDao().get(recipeId);
	}

	public void setRecipe(FeaturedRecipe recipe) {
		// Only the recipe id is copied, so a null recipe throws and later changes to that recipe's
		// id are not followed.
		this.recipeId = recipe.getRecipeId();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public boolean isSimplyFilling() {
		return isSimplyFilling;
	}

	public void setSimplyFilling(boolean isSimplyFilling) {
		this.isSimplyFilling = isSimplyFilling;
	}
	
	public boolean isLocal() {
		return WWApplication.getDatabase().getFeaturedRecipeIngredientDao().isLocal(recipeId, sequence);
	}

}
