package com.welvitix.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Locale;

/**
 * <p>Static helpers to query the network connection state of the
 * Android device.</p>
 */
public class Connectivity {

	private static InterAppUtility logger = new InterAppUtility(Connectivity.class.getName());
	
	/**
	 * This static method will get the network information of the android device,
	 * the application using a given conext.
	 * @param context - context required to pull connectivity manager.
	 * @return networkInfo - if successful (otherwise null)
	 */
	public static NetworkInfo GetNetworkInfo(Context context) {
		NetworkInfo networkInfo = null;
		// The context must not be null; only the Activity overload checks. Overload choice follows
		// the static type, so an Activity passed as a Context lands here.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivityManager.getActiveNetworkInfo();//returns null if no network available.
		return networkInfo;
	}
	
	/**
	 * This static method will get the network information of the android device,
	 * the application using a given conext.
	 * @param context - context required to pull connectivity manager.
	 * @return networkInfo - if successful (otherwise null, also for a null activity)
	 */
	public static NetworkInfo GetNetworkInfo(Activity context) {
		NetworkInfo networkInfo = null;
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager.getActiveNetworkInfo();//returns null if no network available.
		}
		return networkInfo;
	}
	
	/**
	 * This static method will check the network state 
	 * of the android device.  It should be run inside a
	 * try-catch block in the event of a 
	 * SecurityException: Thrown when the permission for the
	 * required operation has not been granted.
	 * @param context -  native resource referenced to acquire connection manager.
	 * @return connected - true if an active network is connected.
	 */
	public static boolean IsConnected(Context context) {
		boolean isConnected = false;
		// This always calls the Context overload, even when an Activity is passed.
		NetworkInfo network = GetNetworkInfo(context);//returns null if no network available.
		if (network != null) {
			isConnected = network.isConnected();
		}
		return isConnected;
	}
	
	/**
	 * Will return [some string] value of the connection type. (optional)
	 * @param network
	 * @param formatted - return the readable description instead of the type key.
	 * @return the connection type or its description.
	 */
	public static String GetConnectionInfo(NetworkInfo network, boolean formatted) {
		// "unknown" means no active network info at all; a present but disconnected network gives
		// "none".
		String connection = "unknown";
		if (network != null) {
			if (!network.isConnected())
				connection = "none";
			else {
				//identify the connection type.
				connection = getConnectionType(network);//identifies wifi, 2G, 3G, 4G and unknown connection.
			}
		}
		// Logged before formatting, so the log always shows the type key.
		logger.d("Connectivity", "Connection Type: " + connection);
		if (formatted)
			connection = getConnectionDescription(connection);
		return connection;
	}
	
	/**
	 * Returns the type of the network adapter 
	 * used for the connection, as a string value
	 * ("wifi", "2g", "3g", "4g", "unknown", or "none" for a null network).
	 * 
	 * @return the connection type.
	 */
	private static String getConnectionType(NetworkInfo network) {
		//Default, connection unknown.
		String connection = "unknown";
		if (network != null) {
			// Type names are compared in lower case. Types other than wifi and mobile, such as
			// ethernet, stay "unknown".
			String connectionType = network.getTypeName().toLowerCase(Locale.ROOT);
			if (connectionType.equals("wifi")) {
				connection = "wifi";
			}
			else if (connectionType.equals("mobile")) {
				/*
				 * Determine the 2G, 3G & 4G Connection Types.
				 * GSM = Global System for Mobile Communication
				 * CDMA = Code Division Multiple Access
				 */
				String strSubtype = network.getSubtypeName().toLowerCase(Locale.ROOT);
				if (strSubtype.equals("gsm") || strSubtype.equals("gprs") 
						|| strSubtype.equals("edge"))
					connection = "2g";
				else if (strSubtype.startsWith("cdma") || strSubtype.equals("umts") 
						|| strSubtype.equals("1xrtt") || strSubtype.equals("ehrpd") 
						|| strSubtype.equals("hsupa") || strSubtype.equals("hsdpa") 
						|| strSubtype.equals("hspa"))
					connection = "3g";
				else if (strSubtype.equals("lte") || strSubtype.equals("umb")
						|| strSubtype.equals("hspa+"))//HSPA+ is counted as 4G here.
					connection = "4g";
			}
		} else {
			connection = "none";
		}
		return connection;
	}
	
	/**
	 * This method will get the connection types relevant specific description;
	 * if available.  This should be used upon request only!
	 * 
	 * @param connectionType - String type of connection to get description for.
	 * @return connectionDescription
	 */
	private static String getConnectionDescription(String connectionType) {
		// Keys not in this map give null, so a formatted result can be null.
		HashMap<String, String> connTypeDescription = new HashMap<String, String>();
		connTypeDescription.put("unknown", "Unknown connection");
		connTypeDescription.put("ethernet", "Ethernet connection");
		connTypeDescription.put("wifi", "Wifi connection");
		connTypeDescription.put("2g", "Cell 2G connection");
		connTypeDescription.put("3g", "Cell 3G connection");
		connTypeDescription.put("4g", "Cell 4G connection");
		connTypeDescription.put("none", "No network connection");
		return connTypeDescription.get(connectionType);
	}
	
}
