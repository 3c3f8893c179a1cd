/*
 * Builds one shared record of device, network and host-app details and serializes it as JSON for
 * device login. getInstance creates the single instance on first use. initialize(context) fills
 * the fields from the Android ID, the override configuration, a Device object and the active
 * network. getJsonObject can be called before that, but the fields it reads are still null. The
 * URL fields and failMessage are plain holders that callers set and read.
 */
package com.welvitix.interapp;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.welvitix.utility.Connectivity;

import org.apache.cordovaIA.device.Device;
import org.json.JSONException;
import org.json.JSONObject;

public class InterAppDeviceInfo
{	
	/**
	 * Created on the first getInstance call and then reused, since the constructor is private.
	 */
	private static InterAppDeviceInfo _Instance = null;
	
	public String failMessage;
	/**
	 * Url to use for debug logging
	 */
	private String debugLoggingUrl = null;
	/**
	 * Url to use for file caching
	 */
	private String fileCachingUrl = null;
	
	private String runtimeVersionUrl = null;
		
	public String navigator = null;
	public String organization = null;
	public String username = null;
	public String password = null;	
	public String name = null;
	public String api_version = null;
	public String platform = null;
	public String version = null;
	public String os_version = null;
	public String model = null;
	/**
	 * Private, unlike the other device fields, so callers read it only through getUuid.
	 */
	private String uuid = null;
	public String connection = null;
	public String major_version = null;
	public String minor_version = null;
	public String manufacturer = null;
	public String host_app_name = null;
	public String host_app_version = null;
	public String host_app_description = null;
	/**
	 * Becomes true only after every step of initialize has run, so an exception partway through
	 * leaves it false.
	 */
	private boolean initialized = false;
	
	private InterAppDeviceInfo()
	{
		failMessage = null;
		navigator = null;
		organization = null;
		username = null;
		password = null;
		name = null;
		api_version = null;
		platform = null;
		version = null;
		os_version = null;
		model = null;
		uuid = null;
		connection = null;
		major_version = null;
		minor_version = null;
		manufacturer = null;	
		host_app_name = null;
		host_app_version = null;
		host_app_description = null;
		initialized = false;
	}
	
	public static InterAppDeviceInfo getInstance()
	{
		if (_Instance == null)
		{
			_Instance = new InterAppDeviceInfo();
		}
		return _Instance;
	}
	
	public String getUuid() { return uuid; }
	
	/**
	 * Initializes the device UUID, credentials, host application, device and network info.
	 * @param context
	 */
	public void initialize(Context context)
	{
		// ANDROID_ID can be null, which the next lines replace with "[NOT_SPECIFIED]".
		String _uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Reset to empty because loadDeviceInfo and loadNetworkInfo both append to it: the product
		// part comes first, then a space and the connection, e.g. product "P" and connection "C"
		// give "[5554:Galaxy] P C".
		name = "";
		uuid = (_uuid != null? _uuid: "[NOT_SPECIFIED]");
		username = "ClientAppServiceUser";
		password = "<SERVICE_PASSWORD>"; 
		
		InterAppOverrideConfig oconfig = InterAppOverrideConfig.getInstance();
			
		navigator = oconfig.GetNavigatorName(); 
		
		// The organization comes from the override configuration.
		organization = oconfig.GetOrganizationName(); 
		

		host_app_name = oconfig.GetAppName();
		host_app_version = oconfig.GetAppVersion();
		host_app_description = oconfig.GetAppDescription(); 
		
		Log.d("InterAppDeviceInfo","Application info initialized.");
		
		org.apache.cordovaIA.device.Device cDevice = new org.apache.cordovaIA.device.Device();
		NetworkInfo activeNetwork = Connectivity.GetNetworkInfo(context);
		
		if (cDevice != null)
		{
			// Must run before loadNetworkInfo so the product part precedes the connection in name.
			loadDeviceInfo(cDevice);
			Log.d("InterAppDeviceInfo","Network info initialized.");
		}
		
		if (cDevice != null)
		{
			loadNetworkInfo(activeNetwork);
			Log.d("InterAppDeviceInfo","Device info initialized.");
		}
		
		initialized = true;
	}
	
	private void loadNetworkInfo(NetworkInfo activeNetwork)
	{
		connection = Connectivity.GetConnectionInfo(activeNetwork, true);
		name += " " + connection;
	}

	private void loadDeviceInfo(org.apache.cordovaIA.device.Device cDevice)
	{
		// A static field, so this assignment affects every Device instance, and it is set before
		// any getter below is read.
		Device.cordovaVersion = "[3.3.0]";
		
		String pName = "[5554:Galaxy] " + cDevice.getProductName();
		name += pName;
		api_version = cDevice.getCordovaVersion();
		platform = cDevice.getPlatform();
		version = "[Not Used]";
		model = cDevice.getModel();
		os_version = cDevice.getOSVersion();
		major_version = cDevice.getSDKVersion();
		// Joins a fixed prefix with the Android build display string.
		minor_version = "2.5.1118.15:" + Build.DISPLAY;
		manufacturer = Build.MANUFACTURER;
	}
	
	public Boolean isInitialized()
	{
		return initialized; 
	}
	
	/**
	 * Omits navigator, organization, credentials, version and host-app fields. Any JSONException
	 * makes the result null.
	 */
	public JSONObject getJsonObject()
	{
		JSONObject jo = new JSONObject();
		
		try 
		{
			// org.json drops a key whose value is null, so fields not yet set by initialize are
			// absent from the output.
			jo.put("Name", name);
			jo.put("APIVersion", api_version);
			jo.put("Platform", platform);
			jo.put("OSVersion", os_version);
			jo.put("Model", model);
			jo.put("UUID", uuid);
			jo.put("Connection", connection);
			// Read from the override configuration each call, so a later environment change shows
			// up in the next serialization.
			jo.put("WebNAVRuntime", InterAppOverrideConfig.getInstance().GetRuntimeEnvironment().toString());
			jo.put("MajorVersion", major_version);
			jo.put("MinorVersion", minor_version);
			jo.put("Manufacturer", manufacturer);
		} 
		catch (JSONException e) 
		{
			jo = null;
			Log.d("InterAppDeviceInfo",e.getMessage());
		}
		
		return jo;
	}
	
	@Override
	public String toString()
	{
		// Strips every backslash, so org.json's escaped slash "a\/b" comes out as "a/b", along
		// with any other escape backslashes.
		return getJsonObject().toString().replace("\\", "");		
	}

	public String getFailMessage() {
		return failMessage;
	}

	public void setFailMessage(String failMessage) {
		this.failMessage = failMessage;
	}	
	
	/**
	 * Only stored and returned by the getter; initialize neither sets nor clears the three URL
	 * fields.
	 */
	public void setDebugLoggingUrl(String debugLoggingUrl)
	{
		this.debugLoggingUrl = debugLoggingUrl;
	}
	
	public String getDebugLoggingUrl() 
	{
		return debugLoggingUrl;
	}
	
	public void setFileCachingUrl(String fileCachingUrl)
	{
		this.fileCachingUrl = fileCachingUrl;
	}
	
	public String getFileCachingUrl() 
	{
		return fileCachingUrl;
	}

	public void setRuntimeVersionUrl(String runtimeVersionUrl)
	{
		this.runtimeVersionUrl = runtimeVersionUrl;
	}
	public String getRuntimeVersionUrl()
	{
		return runtimeVersionUrl;
	}
}
