package com.welvitix.interapp;

import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.welvitix.utility.InterAppUtility;
import com.welvitix.utility.JsonParser;

/**
 * Always sends a login request, whether or not a token already exists. Keeps the result in a field
 * instead of notifying listeners or updating InterAppAuthToken.
 */
public class InterAppNewLoginTask extends AsyncTask<Void, Integer, String>
{
	private final String tag = "InterAppNewLoginTask";
	
	private InterAppUtility utility;
	private String authToken;
	private final String userName, password, organization;
	
	public InterAppNewLoginTask(String userName, String password, String organization) {
		this.utility = new InterAppUtility(InterAppLoginTask.class.getName());
		authToken = null;
		this.userName = userName;
		this.password = password;
		this.organization = organization;
	}

	/**
	 * Stays null until onPostExecute runs on the UI thread with a non-null result.
	 */
	public String getAuthToken() {
		return authToken;
	}
	
	@Override
	protected String doInBackground(Void... arg0)
	{
		// Enable the debugger (if it has been detached) to trace if necessary
		if (InterAppOverrideConfig.getInstance().GetDebugBreakOnBackgroundProcess()) {
			Debug.waitForDebugger();
		}

		utility.ec(tag, "Starting login process");

		return performLogin();
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		
		if(result != null) {
			authToken = result;
			utility.ec(tag,"Login request succeeded.");
		}
	}
	
	private String performLogin() 
	{
		// Enable the debugger (if it has been detached) to trace if necessary
		if (InterAppOverrideConfig.getInstance().GetDebugBreakOnBackgroundProcess())
		{
			// If the debugger already attached in doInBackground, this wait returns at once.
			Debug.waitForDebugger();
		}
		
		String			loginString;
		String			coreResponse;
		
		InterAppDeviceInfo diObj = InterAppDeviceInfo.getInstance();	
		Log.d(tag,"Begin HandleLogin.");
		Log.d(tag,"DeviceInfo: " + diObj.toString());
		
		// Create the submission vessel for the login request.
		InterAppHttpsClient loginTask = new InterAppHttpsClient();
		
		// The magic which will create the JSON Object we submit to core for a "login".
		JsonParser parser = new JsonParser();
		
		InterAppOverrideConfig config = InterAppOverrideConfig.getInstance();
		
		// Cancellation is checked before the payload is built and again before the request. Once
		// the POST starts, it runs to completion.
		if (isCancelled()) {
			return null;
		}
		
		loginString = parser.GenerateDeviceLoginJSON(diObj, organization, userName, password, diObj.getUuid()); 
		
		Log.d(tag, "Trying to login.");
		Log.d(tag, "Runtime Environment: " + InterAppOverrideConfig.getInstance().GetRuntimeEnvironment().toString());
		
		// Get the string response back from core in payload format.
		if (loginString == null || isCancelled()) {
			return null;
		}
		
		coreResponse = loginTask.processPostRequest(loginString, config.GetRuntimeEnvironment());
		
		utility.ec(tag,"Core Response to login received.");
		// The raw response, which may be null or carry "ERROR:/", goes straight to the parser.
		// Whatever the parser returns becomes the task result.
		return JsonParser.getStringFromJSON(coreResponse, "APIResponse", "AuthToken");
	}
}
