/*
 * Holds one numbered instruction step of a featured recipe, keyed by a generated rowid and linked
 * to the recipe by a plain recipe_id column. getRecipe and isLocal query the database on each
 * call, by recipe id and by recipe id plus sequence.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.FeaturedRecipeInstructionDaoImpl;

@DatabaseTable(tableName = "featured_recipe_instruction", daoClass = FeaturedRecipeInstructionDaoImpl.class)
public class FeaturedRecipeInstruction extends BaseModel {
	
	@DatabaseField(columnName = "rowid", generatedId = true)
	private long id;

	@DatabaseField(columnName = "recipe_id")
	private long recipeId;

	@DatabaseField(columnName = "sequence")
	private int sequence;

	@DatabaseField(columnName = "text")
	private String text;

	public FeaturedRecipeInstruction() {
		
	}

	public String getText() {
		// A null text is replaced by "" in the field itself, so callers never get null and the
		// field holds an empty string from then on.
		if (text == null)
			text = "";
		return text;
	}

	public FeaturedRecipe getRecipe() {
		return WWApplication.getDatabase().getFeaturedRecipeDao().get(recipeId);
	}

	public void setRecipe(FeaturedRecipe recipe) {
		this.recipeId = recipe.getRecipeId();
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	public boolean isLocal() {
		return WWApplication.getDatabase().getFeaturedRecipeInstructionDao().isLocal(recipeId, sequence);
	}

}
