package com.dratanex.ui;

import java.io.Serializable;

/**
 * Pairs a string key with a Serializable value.
 */
public class ActivityParam {
	
	private String key;
	
	private Serializable value;

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the value
	 */
	public Serializable getValue() {
		return value;
	}
}
