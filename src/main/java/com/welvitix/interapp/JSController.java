/*
 * Connects page script to the native activity. getJavascript returns a javascript: URL that
 * defines window.onNavigatorLoaded and window.displayNativeError. These call back into
 * HideLoadingSpinner and displayErrorAlert through an object named JSController. The first call
 * dismisses the progress dialog passed to the constructor, and the second shows the configured
 * service error message in an alert.
 */
package com.welvitix.interapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.JavascriptInterface;

import com.welvitix.utility.InterAppUtility;

public class JSController {

    /**
     * Equals the object name that the injected script calls.
     */
    public static final String jsKey = "JSController";

	private final Activity activity;
    private String javascript;
    private ProgressDialog progressDialog;
	private InterAppUtility logger = new InterAppUtility(InterceptWebViewClient.class.getName());


    public JSController(ProgressDialog progressDialog, Activity activity) {
        this.activity = activity;
    	this.progressDialog = progressDialog;
        javascript =
                "javascript:(\n" +
                "    function() { \n" +
                "window.onNavigatorLoaded = function(){ \n" +
                "JSController.HideLoadingSpinner(); };\n" +
                "window.displayNativeError = function(){ \n" +
                "JSController.displayErrorAlert(); };\n" +
                "})()\n";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void HideLoadingSpinner() {
        try
    	{
        	// The dismiss is skipped while the activity is finishing.
        	if(!activity.isFinishing())
        	{
        		progressDialog.dismiss();
    		}
    	}
    	catch(IllegalArgumentException e)
    	{
    		// The dialog may no longer be attached to a window
    	}
    }

    public String getJavascript() {
        return javascript;
    }

    @SuppressWarnings("unused")
	@JavascriptInterface
    public void displayErrorAlert() {
    	// The logger's Ctx is set to this activity before the sID and dID lookups below.
    	logger.Ctx = this.activity;
    	String msg = InterAppOverrideConfig.getInstance().GetServiceErrorMessage();
    	String button = activity.getString(logger.sID("interapp_ok_btn"));
    	int resourceId = logger.dID("interapp_dialog_warning");
    	InterAppUtility.popupStartupAlertDialog(this.activity, "Error", msg, button, resourceId);
    }

}
