/*
 * Holds a task's class name, display name, icon name, parameter string and user-type string;
 * toString returns the class name.
 */
package com.belvarex.mobile.model.legacy;

public class WWTask {

	private String ClassName;
	private String DisplayName;
	private String IconName;
	private String Params;
	private String UserTypes;
	private boolean Active;

	public String getClassName() {
		return ClassName;
	}

	public String getDisplayName() {
		return DisplayName;
	}

    public String getIconName() {   return IconName;    }

	public WWTask(String _classname, String _displayname, String _iconname, String _params,
			String _usertypes) {
		ClassName = _classname;
		IconName = _iconname;
		DisplayName = _displayname;
		// Every task is created inactive.
		Active = false;
		Params = _params;
		UserTypes = _usertypes;
	}

	public String toString() {
		return ClassName;
	}
}
