package com.belvarex.mobile.net.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The average member rating of a recipe; 0 when it has none.
 */
@Root(name = "Rating", strict = false)
public class Rating implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private float RatingAverage;

    public float getRatingAverage() {
        return RatingAverage;
    }
}
