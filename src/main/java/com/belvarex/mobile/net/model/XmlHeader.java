/*
 * Holds the version and encoding attributes of an XML declaration, which default to 1.0 and UTF-8.
 */
package com.belvarex.mobile.net.model;

import com.google.gson_mod.annotations.SerializedName;

public class XmlHeader {

	@SerializedName("@version")
	public String version = "1.0";

	@SerializedName("@encoding")
	public String encoding = "UTF-8";
}
