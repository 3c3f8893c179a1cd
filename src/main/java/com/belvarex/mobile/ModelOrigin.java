/*
 * Lists the five origins a model can be marked with.
 */
package com.belvarex.mobile;

public enum ModelOrigin {
	
	FAVORITES,
	RECENT,
	TRACKED,
	NORMAL,
	UNSYNCD;

}
