package com.welvitix.interapp;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.JavascriptInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.welvitix.utility.Connectivity;
import com.welvitix.utility.InterAppUtility;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle communication and sending analytical data.
 * 
 */
public class AnalyticsController {

	/**
	 * Key to reference JavaScript interface for analytics communication 
	 */
	public static final String jsKey = "TTScript";
	
	/**
	 * Utility class for logging
	 */
	private InterAppUtility logger = new InterAppUtility(AnalyticsController.class.getName()); 

	/**
	 * Resource utility for accessing string resources
	 */
	private InterAppUtility resourceUtility = logger;
	
	private Tracker tracker;
	private String javascriptSnippet = "";
	private String connectionInfo = "";

	/**
	 * Flag that determines if graphite is enabled 
	 */
	private boolean graphiteEnabled = false;

	/**
	 *  Graphite Host address. Available when graphiteEnabled is true
	 */
	private String graphiteHost;

	/**
	 * Graphite port. Available when graphiteEnabled is true
	 */
	private String graphitePort;

	/**
	 * Graphite api key. Available when graphiteEnabled is true
	 */
	private String graphiteApiKey;
	
	/**
	 * Constructor for the analytics controller. Initializes the analytics tracker singleton.
	 * @param context Application context used to initialize analytics tracker
	 */
	public AnalyticsController(Context context) {
		tracker = EasyTracker.getInstance(context); 
		// Defines window.sendAnalytics, which reads localStorage 'timingData' and passes it to
		// window.TTScript.SendAnalyticData. The TTScript name must match jsKey, and the method
		// name must match SendAnalyticData below.
		javascriptSnippet = "" +
				"javascript:( function () {" +
				" window.sendAnalytics = function(){ " +
				"\nvar timingData = window.localStorage['timingData']; " +
				"window.TTScript.SendAnalyticData(timingData); }" +
				"}) ()";

		// Read once here, so every timing sent later carries this label even if the network
		// changes.
		connectionInfo = Connectivity.GetConnectionInfo(Connectivity.GetNetworkInfo(context), false);

		// Detect if graphite is enabled.
		resourceUtility.Ctx = context;
		Resources res = context.getResources();
		graphiteEnabled = res.getBoolean(resourceUtility.bID("graphite_enabled"));
		
		// When disabled, host, port and key stay null; sendToGraphite is called only while
		// enabled.
		if(graphiteEnabled) {
			graphiteHost = res.getString(resourceUtility.sID("graphite_host"));
			graphitePort = res.getString(resourceUtility.sID("graphite_port"));
			graphiteApiKey = res.getString(resourceUtility.sID("graphite_api_key"));
			
		}
		
	}
	
	/**
	 * Gets the javascript snippet that is embedded by the webview
	 * @return The javascript snippet as a string
	 */
	public String getJavascript() {
		return javascriptSnippet;
	}

	/**
	 * Receives JSON data from javascript using the following format
	 * 
	 * <pre>
	 * {@code
	 * 	{
	 * 		"NavTimings": {...},
	 * 		"ResourceTimings": {...},
	 * 		"ServerTimings": {...}
	 * 	}
	 * }
	 * </pre>
	 */
	@JavascriptInterface
	public void SendAnalyticData(String jsonAnalytics) {

		// Null or empty input is dropped without logging.
		if(jsonAnalytics != null && !jsonAnalytics.equals("")) {
			JSONObject data;
			try {
				data = new JSONObject(jsonAnalytics);

				// A missing group key throws JSONException: groups already sent stay sent, and
				// later groups are skipped.
				sendTimings(data.getJSONObject("NavTimings"), "NavTimings");

				sendTimings(data.getJSONObject("ResourceTimings"), "ResourceTimings");
				
				sendTimings(data.getJSONObject("ServerTimings"), "ServerTimings");

			} catch(JSONException e) {
				logger.ec("AnalyticsController", "unable to parse metrics. JSON =" + jsonAnalytics);
			}
		}

	}

	/**
	 * Reads a JSONObject of associative name-value pairs and sends them to the respective analytics services.
	 * @param jTimings the JSONObject that contains name-value pairs
	 * @param tag A identifying tag used to associate the page timings (e.g. "NavTimings")
	 */
	private void sendTimings (JSONObject jTimings, String tag) {
		Iterator<?> keys = jTimings.keys();
		while(keys.hasNext()) {
			String name = (String) keys.next();
			try {
				// Only Integer values pass this cast. A value parsed as Long, Double or String
				// throws, is logged below, and only that key is skipped.
				Integer value = ((Integer)jTimings.get(name));
				// Category is the tag, the variable is the key name, and the label is the
				// connection info.
				tracker.send(MapBuilder.createTiming(
						tag,
						(long) value.intValue(),
						name,
						this.connectionInfo
					).build());
				
				// This runs after the tracker send, so a Graphite failure never stops the tracker
				// timing.
				if(graphiteEnabled) sendToGraphite(name, value);
				
			} catch (Exception e) {

				logger.ec("AnalyticsController", "Unable to get timing for " + name);
			}

		}
	}
	
	/**
	 * Helper method to send data to graphite
	 * @param name The name identifying the event
	 * @param value Numerical value, usually timing data as time elapsed
	 * @throws NumberFormatException
	 */
	private void sendToGraphite (String name, Integer value) {
		DatagramSocket socket = null;
		try {
			// A new socket is opened for every metric.
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(graphiteHost);
			// Example: key "k", name "load", value 120 gives "k.load 120\n".
			String graphiteText = String.format("%s.%s %s\n", graphiteApiKey, name, value);

			// Encoded with the platform default charset.
			byte[] buf = graphiteText.getBytes();
			// Parsed on every send. A non-numeric port throws NumberFormatException, which none of
			// the catches below handles.
			int port = Integer.parseInt(graphitePort);
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
			socket.send(packet);
			socket.close();
		} catch (SocketException s) {
			logger.ec("AnalyticsController", "Graphite socket exception: " + s.getMessage());
		} catch (UnknownHostException u) {
			logger.ec("AnalyticsController", "Bad graphite host:" + graphiteHost);
		} catch (IOException io) {
			logger.ec("AnalyticsController", "Graphite exception:" + io.getMessage());
		} finally {
			if (socket != null) socket.close();
		}
	}

}
