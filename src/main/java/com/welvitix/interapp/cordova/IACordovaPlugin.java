package com.welvitix.interapp.cordova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.welvitix.interapp.InterAppAuthToken;
import com.welvitix.utility.InterAppUtility;

import org.apache.cordovaIA.CallbackContext;
import org.apache.cordovaIA.CordovaPlugin;
import org.apache.cordovaIA.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>Cordova plugin bound to WebNav; exposes native features to the Web Navigator:
 * updating the authentication token, reading the phone number, showing the
 * add-contact-info message and finishing the current activity.</p>
 *
 * <p>Supported actions: <code>newAuth</code>, <code>phoneNumber</code>,
 * <code>addContactInfoMsg</code>, <code>finishActivity</code>.</p>
 *
 * <p>Reading the phone number requires
 * <code>android.permission.READ_PHONE_STATE</code>.</p>
 */
public class IACordovaPlugin extends CordovaPlugin {

	private InterAppUtility logger = new InterAppUtility(IACordovaPlugin.class.getName());
	//Same instance as the logger; also used for resource lookups.
	private InterAppUtility utility = logger;
	
	/**
	 * Handles the Calls incoming from WebNav; performs actions natively on Android Host OS.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Returning false tells the Cordova bridge that the action is unknown; each recognized
		// action sends its own result through the callback.
		boolean isValidAction = false;
		if (action.equals("newAuth")) {
			isValidAction = true;
			// A missing first argument throws JSONException out of execute before any work is
			// scheduled.
			String authToken = args.getString(0);
			updateAuthToken(authToken, callbackContext);
		} else if (action.equals("phoneNumber")) {
			isValidAction = true;
			requestPhoneNumber(callbackContext);
		} else if (action.equals("addContactInfoMsg")) {
			isValidAction = true;
			showAddContactInfoMessage(callbackContext);
		} else if (action.equals("finishActivity")) {
			isValidAction = true;
			finishActivity(callbackContext);
		}
		return isValidAction;
	}
	
	/**
	 * Will Update the current Activity's Authentication Token.  Provides Failsafe Check.
	 * @param authToken
	 * @param callback
	 */
	private void updateAuthToken(final String authToken, final CallbackContext callback) {
		// Runs on the Cordova thread pool, so execute returns before the token is stored and the
		// callback is answered from a background thread.
		cordova.getThreadPool().execute(new Runnable () {
            public void run() {
				// Only a non-null, non-empty token is stored; anything else is answered with an
				// error and the stored token is left unchanged.
				if ((authToken != null) && (authToken.length() > 0)) {
					// The shared utility needs a context before its instance resource lookups can
					// be used.
					utility.Ctx = cordova.getActivity();
					InterAppAuthToken.getInstance().setValue(authToken);
					callback.success();
					logger.d("IACordovaPlugin", "AuthToken Updated in InterAppStartup.");
				} else {
					//Passed parameter is null or empty.
					callback.error("Unable to update auth token.  Please check params!");
					logger.d("IACordovaPlugin", "AuthToken Was NOT Updated, Passed ARG was Null or empty string.");
				}
			}
		});
	}
	
	
	/**
	 * Will force the current activity to close.
	 * @param callback
	 */
	private void finishActivity(CallbackContext callback) {
		// finish only requests the close, so success is sent while the activity is still alive.
		cordova.getActivity().finish();
		callback.success();
		logger.d("IACordovaPlugin", "Finished Activity: Triggered by WebNav PhoneGapAPI Request.");
	}
	
	
	/**
	 * Will Get the Phone Number from the TelephonyManager.
	 * @param callback
	 */
	private void requestPhoneNumber(CallbackContext callback) {
		cordova.getThreadPool().execute(new Runnable () {
            public void run() {
				Context appContext = cordova.getActivity().getBaseContext();
				try {
					String phoneNumber = "";
					//PhoneNumber accessible?
					boolean yesCanAcquireNumber = (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
					if (yesCanAcquireNumber) {
						TelephonyManager tMgr =(TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
						phoneNumber = tMgr.getLine1Number();
						logger.d("IACordovaPlugin", "Phone Number Requested.  Retrieved from TelephonyManager: " + phoneNumber);
						// getLine1Number returns null when the number is unavailable; an empty
						// string still goes back as OK.
						if (phoneNumber != null) {
							PluginResult result = new PluginResult(PluginResult.Status.OK, phoneNumber);// string serialization
							callback.sendPluginResult(result);
						} else {
							PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Problem Retrieving the Phone Number!");
							callback.sendPluginResult(result);
							logger.d("IACordovaPlugin", "Problem Retrieving the Phone Number!");
						}
					} else {
						PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Device does not support telephony!");
						callback.sendPluginResult(result);
						logger.d("IACordovaPlugin", "Device does not support telephony!");
					}
				} catch (Exception e) {
					PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Problem Retrieving the Phone Number!");
					callback.sendPluginResult(result);
				}
			}
		});
	}
	
	
	/**
	 * Shows the add-contact-info failure dialog on the UI thread; the OK button
	 * reports success to the callback and finishes the activity.
	 * @param callback
	 */
	private void showAddContactInfoMessage(final CallbackContext callback) {
		try {
			Context appContext = cordova.getActivity().getBaseContext();
			utility.Ctx = cordova.getActivity();
			// Dialogs must be built and shown on the UI thread, and execute is not guaranteed to
			// run there.
			cordova.getActivity().runOnUiThread(new Runnable () {
	            public void run() {
			    	AlertDialog contactInfoAlert = InterAppUtility.CreateDialog(cordova.getActivity()
			    			, "Error", utility.dID("interapp_dialog_warning")
			    			, appContext.getString(utility.sID("interapp_req_failure_msg"))
			    			, false);
					// The dialog is not cancelable, so OK is the only way out and the only path
					// that answers the callback.
					contactInfoAlert.setButton(AlertDialog.BUTTON_POSITIVE, 
							appContext.getString(utility.sID("interapp_ok_btn")), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PluginResult result = new PluginResult(PluginResult.Status.OK);
							callback.sendPluginResult(result);
							cordova.getActivity().finish();
						}
					});
					contactInfoAlert.show();
				}
			});
		} catch (Exception e) {
			PluginResult result = new PluginResult(PluginResult.Status.ERROR);
			callback.sendPluginResult(result);
		}
	}
}
