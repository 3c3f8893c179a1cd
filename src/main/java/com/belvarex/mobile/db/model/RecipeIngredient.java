package com.belvarex.mobile.db.model;

import com.dratanex.util.LogIt;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.RecipeIngredientDaoImpl;
import com.belvarex.mobile.net.model.FoodItemEntry;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Recipe ingredient table description for ORMLite (Object Relational Mapping).
 */
@DatabaseTable(daoClass = RecipeIngredientDaoImpl.class, tableName = "recipe_ingradient")
public class RecipeIngredient extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * As a foreign field, only the recipe id is stored in recipe_id. A loaded ingredient's Recipe
	 * has just its id filled in by ORMLite.
	 */
	@DatabaseField(foreign = true, columnName = "recipe_id")
	private Recipe recipe;

	/**
	 * Position within the recipe. Recipe.getIngredients sorts by this column.
	 */
	@DatabaseField(columnName = "ingra_seq")
	private long sequence;

	@DatabaseField(columnName = "food_item_id")
	private long foodId;

	@DatabaseField(columnName = "portion_id")
	private long portionId;

	/**
	 * Counted in units of the selected portion. Recipe.getPointsPerServing divides it by the
	 * portion's quantity to scale nutrients.
	 */
	@DatabaseField(columnName = "qty")
	private float qty;

	@DatabaseField(columnName = "obsolete_flag")
	private String isObsolete;

	@DatabaseField(columnName = "note")
	private String note;

    public RecipeIngredient() {
        // empty
    }

    /**
     * Constructor that parse json results from web services to a RecipeIngredient object
     *
     * @param recipe object with all data regarding this receipt
     * @param foodEntry the food item entry with ingredients
     * @param sequence position of the ingredient within the recipe
     */
	public RecipeIngredient(Recipe recipe, FoodItemEntry foodEntry, int sequence) {
		this.recipe = recipe;
		qty = foodEntry.getServingCount();
		portionId = foodEntry.getSelectedPortion().getId();
		foodId = foodEntry.getFoodItem().getId();
		// The food item's "true"/"false" text is stored as Y/N.
		isObsolete = setYNBoolean(Boolean.parseBoolean(foodEntry.getFoodItem().getIsObsolete()));
		this.sequence = sequence;
	}
	
	public Recipe getRecipe() {
		return recipe;
	}
	
	public void setRecipe(Recipe recipe) {
		this.recipe = recipe;
	}
	
	public long getSequence() {
		return sequence;
	}
	
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	
	public float getQty() {
		return qty;
	}
	
	public void setQty(float qty) {
		this.qty = qty;
	}
	
	public long getPortionId() {
		return portionId;
	}
	
	public void setPortionId(long portionId) {
		this.portionId = portionId;
	}
	
	public long getFoodId() {
		return foodId;
	}
	
	public void setFoodId(long foodId) {
		this.foodId = foodId;
	}
	
	public String getIsObsolete() {
		return isObsolete;
	}

    public void setIsObsolete(String isObsolete) {
        this.isObsolete = isObsolete;
    }

	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the associated food item
	 */
	@SuppressWarnings("unused")
	public Food getFood() {
		try {
			// Returns null when no food has this id or the query fails.
			return WWApplication.getDatabase().getFoodDao().queryForId(getFoodId());
		} catch (SQLException e) {
			LogIt.e(this, "Could not load food", e);
			return null;
		}
	}

	/**
	 * @return the associated food portion (servings)
	 */
	@SuppressWarnings("unused")
	public Portion getPortion() {
		// The portion is looked up by both food id and portion id, so both must be set.
		return WWApplication.getDatabase().getPortionDao().getPortion(foodId, portionId);
	}
}
