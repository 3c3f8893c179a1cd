/*
 * A subclass of WWWeight that adds no fields or behavior of its own.
 */
package com.belvarex.mobile.model.legacy;

public class WWStartWeight extends WWWeight {
	
}
