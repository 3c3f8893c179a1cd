/*
 * Maps the recipe item of a recipe entry through Simple XML, reusing the element name FoodItem
 * that food and meal items also use. The package-private constructor turns a stored Recipe into
 * the outgoing form. Minute counts become hh:mm:00 text through minutesToTime, booleans become
 * "true"/"false" text, and the per-serving points are rounded to a whole number. Images and
 * instructions are only filled by parsing or by setInstructions.
 */
package com.belvarex.mobile.net.model;

import com.belvarex.mobile.db.model.Recipe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The item of a recipe entry (&lt;FoodItem type="Recipe"&gt;). Times are hh:mm:ss text; the
 * flags are "true"/"false".
 */
@Root(name = "FoodItem", strict = false)
public class RecipeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private long Id;

    @Element(required = false)
    private String Name;

    @Element(required = false)
    private String Description;

    @Element(required = false)
    private long DifficultyLevel;

    @Element(required = false)
    private float NumberOfServings;

    @Element(required = false)
    private String PrepTime;

    @Element(required = false)
    private String CookTime;

    @Element(required = false)
    private String TotalTime;

    @Element(required = false)
    private String Note;

    @Element(required = false)
    private String IsCore;

    @Element(required = false)
    private String IsObsolete;

    @Element(required = false)
    private String IsMemberFood;

    @Element(required = false)
    private String IsPV2Converted;

    @Element(required = false)
    private int ItemSeq;

    @Element(required = false)
    private PointsValue PointsValue;

    @Element(required = false)
    private PointsValue PointsValuePV2;

    /**
     * The list is not inline, so the images sit inside a RecipeImages wrapper, one ImageReference
     * child each.
     */
    @ElementList(entry = "ImageReference", required = false)
    private List<ImageReference> RecipeImages;

    /**
     * Each instruction step is a String child element inside the Instructions wrapper.
     */
    @ElementList(entry = "String", required = false)
    private List<String> Instructions;

    public RecipeItem() {
    }

    RecipeItem(Recipe recipe) {
        Id = recipe.getId();
        Name = recipe.getName();
        Description = recipe.getDescription();
        DifficultyLevel = recipe.getDifficultyId();
        NumberOfServings = recipe.getServingCount();
        PrepTime = minutesToTime(recipe.getPrepTime());
        CookTime = minutesToTime(recipe.getCookTime());
        TotalTime = minutesToTime(recipe.getTotalCookTime());
        Note = recipe.getNote();
        IsCore = recipe.getIsCoreProxy();
        IsObsolete = String.valueOf(recipe.isObsolete());
        IsMemberFood = String.valueOf(recipe.isMemberRecipe());
        IsPV2Converted = "true";
        ItemSeq = recipe.getSequence();
        // Math.round rounds to the nearest whole number with halves going up, e.g. 4.5 gives 5 and
        // 4.49 gives 4. The cast narrows the result to the int PointsValue takes.
        PointsValue = new PointsValue((int) Math.round(recipe.getPointsPerServing()));
    }

    private static String minutesToTime(int minutes) {
        // Hours are not wrapped at 24, e.g. 95 gives "01:35:00", 0 gives "00:00:00" and 1500 gives
        // "25:00:00"; the seconds are always zero.
        return String.format("%02d:%02d:00", minutes / 60, minutes % 60);
    }

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getDescription() {
        return Description;
    }

    public long getDifficultyLevel() {
        return DifficultyLevel;
    }

    public float getNumberOfServings() {
        return NumberOfServings;
    }

    public String getPrepTime() {
        return PrepTime;
    }

    public String getCookTime() {
        return CookTime;
    }

    public String getTotalTime() {
        return TotalTime;
    }

    public String getNote() {
        return Note;
    }

    public String getIsCore() {
        return IsCore;
    }

    public String getIsObsolete() {
        return IsObsolete;
    }

    public String getIsMemberFood() {
        return IsMemberFood;
    }

    public String getIsPV2Converted() {
        return IsPV2Converted;
    }

    public int getItemSeq() {
        return ItemSeq;
    }

    public PointsValue getPointsValue() {
        return PointsValue;
    }

    public PointsValue getPointsValuePV2() {
        return PointsValuePV2;
    }

    /**
     * Never null; a recipe without images gives an empty list.
     */
    public List<ImageReference> getRecipeImages() {
        // The fallback list is new on each call and not kept in the field, so adding to it changes
        // nothing.
        return RecipeImages != null ? RecipeImages : new ArrayList<ImageReference>();
    }

    public List<String> getInstructions() {
        return Instructions;
    }

    public void setInstructions(List<String> instructions) {
        // The given list itself is stored, so later changes to it show in this item.
        this.Instructions = instructions;
    }
}
