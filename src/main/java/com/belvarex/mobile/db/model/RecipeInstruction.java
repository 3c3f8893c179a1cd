/*
 * One recipe step stored as a row of recipe_instruction through ORMLite: the step's text, its
 * place in the recipe (inst_seq) and a link to the Recipe it belongs to. The three-argument
 * constructor builds a new step, and the no-argument one lets ORMLite build the rows it reads.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.RecipeInstructionDaoImpl;

import java.io.Serializable;

/**
 * Recipe instruction table description for ORMLite (Object Relational Mapping). Recipe.getInstructions
 * sorts by the sequence.
 */
@DatabaseTable(daoClass = RecipeInstructionDaoImpl.class, tableName = "recipe_instruction")
public class RecipeInstruction extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * As an ORMLite foreign field, only the recipe's id is stored in recipe_id. Without
	 * foreignAutoRefresh, a Recipe read back has just its id filled.
	 */
	@DatabaseField(foreign = true, columnName = "recipe_id")
	private Recipe recipe;

	@DatabaseField(columnName = "inst_seq")
	private int sequence;

	@DatabaseField(columnName = "text")
	private String text;

	/**
	 * ORMLite creates the object with this constructor and then sets the fields from the row's
	 * columns.
	 */
	public RecipeInstruction() {
	}

	public RecipeInstruction(Recipe recipe, String text, int sequence) {
		this.recipe = recipe;
		this.text = text;
		this.sequence = sequence;
	}

	public String getText() {
		return text;
	}
}
