/*
 * Maps a food portion element through Simple XML: the id and name, the default quantity with its
 * weight and weight type, and the nutrient figures for that quantity. Every element is optional,
 * so absent ones read as 0, false or null. Instances have no setters, so besides the parser's
 * no-argument constructor, the only way to build one in code is the package-private id
 * constructor.
 */
package com.belvarex.mobile.net.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A portion of a food with its nutrient values per default quantity.
 */
@Root(name = "Portion", strict = false)
public class Portion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private long Id;

    @Element(required = false)
    private String Name;

    @Element(required = false)
    private float DefaultQuantity;

    @Element(required = false)
    private String WeightType;

    @Element(required = false)
    private float Weight;

    @Element(required = false)
    private float Energy;

    @Element(required = false)
    private float Fiber;

    @Element(required = false)
    private float TotalLipid;

    @Element(required = false)
    private float SugarAlcohol;

    @Element(required = false)
    private float Alcohol;

    @Element(required = false)
    private float Protein;

    @Element(required = false)
    private float TotalCarb;

    @Element(required = false)
    private String Note;

    @Element(required = false)
    private int ShowPortionWeight;

    @Element(required = false)
    private boolean SetPointsFlag;

    public Portion() {
    }

    /**
     * FoodItemEntry uses this for the chosen serving size. Only Id is set, so when written every
     * float goes out as 0, the boolean as false, and the strings are left out.
     */
    Portion(long id) {
        this.Id = id;
    }

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public float getDefaultQuantity() {
        return DefaultQuantity;
    }

    public String getWeightType() {
        return WeightType;
    }

    public float getWeight() {
        return Weight;
    }

    public float getEnergy() {
        return Energy;
    }

    public float getFiber() {
        return Fiber;
    }

    public float getTotalLipid() {
        return TotalLipid;
    }

    public float getSugarAlcohol() {
        return SugarAlcohol;
    }

    public float getAlcohol() {
        return Alcohol;
    }

    public float getProtein() {
        return Protein;
    }

    public float getTotalCarb() {
        return TotalCarb;
    }

    public String getNote() {
        return Note;
    }

    public int getShowPortionWeight() {
        return ShowPortionWeight;
    }

    public boolean getSetPointsFlag() {
        return SetPointsFlag;
    }
}
