/*
 * Holds a serializable weight with a type string, a measure type, a double value, and the same
 * weight split into a whole part and a fractional part.
 */
package com.belvarex.mobile.model.legacy;

import java.io.Serializable;

public class WWWeight implements Serializable{
	private String type;
	private int MeasureType;
	private double Value;
	private int WholeValue;
	private double FractionalValue;
	
	public void setType(String fieldval) {
		type = fieldval;
	}
	public String getType() {
		return type;
	}
	public void setMeasureType(int fieldval) {
		this.MeasureType = fieldval;
	}
	public int getMeasureType() {
		return this.MeasureType;
	}
	
	/**
	 * Nothing here keeps Value in step with WholeValue and FractionalValue; each is set on its own
	 * by callers.
	 */
	public void setValue(double fieldval) {
		this.Value = fieldval;
	}
	public double getValue() {
		return this.Value;
	}
	
	public void setWholeValue(int fieldval) {
		this.WholeValue = fieldval;
	}
	public int getWholeValue() {
		return this.WholeValue;
	}
	
	public void setFractionalValue(double fieldval) {
		this.FractionalValue = fieldval;
	}
	public double getFractionalValue() {
		return this.FractionalValue;
	}

}
