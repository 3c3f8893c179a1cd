/*
 * Describes one cheat entry: a name, several image names lowercased on construction, points, type
 * and measurement strings. It also holds an initially empty list of WWCheatXYTheta values, filled
 * by whoever holds the list.
 */
package com.belvarex.mobile.model.legacy;

import java.util.ArrayList;
import java.util.List;

public class WWCheat {
	
	private static final Object mLock = new Object();
	
	private List<WWCheatXYTheta> XYThetas = null;
	
	private String name;
	private String image;
	private String altimage;
	private String menuimage;
	private String points;
	private String type;
	private String typeimage;
	private String measurement;
	private String endinfo;
	
	public WWCheat(String _name,String _image,String _altimage,String _menuimage,String _points,String _type,String _typeimage,String _measurement,String _endinfo) {
		name = _name;
		// The four image names are stored lowercased, so image and Image give the same value; any
		// null image argument throws NullPointerException.
		image = _image.toLowerCase();
		altimage = _altimage.toLowerCase();
		menuimage = _menuimage.toLowerCase();
		points = _points;
		type = _type;
		typeimage = _typeimage.toLowerCase();
		measurement = _measurement;
		endinfo = _endinfo;
		XYThetas = new ArrayList<WWCheatXYTheta>();
	}
	
	public String getMeasurement() { return measurement; }
	public String getName() { return name; }
	public String getEndinfo() { return endinfo; }
	public String getTypeimage() { return typeimage; }
	public String getImage() { return image; }
	public String getMenuimage() { return menuimage; }
	public String getPoints() { return points; }

	/**
	 * The static lock is shared by all instances and guards only the read of the field; the caller
	 * gets the live list.
	 */
	public List<WWCheatXYTheta> getXYThetas() { synchronized (mLock) {return XYThetas;} }
	
	@Override
	public String toString() {
		return name;
	}
}
