/*
 * Serializable, write-only record of an energy unit's name, abbreviation, symbol, float conversion
 * factor and integer unit and measure type codes; unset strings are null and unset numbers are
 * zero.
 */
package com.belvarex.mobile.model.legacy;

import java.io.Serializable;

public class WWEnergyUnit implements Serializable {
	private String Name;
	private String Abbreviation;
	private String Symbol;
	private float  ConversionFactor;
	private int UnitType;
	private int MeasureType;
	
	public void setName(String _name) { Name = _name;}
	public void setAbbreviation(String _abbr) { Abbreviation = _abbr;}
	public void setSymbol(String _symbol) { Symbol =_symbol;}
	public void setConversionFactor(float _convFactor) { ConversionFactor = _convFactor;}
	public void setUnitType(int _unitType) { UnitType = _unitType; }
	public void setMeasureType(int _measureType) { MeasureType =  _measureType; }
	
}
