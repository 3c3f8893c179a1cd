package com.belvarex.mobile.model.legacy;

import java.io.Serializable;

/**
 * Describes a serializable weight unit by name, abbreviation, symbol, float conversion factor,
 * measure type and unit type. Only the symbol and the conversion factor have getters.
 */
public class WWWeightUnit implements Serializable{
	private String Name; 
	private String Abbreviation;
	private String Symbol;
	private float ConversionFactor;
	private int MeasureType;
	private int UnitType;
	
	public void setName(String Name){
		this.Name = Name;
	}
	public void setAbbreviation(String Abbreviation){
		this.Abbreviation = Abbreviation;
	}
	public void setSymbol(String Symbol){
		this.Symbol = Symbol;
	}

	public String getSymbol() {
		return Symbol;
	}
	
	/**
	 * Stored as given, with no range check; a zero factor is accepted.
	 */
	public void setConversionFactor(float ConversionFactor){
		this.ConversionFactor = ConversionFactor;
	}

    public float getConversionFactor() {
        return ConversionFactor;
    }

    public void setMeasureType(int MeasureType){
		this.MeasureType = MeasureType;
	}
	public void setUnitType(int UnitType){
		this.UnitType = UnitType;
	}
	
}
