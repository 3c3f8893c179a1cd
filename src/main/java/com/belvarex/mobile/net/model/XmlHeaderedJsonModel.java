/*
 * Gives JSON models an XML declaration header, serialized under the key "?xml".
 */
package com.belvarex.mobile.net.model;

import com.google.gson_mod.annotations.SerializedName;

public abstract class XmlHeaderedJsonModel extends JsonModel {

	@SerializedName("?xml")
	public XmlHeader header;
}
