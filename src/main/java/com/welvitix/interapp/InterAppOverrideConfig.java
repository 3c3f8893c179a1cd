/*
 * Keeps one shared map of override values, keyed by each OVERRIDE's key code, that callers fill
 * before the component starts and read back through typed getters. Each getter looks the key up
 * and returns the stored value cast to its type, or a hardcoded default when the key is absent.
 * Every Set method stores the value and raises the modified flag, while the Clear and Remove
 * methods delete the key without touching it. Some values depend on others: GetUserProfile answers
 * only while the user-profile-enabled flag is true, and SetRuntimeEnvironment may first block for
 * a debugger when the background-debug flag is set.
 */
package com.welvitix.interapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Debug;

import java.util.HashMap;

/**
 * This singleton class holds the Overridden values for the IAComponent.
 * Values not overridden fall back to the component defaults.
*/
public class InterAppOverrideConfig {
	
	/**
	 * Created lazily on the first getInstance call and never replaced afterwards, so every caller
	 * reads and writes the same map.
	 */
	private static InterAppOverrideConfig instance = null;
	
	
	/**
	 * Values are held as Object, so each typed getter casts; a value of the wrong type stored
	 * under a key fails with a ClassCastException in the getter, not in the setter.
	 */
	private HashMap<String,Object> overrides;
	/**
	 * Raised by every Set method and never lowered here, so it only tells whether some setter has
	 * run since the instance was made.
	 */
	private boolean modified;
	
	
	/**
	 * This class is a singular static instance of an InterAppOverrideConfig for the application
	 */
	private InterAppOverrideConfig() {
		
		this.overrides = new HashMap<String, Object>();
		this.modified = false;
	}

	/**
	 * Returns the singular static instance of InterAppOverrideConfig.
	 * @return InterAppOverrideConfig the singular instance
	 */
	public static InterAppOverrideConfig getInstance() {
		// The first call creates the instance; every later call returns that same one.
		if (instance == null) {
			instance = new InterAppOverrideConfig();
		}
		return instance;
	}

	private Boolean isValidLocale(String locale) {
		return true;
	}
	
	public boolean hasBeenModified() {
		return this.modified;
	}

	/**
	 * Generic read for any key: it returns null both for a null key and for a key never set, and
	 * the caller must cast the result.
	 */
	public Object GetOverride(OVERRIDE key) {
		Object retVal = null;
		// Overrides are stored under the key code, not the enum itself.
		if (key != null && overrides.containsKey(key.getKeyCode())) {
			retVal = overrides.get(key.getKeyCode());
		}
		return retVal;
		
	}
	
	
	/**
	 * The message argument is used only when no dialog override exists; a stored dialog is
	 * returned as is, with whatever message it already has.
	 */
	public Object GetProgressDialog(Context context, String dialogMessage) {
		String key = OVERRIDE.IA_PROGRESS_DIALOG.getKeyCode();
		Object retVal = null;
		if (overrides.containsKey(key)) {
			retVal = overrides.get(key);
		} else {
			// The new dialog is not put in the map, so each call without an override builds and
			// returns a fresh one.
			retVal = new ProgressDialog(context);
			((ProgressDialog) retVal).setMessage(dialogMessage);
			((ProgressDialog) retVal).setCanceledOnTouchOutside(false);
			((ProgressDialog) retVal).setIndeterminate(true);
		}
		return retVal;
		
	}
	
	
	public void SetProgressDialog(ProgressDialog dialog) {
		String key = OVERRIDE.IA_PROGRESS_DIALOG.getKeyCode();

		overrides.put(key, dialog);
		this.modified = true;
	}
	
	
	
	/**
	 * Without an override this returns the component's own name.
	 */
	public String GetAppName() {
		String key = OVERRIDE.IA_HOST_APPNAME.getKeyCode();
		String retVal = "IAComponent";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);
		}
		return retVal;
	}

	public void SetAppName(String value) {
		String key = OVERRIDE.IA_HOST_APPNAME.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}



	public String GetAppVersion() {
		String key = OVERRIDE.IA_HOST_APPVERSION.getKeyCode();
		String retVal = "2.5.1118.15";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);
		}
		return retVal;
	}

	public void SetAppVersion(String value) {
		String key = OVERRIDE.IA_HOST_APPVERSION.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}


	public String GetAppDescription() {
		String key = OVERRIDE.IA_HOST_APP_DESCR.getKeyCode();
		String retVal = "";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);
		}
		return retVal;
	}

	public void SetAppDescription(String value) {
		String key = OVERRIDE.IA_HOST_APP_DESCR.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}


	/**
	 * The default applies whenever the key is absent, which includes the time after
	 * ClearNavigatorName.
	 */
	public String GetNavigatorName() {
		String key = OVERRIDE.IA_NAVIGATOR_NAME.getKeyCode();
		String retVal = null;
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);
		} else {
			retVal = "wwnav";
		}
		return retVal;
	}

	public void SetNavigatorName(String value) {
		String key = OVERRIDE.IA_NAVIGATOR_NAME.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}

	/**
	 * Reads the current value before removing it, so it returns the stored name, or the default
	 * when none was set; later GetNavigatorName calls give the default again.
	 */
	public String ClearNavigatorName() {
		String key = OVERRIDE.IA_NAVIGATOR_NAME.getKeyCode();
		String retVal = GetNavigatorName();
		
		overrides.remove(key);
		return retVal;
	}


	public String GetOrganizationName() {
		String key = OVERRIDE.IA_ORGANIZATION_NAME.getKeyCode();
		String retVal = "wwatchers";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);
		} 
		return retVal;
	}

	/**
	 * Returns the value that was replaced, taken from HashMap.put's previous value, or the default
	 * when the key was absent or held null; e.g. setting "a" then "b" makes the second call return
	 * "a".
	 */
	public String SetOrganizationName(String value) {
		String key = OVERRIDE.IA_ORGANIZATION_NAME.getKeyCode();
		String retVal = "wwatchers";
		Object oOrg = overrides.put(key, value);
		this.modified = true;
		
		if (oOrg != null) {
			retVal = oOrg.toString();
		} 		
		return retVal; 
	}

	/**
	 * Always returns the default name rather than the removed value, matching what
	 * GetOrganizationName reports from then on.
	 */
	public String RemoveOrganizationName() {
		String key = OVERRIDE.IA_ORGANIZATION_NAME.getKeyCode();
		
		if (overrides.containsKey(key)) {
			overrides.remove(key);
		} 		
		return "wwatchers"; //Default is returned
	}


	
	public String GetUserPassword() {
		String key = OVERRIDE.IA_PASSWORD.getKeyCode();
		String retVal = "";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);
		} 
		return retVal;
	}

	public void SetUserPassword(String value) {
		String key = OVERRIDE.IA_PASSWORD.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}


	/**
	 * The stored value has to be an ENVIRONMENT, which is what SetRuntimeEnvironment puts under
	 * this key.
	 */
	public ENVIRONMENT GetRuntimeEnvironment() {
		String key = OVERRIDE.IA_RUNTIME_ENVIRONMENT.getKeyCode();
		ENVIRONMENT retVal = InterAppConstants.IA_COMPONENT_ACTIVE_ENVIRONMENT;
		if (overrides.containsKey(key)) {
			retVal = (ENVIRONMENT) overrides.get(key);

		} 
		return retVal;
	}


	/**
	 * Matching ignores case over five codes; any other string, e.g. "staging", stores the global
	 * default from InterAppConstants instead of failing, and a null argument throws at toLowerCase
	 * before anything is stored.
	 */
	public ENVIRONMENT SetRuntimeEnvironment(String environment) {
		// When the background-debug override is on, the calling thread waits here until a debugger
		// attaches, before the environment is resolved or stored.
		if (this.GetDebugBreakOnBackgroundProcess()) {
			Debug.waitForDebugger();
		}
		
		ENVIRONMENT retVal = InterAppConstants.IA_COMPONENT_ACTIVE_ENVIRONMENT; // Default to currently set global config.
		String key = OVERRIDE.IA_RUNTIME_ENVIRONMENT.getKeyCode();
		
		String sEnv = environment.toLowerCase();
		if (sEnv.equals("dev") == true) {
			retVal = ENVIRONMENT.DEV;
		} else if (sEnv.equals("test") == true) {
			retVal = ENVIRONMENT.TEST;
		} else if (sEnv.equals("sqa") == true){
			retVal = ENVIRONMENT.SQA;
		} else if (sEnv.equals("prod") == true){
			retVal = ENVIRONMENT.PROD;
		} else if (sEnv.equals("local") == true){
			retVal = ENVIRONMENT.LOCAL;
		}
		
		// The resolved enum is stored, not the raw string, so GetRuntimeEnvironment can cast it
		// straight back.
		overrides.put(key, retVal);
		this.modified = true;
		
		return retVal;
	}

	/**
	 * Returns the global default, which GetRuntimeEnvironment reports once the key is gone, not
	 * the value that was removed.
	 */
	public ENVIRONMENT RemoveRuntimeEnvironment() {
		ENVIRONMENT retVal = InterAppConstants.IA_COMPONENT_ACTIVE_ENVIRONMENT;
		String key = OVERRIDE.IA_RUNTIME_ENVIRONMENT.getKeyCode();
		
		if (overrides.containsKey(key)) {
			 overrides.remove(key);
		} 
		
		return retVal;
	}
	
	
	 

	public String GetUserAccount() {
		String key = OVERRIDE.IA_USERNAME.getKeyCode();
		String retVal = "";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);

		} 
		return retVal;
	}

	public void SetUserAccount(String value) {
		String key = OVERRIDE.IA_USERNAME.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}


	public String GetUserType() {
		String key = OVERRIDE.IA_AUTH_USERTYPE.getKeyCode();
		String retVal = "DEVICE";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);

		} 
		return retVal;
	}

	public void SetUserType(String value) {
		String key = OVERRIDE.IA_AUTH_USERTYPE.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}





	/**
	 * Unboxing is safe through this class because only SetForceError writes this key, and it
	 * autoboxes a primitive.
	 */
	public boolean GetForceError() {
		String key = OVERRIDE.IA_FORCE_ERROR.getKeyCode();
		boolean retVal = false;
		if (overrides.containsKey(key)) {
			retVal = ((Boolean)overrides.get(key)).booleanValue();

		} 
		return retVal;
	}

	public void SetForceError(boolean forceError) {
		String key = OVERRIDE.IA_FORCE_ERROR.getKeyCode();

		overrides.put(key, forceError);
		this.modified = true;
	}


	public String GetNetworkErrorMessage() {
		String key = OVERRIDE.IA_NETWORK_ERROR_MESSAGE.getKeyCode();
		String retVal = "No cellular or wi-fi connection detected. Advanced features require use of internet.";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);

		} 
		return retVal;
	}

	public void SetNetworkErrorMessage(String networkErrorMessage) {
		String key = OVERRIDE.IA_NETWORK_ERROR_MESSAGE.getKeyCode();

		overrides.put(key, networkErrorMessage);
		this.modified = true;
	}


	public String GetServiceErrorMessage() {
		String key = OVERRIDE.IA_SERVICE_ERROR_MESSAGE.getKeyCode();
		String retVal = "A problem occurred when attempting to process your request.  Please try again.  We apologize for the inconvenience.";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);

		} 
		return retVal;
	}

	public void SetServiceErrorMessage(String serviceErrorMessage) {
		String key = OVERRIDE.IA_SERVICE_ERROR_MESSAGE.getKeyCode();

		overrides.put(key, serviceErrorMessage);
		this.modified = true;
	}



	
	public String GetComponentAppName() {
		String key = OVERRIDE.IA_COMPONENT_APP_NAME.getKeyCode();
		String retVal = "IAComponent";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);

		} 
		return retVal;
	}

	public void SetComponentAppName(String componentAppName) {
		String key = OVERRIDE.IA_COMPONENT_APP_NAME.getKeyCode();

		overrides.put(key, componentAppName);
		this.modified = true;
	}




	
	
	public String GetLocale() {
		String key = OVERRIDE.IA_LOCALE.getKeyCode();
		String retVal = "";  // empty string means "not set"
		String temp = null;
		if (overrides.containsKey(key)) {
			temp = ((String)overrides.get(key));
			
			
			// A stored value that does not pass isValidLocale is dropped, and the empty default is
			// returned instead.
			if (isValidLocale(temp)) {
				retVal = temp;
			} 
		}
		return retVal;
	}

	/**
	 * A null value throws at replace, so nothing is stored and modified stays as it was; e.g.
	 * "en-US" is stored as "en_US".
	 */
	public void SetLocale(String value) {
		String key = OVERRIDE.IA_LOCALE.getKeyCode();
		
		// store the locale with underscores instead of dashes
		
		String localeString = value.replace("-", "_");
		
		overrides.put(key, localeString);
		this.modified = true;
	}
	
	
	/**
	 * Unlike most getters here this gives null when unset, so callers must check before use.
	 */
	public String GetAuthToken() {
		String key = OVERRIDE.IA_AUTH_TOKEN.getKeyCode();
		String retVal = null;
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);

		} 
		return retVal;
	}

	public void SetAuthToken(String value) {
		String key = OVERRIDE.IA_AUTH_TOKEN.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}

	public String GetUserIdentifier() {
		String key = OVERRIDE.IA_USER_IDENTIFIER.getKeyCode();
		String retVal = "GUEST";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);

		} 
		return retVal;
	}

	public void SetUserIdentifier(String value) {
		String key = OVERRIDE.IA_USER_IDENTIFIER.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}




	public String GetUserServiceLevel() {
		String key = OVERRIDE.IA_USER_SERVICE_LEVEL.getKeyCode();
		String retVal = "DEFAULT";
		if (overrides.containsKey(key)) {
			retVal = (String)overrides.get(key);

		} 
		return retVal;
	}

	public void SetUserServiceLevel(String value) {
		String key = OVERRIDE.IA_USER_SERVICE_LEVEL.getKeyCode();
		this.modified = true;

		overrides.put(key, value);
	}


	/**
	 * Returns null both when the flag is off and when no profile was stored; a non-null result is
	 * whatever SetUserProfile stored, an IAPerson.
	 */
	public Object GetUserProfile() {
		Object retVal = null;
		
		// The stored profile is only returned while the user profile flag is enabled.
		if (this.GetUserProfileEnabled() != true) return retVal;

		String key = OVERRIDE.IA_USER_PROFILE.getKeyCode();

		if (overrides.containsKey(key)) {
			retVal = overrides.get(key);
		} 
		return retVal;
	}

	public void SetUserProfile(IAPerson value) {
		String key = OVERRIDE.IA_USER_PROFILE.getKeyCode();

		overrides.put(key, value);
		this.modified = true;
	}

	/**
	 * Defaults to false, so GetUserProfile yields null until this is set to true.
	 */
	public Boolean GetUserProfileEnabled() {
		String key = OVERRIDE.IA_USER_PROFILE_ENABLED.getKeyCode();

		Boolean retVal = false;
		if (overrides.containsKey(key)) {
			retVal = (Boolean)overrides.get(key);
		}
		return retVal;
	}

	public void SetUserProfileEnabled(Boolean value) {
		String key = OVERRIDE.IA_USER_PROFILE_ENABLED.getKeyCode();

		this.overrides.put(key, value);
		this.modified = true;
	}
	
	/**
	 * SetRuntimeEnvironment reads this to decide whether to wait for a debugger.
	 */
	public boolean GetDebugBreakOnBackgroundProcess() {
		String key = OVERRIDE.IA_DEBUG_BACKGROUND_PROCESS.getKeyCode();
		boolean retVal = false;
		if (overrides.containsKey(key)) {
			retVal = ((Boolean)overrides.get(key)).booleanValue();

		} 
		return retVal;
	}

	public void SetDebugBreakOnBackgroundProcess(boolean breakOnBackgroundProcess) {
		String key = OVERRIDE.IA_DEBUG_BACKGROUND_PROCESS.getKeyCode();

		overrides.put(key, breakOnBackgroundProcess);
		this.modified = true;
	}

	/**
	 * Only stores and reads the flag; nothing in this class acts on it.
	 */
	public boolean GetUserProfileHasChanged() {
		String key = OVERRIDE.IA_USER_PROFILE_HAS_CHANGED.getKeyCode();
		boolean retVal = false;
		if (overrides.containsKey(key)) {
			retVal = ((Boolean)overrides.get(key)).booleanValue();

		} 
		return retVal;
	}

	public void SetUserProfileHasChanged(boolean hasChanged) {
		String key = OVERRIDE.IA_USER_PROFILE_HAS_CHANGED.getKeyCode();

		this.overrides.put(key, hasChanged);
		this.modified = true;
	}
}
