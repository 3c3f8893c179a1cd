/*
 * Holds one process-wide token string in a lazily created singleton. setValue stores a non-empty
 * string and otherwise clears the token, and clearValue resets it while returning the previous
 * value. Every method that writes value also writes valueSet, so valueSet is true exactly when
 * value is non-null.
 */
package com.welvitix.interapp;

/**
 * Singleton class to hold the session token.
 * This is used as the InterApp authentication token.
*/
public class InterAppAuthToken {

	public static final String Empty = "00000000-0000-0000-0000-000000000000";

	private static InterAppAuthToken instance = null;

	private String value = null;	
	private boolean valueSet = false;
	
	private InterAppAuthToken() {
		// Exists only to defeat instantiation.
	}

	public static InterAppAuthToken getInstance() {
		if (instance == null) {
			instance = new InterAppAuthToken();
		}
		return instance;
	}

	@Override
	public String toString() {

		// Returns null while no token is set.
		return value;

	}

	public boolean hasValue() {
	
		return valueSet;
	
	}

	public synchronized void setValue(String value) {
		
		// Null and empty strings both clear the token, so hasValue becomes true only after a
		// non-empty value is stored.
		if(value != null && !value.isEmpty()){
		
			this.value = value;
			this.valueSet = true;
		
		} else {
		
			this.value = null;
			this.valueSet = false;
		
		}
	
	}
	
	public String getValue_DEPRECATED() {
	
		return this.toString();
	
	}
	
	public synchronized String clearValue() {
		
		// The old value is captured before the reset so the caller gets the token that was
		// cleared; it is null if none was set.
		String temp = this.value;
		this.value = null;
		this.valueSet = false;
		return temp;
	
	}

}
