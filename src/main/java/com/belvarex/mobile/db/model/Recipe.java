package com.belvarex.mobile.db.model;

import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.RecipeDaoImpl;
import com.belvarex.mobile.net.model.ImageReference;
import com.belvarex.mobile.net.model.PointsValue;
import com.belvarex.mobile.net.model.RecipeItem;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Recipe table description for ORMLite (Object Relational Mapping).
 */
@DatabaseTable(daoClass = RecipeDaoImpl.class, tableName = "recipe")
public class Recipe extends ItemModel {

	/**
	 * Primary key, and also the key the points bytes are encoded with, so set it before any points
	 * value.
	 */
	@DatabaseField(id = true, columnName = "recipe_id")
	private long id;

	@DatabaseField(columnName = "recipe_name")
	private String name;

	@DatabaseField(columnName = "recipe_desc")
	private String description;

	@DatabaseField(columnName = "content_subcategory_id")
	private long subcategoryId;

	@DatabaseField(columnName = "cuisine_id")
	private long cuisineId;

	@DatabaseField(columnName = "difficulty_level_id")
	private long difficultyId;

	@DatabaseField(columnName = "no_of_serving")
	private float servingCount;

	@DatabaseField(columnName = "cook_time")
	private int cookTime;

	@DatabaseField(columnName = "total_time")
	private int totalCookTime;

	@DatabaseField(columnName = "other_time")
	private int otherTime;

	@DatabaseField(columnName = "prep_time")
	private int prepTime;

	/**
	 * Read as a boolean through isCore(), which expects a Y/N value; setIsCore writes that form.
	 */
	@DatabaseField(columnName = "is_core")
	private String isCoreProxy;

	@DatabaseField(columnName = "note")
	private String note;

	@DatabaseField(columnName = "obsolete_flag")
	private String isObsoleteProxy;

	@DatabaseField(columnName = "sequence")
	private int sequence;

	@DatabaseField(columnName = "sm_image_url")
	private String smallImageUrl;

	@DatabaseField(columnName = "image_url")
	private String imageUrl;

	@DatabaseField(columnName = "lg_image_url")
	private String largeImageUrl;

	@DatabaseField(columnName = "xlarge_image_url")
	private String extraLargeImageUrl;

	/**
	 * The points per serving are stored encoded with the recipe id, not as a plain number. Write
	 * them through setPointsPerServing, which encodes with the current id.
	 */
	@DatabaseField(columnName = "POINT_PER_SERVING_PV2", dataType = DataType.BYTE_ARRAY)
	private byte[] pointsProxy;

	/**
	 * Non-null only for member recipes. isMemberRecipe() is decided by whether this is empty.
	 */
	@DatabaseField(columnName = "username")
	private String username;

    public Recipe() {
        // Empty
    }

	/**
	 * Constructor parsing JSON web data to recipe database object.
	 * 
	 * @param recipe entity parsed from JSON provided by web services
	 * @param username current logged in user
	 */
	public Recipe(RecipeItem recipe, String username) {
		id = recipe.getId();
		name = recipe.getName();
		description = recipe.getDescription();
		difficultyId = recipe.getDifficultyLevel();
		servingCount = recipe.getNumberOfServings();
		cookTime = DataUtil.timeStringToMinutes(recipe.getCookTime());
		totalCookTime = DataUtil.timeStringToMinutes(recipe.getTotalTime());
        prepTime = DataUtil.timeStringToMinutes(recipe.getPrepTime());
		isCoreProxy = recipe.getIsCore();
		note = recipe.getNote();
		// The server sends this flag as text. parseBoolean gives false for null or anything but
		// "true" in any case, and the result is stored as Y/N.
		isObsoleteProxy = setYNBoolean(Boolean.parseBoolean(recipe.getIsObsolete()));
		sequence = recipe.getItemSeq();

        // an image of a smaller size also fills all larger size slots (cases fall through)
        for (ImageReference recipeImage : recipe.getRecipeImages()) {
            // "NA" means no image for that size and is skipped, so it never clears a slot filled
            // by another image.
            if (!recipeImage.getImageUrl().equals("NA")) {
                // Sequence 1 fills all four slots, 2 fills the last three, 3 the last two, 4 only
                // extra large, and other numbers are ignored. Later images overwrite earlier ones:
                // with images in order 3 then 1, the large slots end up holding the sequence 1
                // URL.
                switch (recipeImage.getSequenceNumber()) {
                    case 1:
                        smallImageUrl = recipeImage.getImageUrl();
                    case 2:
                        imageUrl = recipeImage.getImageUrl();
                    case 3:
                        largeImageUrl = recipeImage.getImageUrl();
                    case 4:
                        extraLargeImageUrl = recipeImage.getImageUrl();
                        break;
                    default:
                        break;
                }
            }
        }

		/* Fill the Points */
		boolean isPvConverted = getTFBoolean(recipe.getIsPV2Converted());
		// Uses the PV2 points value only when the recipe is flagged as converted, otherwise the
		// older value.
		PointsValue points = isPvConverted ? recipe.getPointsValuePV2() : recipe.getPointsValue();
		
		// A missing points value is stored as 0. The id is assigned above, so the encoding uses
		// this recipe's id.
		pointsProxy = DataUtil.encryptPoints(id, points == null ? 0 : points.getValue());
		
		// only set the username to the current user if the recipe is flagged as a member food. Otherwise set the username to null.
		this.username = getTFBoolean(recipe.getIsMemberFood()) ? username : null;
	}

    /**
     * @return if the current recipe is marked as favorite on the local database
     */
    @SuppressWarnings("unused")
	public boolean isFavorite() {
		// Queries the database on every call.
		return WWApplication.getDatabase().getFavoriteRecipeDao().isFavorite(id);
	}

    /**
     * @return if the recipe is a local recipe or a server one.
     */
    @SuppressWarnings("unused")
	public boolean isLocal() {
		return WWApplication.getDatabase().getRecipeDao().isLocal(id);
	}

    /**
     * @return the list of instructions for achieving this recipe.
     */
    @SuppressWarnings("unused")
	public List<RecipeInstruction> getInstructions() {
		try {
			// Sorted by inst_seq ascending. A database error is logged and gives an empty list,
			// the same as a recipe with no instructions.
			return WWApplication.getDatabase().getRecipeInstructionDao().queryBuilder()
					.orderBy("inst_seq", true).where().eq("recipe_id", id).query();
		} catch (SQLException e) {
			LogIt.e(this, "Could not load instructions", e);
			return Collections.emptyList();
		}
	}

    /**
     * @return the list of ingredients for the recipe.
     */
    @SuppressWarnings("unused")
	public List<RecipeIngredient> getIngredients() {
		try {
			// Sorted by ingra_seq ascending. A database error gives an empty list, so the points
			// computed from it come out as for no ingredients.
			return WWApplication.getDatabase().getRecipeIngredientDao().queryBuilder()
					.orderBy("ingra_seq", true).where().eq("recipe_id", id).query();
		} catch (SQLException e) {
			LogIt.e(this, "Could not load ingredients", e);
			return Collections.emptyList();
		}
	}

    /**
     * @return the username of the user owning the recipe
     */
	public String getUsername() {
		return username;
	}

    /**
     * @param username to set on the recipe
     */
	public void setUsername(String username) {
		this.username = username;
	}

    /**
     * @return the id of the Recipe
     */
	public long getId() {
		return id;
	}

    /**
     * @param id of the Recipe
     */
	public void setId(long id) {
		this.id = id;
	}

    /**
     * @return the name of the recipe
     */
	public String getName() {
		return name;
	}

    /**
     * @param name of the recipe
     */
	public void setName(String name) {
		this.name = name;
	}

    /**
     * @return the description of the recipe
     */
	public String getDescription() {
		return description;
	}

    /**
     * @param description of the recipe
     */
	public void setDescription(String description) {
		this.description = description;
	}

    /**
     * @return the id of the subcategory of the recipe
     */
	public long getSubcategoryId() {
		return subcategoryId;
	}

    /**
     * @param subcategoryId of the recipe
     */
	public void setSubcategoryId(long subcategoryId) {
		this.subcategoryId = subcategoryId;
	}

    /**
     * @return the id of the cuisine of the recipe
     */
	public long getCuisineId() {
		return cuisineId;
	}

    /**
     * @param cuisineId of the recipe
     */
	public void setCuisineId(long cuisineId) {
		this.cuisineId = cuisineId;
	}

    /**
     * @return the difficulty id of the recipe
     */
	public long getDifficultyId() {
		return difficultyId;
	}

    /**
     * @param difficultyId level of the recipe
     */
	public void setDifficultyId(long difficultyId) {
		this.difficultyId = difficultyId;
	}

    /**
     * @return the number of servings recommended for the recipe
     */
	public float getServingCount() {
		return servingCount;
	}

    /**
     * @param servingCount of the recipe
     */
	public void setServingCount(float servingCount) {
		this.servingCount = servingCount;
	}

    /**
     * @return the cooking time of the recipe
     */
	public int getCookTime() {
		return cookTime;
	}

    /**
     * @param cookTime of the recipe
     */
	public void setCookTime(int cookTime) {
		this.cookTime = cookTime;
	}

    /**
     * @return the total time necessary to achieve the recipe
     */
	public int getTotalCookTime() {
		return totalCookTime;
	}

    /**
     * @param totalCookTime necessary to achieve the recipe
     */
	public void setTotalCookTime(int totalCookTime) {
		this.totalCookTime = totalCookTime;
	}

    /**
     * @return the other time needed to be able to cook the recipe
     */
	public int getOtherTime() {
		return otherTime;
	}

    /**
     * @param otherTime for the recipe
     */
	public void setOtherTime(int otherTime) {
		this.otherTime = otherTime;
	}

    /**
     * @return the time needed to prepare the recipe
     */
	public int getPrepTime() {
		return prepTime;
	}

    /**
     * @param prepTime for the recipe
     */
	public void setPrepTime(int prepTime) {
		this.prepTime = prepTime;
	}

    /**
     * @return "Y" or "N" to indicate if this recipe might miss and we need to inform that to the user
     */
	public String getIsCoreProxy() {
		return isCoreProxy;
	}

    /**
     * @param isCoreProxy staring if this recipe may miss core component
     */
	public void setIsCoreProxy(String isCoreProxy) {
		this.isCoreProxy = isCoreProxy;
	}

    /**
     * @return a note for the recipe
     */
	public String getNote() {
		return note;
	}

    /**
     * @param note with some indication for the recipe
     */
	public void setNote(String note) {
		this.note = note;
	}

    /**
     * @return the ULR of the image for the recipe
     */
	public String getImageUrl() {
		return imageUrl;
	}

    /**
     * @param imageUrl to set for the recipe
     */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

    /**
     * @return "Y" of "N" to indicate if this is an obsolete recipe
     */
	public String getIsObsoleteProxy() {
		return isObsoleteProxy;
	}

    /**
     * @param isObsoleteProxy with "Y" or "N" to indicate if this is obsolete
     */
	public void setIsObsoleteProxy(String isObsoleteProxy) {
		this.isObsoleteProxy = isObsoleteProxy;
	}

    /**
     * @return the url of the large variant of an image for the recipe
     */
	public String getLargeImageUrl() {
		return largeImageUrl;
	}

    /**
     * @param largeImageUrl set for the recipe
     */
	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

    /**
     * @return the url of the small variant of an image for the recipe
     */
	public String getSmallImageUrl() {
		return smallImageUrl;
	}

    /**
     * @param smallImageUrl set for the recipe
     */
	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

    /**
     * @return the url of the extra large variant of an image for the recipe
     */
	public String getExtraLargeImageUrl() {
		return extraLargeImageUrl;
	}

    /**
     * @param extraLargeImageUrl set for the recipe
     */
	public void setExtraLargeImageUrl(String extraLargeImageUrl) {
		this.extraLargeImageUrl = extraLargeImageUrl;
	}

    /**
     * @return the points value encrypted in a byte array
     */
	public byte[] getPointsProxy() {
		return pointsProxy;
	}

	/**
	 * @return the number of points per serving for the recipe, calculated from locally stored ingredients.
	 */
	public double getPointsPerServing() {
		// Computed from the stored ingredients on every call, with one query for the ingredients
		// and one portion lookup per ingredient. The stored pointsProxy is not read here.
		double fat = 0, fibre = 0, protein = 0, carb = 0, alcohol = 0, sugarAlcohol = 0;
		/* Sum the nutrients of all ingredients */
		for (RecipeIngredient ingredient : getIngredients()) {
			Portion portion = ingredient.getPortion();
			// Ingredients without a portion are skipped. Zero-point portions are also left out,
			// but only when the locale supports zero-point foods.
			if (portion != null && !(portion.isZeroPoint() && LocaleUtil.isZeroPointFoodsSupported(WWApplication.getInstance()))) {
				// Scales the portion's nutrients to the quantity used: qty 2 of a portion of
				// quantity 0.5 gives ratio 4.
				double ratio = ingredient.getQty() / portion.getQuantity();
				fat += portion.getTotalFat() * ratio;
				fibre += portion.getFiber() * ratio;
				protein += portion.getProtein() * ratio;
				carb += portion.getTotalCarb() * ratio;
				alcohol += portion.getAlcohol() * ratio;
				sugarAlcohol += portion.getSugarAlcohol() * ratio;
			}
		}
			
		// TODO: does it really makes sense to divide the macros by the
		// serving count? this looks odd to me!
		float servingCount = this.getServingCount() != 0 ? this.getServingCount() : 1;
		// A zero serving count is treated as one, so the totals are used unchanged. Otherwise, 12
		// g fat over 4 servings gives 3 g.
		fat = fat / servingCount;
		fibre = fibre / servingCount;
		protein = protein / servingCount;
		carb = carb / servingCount;
		alcohol = alcohol / servingCount;
		sugarAlcohol = sugarAlcohol / servingCount;
		
		// Argument order is protein, carb, fibre, fat, alcohol, sugar alcohol, which differs from
		// the order the sums are declared in.
		return Utils.FoodPointsV2Float((float)protein, (float)carb, (float)fibre, (float)fat, (float)alcohol, (float)sugarAlcohol);
	}
	
	/**
	 * Sets the points per serving.
	 * 
	 * @param points number of points to store for the recipe.
	 */
	public void setPointsPerServing(int points) {
		// Encoded with the current id, so call setId first if the id is going to change.
		pointsProxy = setPointValue(id, points);
	}

    @SuppressWarnings("unused")
    public void setPointsProxy(byte[] pointsProxy) {
        this.pointsProxy = pointsProxy;
    }

    public int getSequence() {
		return sequence;
	}
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	/**
	 * @return whether this recipe may be missing core components or not.
	 */
	public boolean isCore() {
		return getYNBoolean(isCoreProxy);
	}
	
	public void setIsCore(boolean isCore) {
		isCoreProxy = setYNBoolean(isCore);
	}
	
	/**
	 * @return whether the recipe is obsole or not
	 */
	public boolean isObsolete() {
		return getYNBoolean(isObsoleteProxy);
	}
	
	public void setIsObsolete(boolean isObsolete) {
		isObsoleteProxy = setYNBoolean(isObsolete);
	}
	
	/**
	 * @return whether this is a Member Recipe (a recipe owned by the user) or not 
	 */
	public boolean isMemberRecipe() {
		// True for any non-empty username, whichever user it names.
		return !StringUtil.isEmpty(username);
	}
}
