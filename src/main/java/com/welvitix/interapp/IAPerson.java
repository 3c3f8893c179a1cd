package com.welvitix.interapp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAPerson is an abstract model object of an identified person, sent as part of a User Profile
 */
public abstract class IAPerson {
	
	/**
	 * The hash uses only useridentifier, matching equals.
	 */
	private static final int HASHCODE_PRIME = 667;
	
	public String useridentifier;
	
	public String organization;
	
	public JSONObject DeviceInfo;
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// A null useridentifier makes this throw NullPointerException; equals does the same.
		return HASHCODE_PRIME + useridentifier.hashCode();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns null when no identifier is set.
		return useridentifier;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Any IAPerson subclass with the same identifier counts as equal, whatever its other
		// fields or concrete class.
		if (obj instanceof IAPerson) {
			return useridentifier.equals(((IAPerson) obj).useridentifier);
		}
		return false;
	}

	/**
	 * Find all public fields via reflection and return map of name=value
	 * 
	 * @return discovered fields
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public Map<String, Object> introspectFields() throws IllegalAccessException, IllegalArgumentException {
		Map<String, Object> props = new HashMap<String, Object>();
		
		// getFields already yields only public fields, including inherited ones and any public
		// static fields of subclasses.
		for (Field f : this.getClass().getFields()) {
			if (Modifier.isPublic(f.getModifiers())) {
				f.setAccessible(true);
				// Null field values are stored as null entries.
				props.put(f.getName(), f.get(this));
			}
		}
		return props;
	}
	
	/**
	 * Marshal a Map of properties into a JSONObject
	 * 
	 * @param props
	 * @return
	 */
	public JSONObject toJson(Map<String, Object> props) {
		return new JSONObject(props);
	}

	/**
	 * Enclose a Map of properties as a JSONObject in a named JSONObject
	 * 
	 * @param objectName
	 * @param props
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject toJsonNamedObject(String objectName, Map<String, Object> props) throws JSONException {
		JSONObject jsonObj = new JSONObject();
		// Example: objectName "person" with {a=1} gives {"person":{"a":1}}.
		jsonObj.put(objectName, toJson(props));
		return jsonObj;
	}

	/**
	 * Enclose a Map of properties as a JSONObject in a named JSONObject and toString
	 * 
	 * @param props
	 * @return
	 * @throws JSONException 
	 */
	public String toJsonNamedObjectString(String objectName, Map<String, Object> props) throws JSONException {
		return toJsonNamedObject(objectName, props).toString();
	}

	/**
	 * Marshal the props given as a map of string and objects as a JSONString.
	 * 
	 * @param props
	 * @return
	 */
	public String toJsonString(Map<String, Object> props) {
		return toJson(props).toString();
	}

}
