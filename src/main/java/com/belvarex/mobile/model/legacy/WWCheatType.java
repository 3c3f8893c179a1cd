/*
 * Names a cheat type and holds the cheats under it in a list that starts empty; toString gives the
 * type string.
 */
package com.belvarex.mobile.model.legacy;

import java.util.ArrayList;
import java.util.List;

public class WWCheatType {
	
	private static final Object mLock = new Object();
	
	private List<WWCheat> Cheats = null;
	
	private String type;
	
	public WWCheatType(String _type) {
		setType(_type);
		setCheats(new ArrayList<WWCheat>());
	}
	
	public void setType(String _type) {
		type = _type;
	}
	
	public String getType() { return type; }
	
	/**
	 * The static lock covers only swapping the reference; the returned list is the live one.
	 */
	public void setCheats(List<WWCheat> _cheats) { synchronized(mLock) { Cheats = _cheats; } }
	
	public List<WWCheat> getCheats() { synchronized(mLock) { return Cheats; } }
	
	@Override
	public String toString() {
		return type;
	}
}
