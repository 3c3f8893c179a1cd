package com.welvitix.interapp;

import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.welvitix.utility.InterAppUtility;
import com.welvitix.utility.JsonParser;

/**
 * Gets a device auth token on a background thread. onPostExecute then reports the outcome to
 * registered SecurityListeners on the UI thread.
 */
public class InterAppLoginTask extends AsyncTask<Void, Integer, String> {

		
	private InterAppUtility utility;


	
	public InterAppLoginTask()
	{
		this.utility = new InterAppUtility(InterAppLoginTask.class.getName());
	}
	
	@Override
	protected String doInBackground(Void... params)
	{
		// Enable the debugger (if it has been detached) to trace if necessary
		if (InterAppOverrideConfig.getInstance().GetDebugBreakOnBackgroundProcess())
		{
			// Holds the background thread until a debugger attaches, only when the override config
			// asks for it.
			Debug.waitForDebugger();
		}
		
		utility.ec("InterAppLoginTask","Starting login process");
		
		return performLogin();	
	}
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		
		// null means no token existed and the request failed, the response held "ERROR:/", or it
		// gave no AuthToken.
		if(result != null)
		{
			// The token is stored first, so the success event carries the value read back from
			// InterAppAuthToken.
			InterAppAuthToken.getInstance().setValue(result);
			
			// Notify the subscribers of the new token
			notifyLoginSuccess(InterAppAuthToken.getInstance().toString());
			
			utility.ec("InterAppLoginTask","Login request succeeded.");
		}
		else
		{
			// device login failed
			notifyLoginFailed();
			
			utility.ec("InterAppLoginTask","DEVICE LOGIN FAILED!!!");
		}
		return;
	}
	
	private String performLogin() 
	{
		Log.d("InterAppLoginTask","Begin HandleLogin.");
		
		String			authToken 		= null;
		String			loginString;
		String			coreResponse;
		
		// An existing token skips the request and is returned unchanged, so onPostExecute still
		// reports success with it.
		authToken = InterAppAuthToken.getInstance().toString();
		InterAppDeviceInfo diObj = InterAppDeviceInfo.getInstance();	
		
		// If we already have an auth token then no login is needed.
		if( authToken == null)
		{
			Log.d("InterAppLoginTask","DeviceInfo: " + diObj.toString());
			
			// Create the submission vessel for the login request.
			InterAppHttpsClient loginTask = new InterAppHttpsClient();
			
			// The magic which will create the JSON Object we submit to core for a "login".
			JsonParser parser = new JsonParser();
			
			InterAppOverrideConfig config = InterAppOverrideConfig.getInstance();
			
			// The credentials are passed as literals here, not read from InterAppDeviceInfo's
			// fields.
			loginString = parser.GenerateDeviceLoginJSON(diObj, config.GetOrganizationName(), "ClientAppServiceUser", "<SERVICE_PASSWORD>", diObj.getUuid()); 
			
			Log.d("InterAppLoginTask", "Trying to login.");
			Log.d("InterAppLoginTask", "Runtime Environment: " + InterAppOverrideConfig.getInstance().GetRuntimeEnvironment().toString());
			
			// Get the string response back from core in payload format.
			if(loginString != null)
			{
				coreResponse = loginTask.processPostRequest(loginString, config.GetRuntimeEnvironment());
				
				// Treat a missing response as an error.
				if(coreResponse == null) coreResponse = "ERROR:/ Unknown error returned from API request. Response was null.";
				// Any response containing the marker leaves authToken null, which reports a failed
				// login.
				if(coreResponse.contains("ERROR:/")) Log.e("InterAppLoginTask", "API Error: " + coreResponse);
				else
				{
					Log.d("InterAppLoginTask","Core Response to login received.");
					// The token is read from the AuthToken key nested under APIResponse.
					authToken = JsonParser.getStringFromJSON(coreResponse, "APIResponse", "AuthToken");
				}
			}
		}
		
		return authToken;
	}

    /**
     * Inner, non-static event classes, so creating one needs an enclosing task instance.
     */
    public class InterAppLoginSuccessEvent extends java.util.EventObject {
        private static final long serialVersionUID = 8506405738153229399L;

        private String authTokenValue;
        
        public InterAppLoginSuccessEvent(Object data, String authTokenValue) 
        {
			super(data);
			this.authTokenValue = authTokenValue;
		}

		public String getAuthTokenValue() { return authTokenValue; }

    }
    
    public class InterAppLoginFailedEvent extends java.util.EventObject {
		private static final long serialVersionUID = -114361907522766308L;

    	public InterAppLoginFailedEvent(Object data) {
			super(data);
		}
    }     
    
	public interface SecurityListener extends java.util.EventListener
	{
		// Tell an interested party that we give a new auth token.
	    public void LoginSuccess(InterAppLoginSuccessEvent event);
	    
	    // Tell an interested party that we couldn't get a login.
	    public void LoginFailed(InterAppLoginFailedEvent event);
	}
	
	/**
	 * Created on the first addListener. Both notifiers return early while it is null or empty.
	 */
	private java.util.Vector<SecurityListener> listeners;

	public void addListener(SecurityListener l)
	{
	  	if(listeners == null) listeners = new java.util.Vector<SecurityListener>();
        listeners.addElement(l);
	}

	public void removeListener(SecurityListener l)
	{
	    if(listeners != null) listeners.removeElement(l);
	}	
	
	/**
	 * Listeners are called from a cloned copy, so a listener that adds or removes listeners during
	 * dispatch does not disturb the loop. An exception from one listener stops delivery to the
	 * rest.
	 */
	@SuppressWarnings("unchecked")
	private void notifyLoginSuccess(String authTokenValue)
	{
		InterAppLoginSuccessEvent e;
		java.util.Vector<SecurityListener> myListeners;
		
	    // if we have no registered listeners, no need to continue.
	    if (listeners == null || listeners.isEmpty()) return;

	    // Create our event to communicate the data.
	    e = new InterAppLoginSuccessEvent(this, authTokenValue);
		
	    // make a copy of the listener set that's selected for this event
	    // we'll process from this copy in case a notification modifies the multicast listener
	    synchronized(this){ myListeners = (java.util.Vector<SecurityListener>)listeners.clone(); }
	    
	    // pass the event onto each targeted listener
	    for(SecurityListener l : myListeners) l.LoginSuccess(e);
	  }

	@SuppressWarnings("unchecked")
	private void notifyLoginFailed()
	{
		InterAppLoginFailedEvent e;
		java.util.Vector<SecurityListener> myListeners;
        
      	// if we have no registered listeners, no need to continue.
        if(listeners == null || listeners.isEmpty()) return;

        // Create our event to communicate the data.
       	e = new InterAppLoginFailedEvent(this);

       	// make a copy of the listener set that's selected for this event
        // we'll process from this copy in case a notification modifies the multicast listener
       	synchronized(this){ myListeners = (java.util.Vector<SecurityListener>)listeners.clone(); }
        
        // pass the event onto each targeted listener
        for(SecurityListener l : myListeners) l.LoginFailed(e);
	  }

}
