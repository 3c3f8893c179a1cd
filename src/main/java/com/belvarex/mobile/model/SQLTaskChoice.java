package com.belvarex.mobile.model;

import java.io.Serializable;

/**
 * Container class describing a query choice.
 * 
 */
public class SQLTaskChoice implements Serializable {
	
	/**
	 * SQLTask matches choices by this name with equals. It must therefore be non-null and unique
	 * among the choices of one task, or addChoice reports Error_NameNotUnique and setChoice
	 * overwrites.
	 */
	private String name;
	private String activityname;
	private String sqltouse;
	private String paramtag;
	private String title;
	
	/**
	 * Sets the name.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the name.
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the activity name.
	 * @param activityname The name of the activity to use.
	 */
	public void setActivityname(String activityname) {
		this.activityname = activityname;
	}
	
	/**
	 * Gets the activity name.
	 * @return activityname
	 */
	public String getActivityname() {
		return activityname;
	}
	
	/**
	 * Sets the name of the sql to use.
	 * @param sqltouse The name of the sql to use.
	 */
	public void setSqltouse(String sqltouse) {
		this.sqltouse = sqltouse;
	}
	
	/**
	 * Gets the name of the sql to use.
	 * @return sqltouse The name of the sql to use.
	 */
	public String getSqltouse() {
		return sqltouse;
	}
	
	/**
	 * Sets the tag used to get the parameter to pass to the activity.
	 * @param tag The parameter to pass into the activity.
	 */
	public void setParamtag(String tag) {
		this.paramtag = tag;
	}
	
	/**
	 * The tag used to get the parameter to pass to the activity.
	 * @return paramtag
	 */
	public String getParamtag() {
		return paramtag;
	}
	
	/**
	 * Sets the title of the choice.
	 * @param title Choice title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Gets the title of the choice.
	 * @return title Choice title
	 */
	public String getTitle() {
		return title;
	}
}
