/*
 * Serializable age range with minimum and maximum goal weights; the weight objects are created
 * with the range, and their getters return them for editing in place.
 */
package com.belvarex.mobile.model.legacy;

import java.io.Serializable;

public class WWHealthyBMIRange implements Serializable {
	private int MaxAge;
	private int MinAge;
	WWGoalWeight MaxWeight = new WWGoalWeight();
	WWGoalWeight MinWeight = new WWGoalWeight();
	public void setMaxAge(int _maxAge)
	{
		MaxAge = _maxAge;
	}
	public void setMinAge(int _minAge)
	{
		MinAge= _minAge;		
	}
	
	public WWGoalWeight getMaxWeight()
	{
		return MaxWeight;	
	}
	
	public WWGoalWeight getMinWeight()
	{
		return MinWeight;		
	}
	
	
}
