/*
 * Posts a person's profile to the API on a background thread and turns the reply into an auth
 * token. The constructor attaches device info to the person. doInBackground serializes the person,
 * posts it for the given environment and reads APIResponse.AuthToken from the reply. onPostExecute
 * either stores the token, notifies listeners of success and clears the profile-changed flag, or
 * clears the stored token and notifies listeners of failure. Listeners added after onPostExecute
 * has run receive nothing.
 */
package com.welvitix.interapp;

import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.welvitix.utility.InterAppUtility;
import com.welvitix.utility.JsonParser;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

import org.json.JSONException;

public class SendUserProfileTask extends AsyncTask<Void, Integer, String>
{
	private InterAppUtility logger = new InterAppUtility(InterAppLoginTask.class.getName());
	private final IAPerson person;
	private final ENVIRONMENT environment;

	public SendUserProfileTask(ENVIRONMENT env, IAPerson person)
	{
		this.person = person;
		this.environment = env;

		if(this.person != null)
		{
			// Device info is attached here, before serialization, so it is part of the posted
			// payload; a null person is skipped.
			this.person.DeviceInfo = InterAppDeviceInfo.getInstance().getJsonObject();
		}
	}

	@Override
	protected String doInBackground(Void... params)
	{
		// When this debug override is set, the background thread blocks until a debugger attaches.
		if(InterAppOverrideConfig.getInstance().GetDebugBreakOnBackgroundProcess())
		{
			// Wait for a debugger to attach
			Debug.waitForDebugger();
		}

		// A null person yields a null token, which onPostExecute treats as a failed login.
		return person == null ? null : sendProfileAndGetToken(person, environment);
	}

	@Override
	protected void onPostExecute(final String authToken)
	{
		if(authToken != null)
		{
			// If we're here, then auth succeeded, save code out
			InterAppAuthToken.getInstance().setValue(authToken);
			Log.d("InterAppSendUserProfileTask", "New auth token saved.");
			// Listeners get the string form of the token holder, not the authToken argument
			// itself.
			notifyLoginSuccess(InterAppAuthToken.getInstance().toString());

			// Clear out the flag since we just sent the user profile
			InterAppOverrideConfig.getInstance().SetUserProfileHasChanged(false);
		}
		else
		{
			// On failure, the stored token is cleared so a stale value is not kept.
			InterAppAuthToken.getInstance().clearValue();
			Log.d("InterAppSendUserProfileTask", "User profile login FAILED.");
			notifyLoginFailed();
		}
	}


	private String sendProfileAndGetToken(IAPerson person, ENVIRONMENT env)
	{
		String person_string;
		try
		{
			// The person is serialized as a JSON object named UserDietPlan, using the fields
			// returned by introspectFields.
			person_string = person.toJsonNamedObjectString("UserDietPlan", person.introspectFields());
		}
		catch (IllegalAccessException ex)
		{
			logger.ec("InterAppSendUserProfileTask", "Internal error. Cannot access person object method toJsonNamedObjectString." + ex.getMessage());
			ex.printStackTrace();
			// After any of these three errors person_string is "", not null, so the check below
			// still lets the request go out with an empty body.
			person_string = "";
		}
		catch(IllegalArgumentException ex)
		{
			Log.d("InterAppSendUserProfileTask", "Internal error. Bad parameters passed to person.toJsonNamedObjectString. " + ex.getMessage());
			ex.printStackTrace();
			person_string = "";
		}
		catch(JSONException ex)
		{
			Log.d("InterAppSendUserProfileTask", "Person class cannot be serialized. Check documentation. " + ex.getMessage());
			ex.printStackTrace();
			person_string = "";
		}

		String authToken = null;
		// A cancelled task skips the network call and returns a null token.
		if(person_string != null && !isCancelled())
		{
			InterAppHttpsClient httpsClient = new InterAppHttpsClient();
			Log.d("InterAppSendUserProfileTask", "Serialized IAPerson Object: " + person_string);
			String response = httpsClient.processPostRequest(person_string, env);

			// A null response is turned into an ERROR:/ string so it takes the error branch below
			// and the token stays null.
			if(response == null)
			{
				response = "ERROR:/ Unknown error returned from API request. Response was null.";
			}

			// Any response containing ERROR:/ anywhere counts as an error.
			if(response.contains("ERROR:/"))
			{
				Log.e("InterAppSendUserProfileTask", "API Error: " + response);
			}
			else
			{
				Log.d("InterAppSendUserProfileTask", "Profile Response received.");
				authToken = JsonParser.getStringFromJSON(response, "APIResponse", "AuthToken");
			}
		}

		return authToken;
	}

	/**
	 * Created on the first addListener call. There is no duplicate check, so a listener added
	 * twice is called twice per event.
	 */
	private Vector<SecurityListener> listeners;
	public synchronized void addListener(SecurityListener listener) {
		if (listeners == null) {
			listeners = new Vector<SendUserProfileTask.SecurityListener>();
		}
		listeners.addElement(listener);
	}
	public synchronized void removeListener(SecurityListener listener) {
		if (listeners != null) {
			listeners.removeElement(listener);
		}
	}

	private void notifyLoginSuccess(String authToken) {
		if (listeners != null && !listeners.isEmpty()) {
			UserProfileLoginSuccessEvent evt = new UserProfileLoginSuccessEvent(this, authToken);
			Vector<SecurityListener> currentListeners;
			synchronized (this) {
				// The clone is taken under this object's monitor, the same lock held by
				// addListener and removeListener, so the loop uses a stable snapshot.
				currentListeners = (Vector<SecurityListener>) listeners.clone();
			}
			for (SecurityListener listener : currentListeners) {
				listener.LoginSuccess(evt);
			}
		}
	}

	private void notifyLoginFailed() {
		if (listeners != null && !listeners.isEmpty()) {
			// The failure event carries only its source, this task.
			UserProfileLoginFailedEvent evt = new UserProfileLoginFailedEvent(this);
			Vector<SecurityListener> currentListeners;
			synchronized (this) {
				currentListeners = (Vector<SecurityListener>) listeners.clone();
			}
			for (SecurityListener listener : currentListeners) {
				listener.LoginFailed(evt);
			}
		}
	}

	public class UserProfileLoginSuccessEvent extends EventObject {
		private static final long serialVersionUID = 7997434032434462136L;
		private String authToken;
		public UserProfileLoginSuccessEvent(Object source, String authToken) {
			super(source);
			this.authToken = authToken; 
		}
		public String getAuthTokenValue() { return authToken; }
	}

	public class UserProfileLoginFailedEvent extends EventObject {
		private static final long serialVersionUID = 5070012762306219803L;
		public UserProfileLoginFailedEvent(Object source) {
			super(source);
		}
	}

	/**
	 * Both callbacks run on the UI thread, because they are only invoked from onPostExecute.
	 */
	public interface SecurityListener extends EventListener {
		void LoginSuccess(UserProfileLoginSuccessEvent contextReadyEvent);
		void LoginFailed(UserProfileLoginFailedEvent contextReadyEvent);
	}

}
