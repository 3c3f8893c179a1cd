/*
 * Holds a shared yyyy-MM-dd date formatter and a user-agent template with one %s placeholder.
 */
package com.belvarex.mobile;

import java.text.SimpleDateFormat;

public class Constants {
    /** Simple date format - <b>yyyy-MM-dd</b> **/
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static String WW_ANDROID_GSS_USER_AGENT = "Tracker_Android/%s";
}
