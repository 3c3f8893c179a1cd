/*
 * Builds and loads the component's start page into a Cordova web view, and fills the device-info
 * singleton with server urls. loadStartUrl wraps loadStartPage, turns any thrown exception into
 * false and logs how long the attempt took. loadStartPage attaches the web view clients, reads the
 * shared InterAppOverrideConfig for the progress dialog, environment, organization, navigator and
 * user type, binds two JavaScript bridges, builds the launch url and loads it after writing a load
 * timeout into the activity's intent. Overrides therefore have to be set on InterAppOverrideConfig
 * before these calls for them to take effect.
 */
package com.welvitix.interapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;

import com.welvitix.utility.InterAppUtility;

import java.util.Locale;

import org.apache.cordovaIA.Config;
import org.apache.cordovaIA.CordovaChromeClient;
import org.apache.cordovaIA.CordovaInterface;
import org.apache.cordovaIA.CordovaWebView;
import org.json.JSONException;

public class InterAppStartup {

	private InterAppUtility utility;
	/**
	 * Null until loadStartPage takes it from the override config and hands it to JSController.
	 */
	private ProgressDialog progressDialog;
	
  

    
    /**
     * The activity argument is not used; the activity is taken later from the CordovaInterface.
     */
    public InterAppStartup(Activity activity){		
    	this.utility = new InterAppUtility(InterAppStartup.class.getName());
    	
    	progressDialog = null;
		
		Log.d("InterAppStartup", "Component startup activity initialized.");
    }

    /**
     * Returns false both when loadStartPage returns false and when it throws; the elapsed
     * milliseconds are logged in either case, written into a file name for the debug writer.
     */
    public boolean loadStartUrl(final CordovaInterface ci, final CordovaWebView appView){
    
    	boolean retVal = true;
    	long start = System.currentTimeMillis();
   		
    	try {
    		retVal = loadStartPage(ci, appView);
    	}
    	catch(Exception ex){
    		utility.ec("InterAppStartup", "Unexpected IAComponent Hard Failure: " + InterAppUtility.Stringify(ex));
    		retVal = false;
    	}
    
    	long end = System.currentTimeMillis();
    	debugMessage("how_long_startup_took_" + (end-start) + "_millis.txt");
    	utility.dc("InterAppStartup", "how_long_startup_took_" + (end-start) + "_millis.txt");
    	
		return retVal;
    }
        
    private boolean loadStartPage(final CordovaInterface ci, final CordovaWebView appView){
    	

 		final Activity webaret = ci.getActivity();
 		
    	Config.init(webaret);

    	
    	//-- Mark the user agent so the site can detect the component.
		final WebSettings appSettings = appView.getSettings();
		appSettings.setUserAgentString(appSettings.getUserAgentString() + " phonegap");
		
		// Replaces the web view's clients; the intercepting client gets the activity's asset
		// manager.
		appView.setWebViewClient(new InterceptWebViewClient(ci, appView, webaret.getAssets()));		
		appView.setWebChromeClient(new CordovaChromeClient(ci, appView));
    	
    
		InterAppOverrideConfig oc = InterAppOverrideConfig.getInstance();        	
		// The cast holds for an override because SetProgressDialog only accepts a ProgressDialog.
		this.progressDialog = (ProgressDialog)oc.GetProgressDialog(webaret, webaret.getString(R.string.interapp_loading_msg));
    	
		if (oc.GetUserProfileEnabled()) {
			if (oc.GetUserProfile() != null) {
				IAPerson person = (IAPerson)oc.GetUserProfile();
				
				try {
					person.toJsonNamedObjectString("UserDietPlan", person.introspectFields());
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		
        // Both bridges are registered and their scripts passed to loadUrl ahead of the start url.
        JSController jsonController = new JSController(this.progressDialog, webaret);
                
        // bind the js controller and the analytics controller to the web view
        appView.addJavascriptInterface(jsonController, "JSController");
        appView.loadUrl(jsonController.getJavascript());

        AnalyticsController analyticsController = new AnalyticsController(appView.getContext());
        appView.addJavascriptInterface(analyticsController, "TTScript");
        appView.loadUrl(analyticsController.getJavascript());

		ENVIRONMENT activeEnvironment = oc.GetRuntimeEnvironment();
		String activeEnvironmentCode = activeEnvironment.getEnvironmentCode();
		String organizationName = oc.GetOrganizationName();
		String navName = oc.GetNavigatorName();
		String userType = oc.GetUserType();

		// Fall back to an empty auth token when none is cached.
		InterAppAuthToken authToken = InterAppAuthToken.getInstance();
		// The token is filled only when it holds no value, so a token already held is used
		// unchanged.
		if (authToken.hasValue() == false) {
			authToken.setValue("00000000-0000-0000-0000-000000000000");
		}
		
		// Force-error swaps in a fixed navigator name before the url is built, so the launch url
		// differs from the normal one.
		if (oc.GetForceError()) {
			navName = "zzxxyy213";
		}
 		// The whole url is lower-cased with locale-independent rules, including organization, navigator
 		// name and auth token.
 		String startUrl =  InterAppConstants.getDefaultLaunchUrl(activeEnvironmentCode, organizationName, navName, authToken.toString(), userType);
 		
 		// A null url from getDefaultLaunchUrl ends startup: the fixed fallback url is only logged
 		// and written to the debug file, never loaded, and false is returned.
 		if (startUrl == null) { 			
 			startUrl = "http://203.0.113.10/Maintenance/Html/InterApp_Launcher.html";
 			
 			debug("iacomponent_start_failed_details.txt", startUrl);
 			utility.e("InterAppStartup", "Start url: " + startUrl); 		
 	 		return false;
 		}
 		
 		startUrl = startUrl.toLowerCase(Locale.ROOT);
 		Log.d("InterAppStartup", "Start url built for environment: " + activeEnvironmentCode);
 		debug("iacomponent_start_url_details.txt", "Start url built for environment: " + activeEnvironmentCode);

 		
 		try {
 			// 90000 ms is 90 seconds.
 			final int loadTimeoutValue = 90000;

 			// The timeout is written into the intent before the start url is loaded.
 			setLoadUrlTimeout(ci, loadTimeoutValue);
 			
 			utility.ec("InterAppStartup", "InterAppStartup - timedLoadStartUrl() - Loading start url with Cordova Timeout: " + loadTimeoutValue);
 			appView.loadUrl(startUrl);

 		}
 		catch(Exception ex){
 			utility.ec("InterAppStartup", InterAppUtility.Stringify(ex));
 			return false;
 		}

 	
 		return true;
    }
    
    
	/**
	 * Takes the intent's current extras, or a new Bundle when there are none, adds the timeout
	 * under loadUrlTimeoutValue and puts them back, so other extras are kept.
	 */
	private void setLoadUrlTimeout(CordovaInterface ci, int timeout)
	{
        // Pass the load url timeout to Cordova through the activity's intent extras
		Bundle extras = ci.getActivity().getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		extras.putInt("loadUrlTimeoutValue", timeout);
		ci.getActivity().getIntent().putExtras(extras);		

	}

    
	//-- Sets the runtime version, file caching and debug logging urls for the active environment.
	public void initializeServerUrls() {

		InterAppOverrideConfig oc = InterAppOverrideConfig.getInstance();
		
		ENVIRONMENT activeEnvironment = oc.GetRuntimeEnvironment();
		// Uses the enum's toString, whereas loadStartPage passes getEnvironmentCode.
		String environment = activeEnvironment.toString();
		String organizationName = oc.GetOrganizationName();
		// The device id goes into the runtime version and logging urls, not the file caching url.
		String deviceId = InterAppDeviceInfo.getInstance().getUuid();
		
		InterAppDeviceInfo.getInstance().setRuntimeVersionUrl(InterAppConstants.getDefaultRuntimeVersionUrl(environment, organizationName, deviceId));
		// The file caching url is built from a fixed version string rather than from
		// GetAppVersion.
		InterAppDeviceInfo.getInstance().setFileCachingUrl(InterAppConstants.getDefaultFileCachingUrl(environment, "2.5.1118.15"));
		InterAppDeviceInfo.getInstance().setDebugLoggingUrl(InterAppConstants.getDefaultLoggingUrl(environment, organizationName, deviceId));
		
		
		// logging
		
		utility.ec("InterAppStartup", "InterAppStartup - initializeServerUrls: " + InterAppConstants.getDefaultLoginUrl(environment));
		utility.ec("InterAppStartup", "InterAppStartup - initializeServerUrls: " + InterAppDeviceInfo.getInstance().getRuntimeVersionUrl());
		utility.ec("InterAppStartup", "InterAppStartup - initializeServerUrls: " + InterAppDeviceInfo.getInstance().getFileCachingUrl());
		utility.ec("InterAppStartup", "InterAppStartup - initializeServerUrls: " + InterAppDeviceInfo.getInstance().getDebugLoggingUrl());

	}
	

	/** Logs debug message to specific file */
    private void debugMessage(String fileName) {
    	InterAppUtility.debug(fileName);
    }

	/** Logs debug message to specific file */
    public void debug(String fileName, String content) {
    	InterAppUtility.debug(fileName, content);
    }

}
