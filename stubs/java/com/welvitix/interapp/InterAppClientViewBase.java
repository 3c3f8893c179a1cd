/*
 * Stand-in for com.welvitix.interapp.InterAppClientViewBase (part of the chat SDK that is not in the
 * sources): the Activity that hosts the component's Cordova web view and starts it through
 * InterAppStartup.
 */
package com.welvitix.interapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.welvitix.utility.Connectivity;
import com.welvitix.utility.InterAppUtility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordovaIA.CordovaInterface;
import org.apache.cordovaIA.CordovaWebView;
import org.apache.cordovaIA.IACordovaWebView;

/**
 * Shows the component's web view. Without a network connection, or when the start page cannot be
 * loaded, an alert with the configured message is shown instead, and its button ends the activity.
 */
public class InterAppClientViewBase extends Activity implements CordovaInterface {

	private final String tag;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private CordovaWebView appView;

	public InterAppClientViewBase(String tag) {
		this.tag = tag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new IACordovaWebView(this);
		setContentView(appView);

		InterAppStartup startup = new InterAppStartup(this);
		startup.initializeServerUrls();

		InterAppOverrideConfig config = InterAppOverrideConfig.getInstance();
		String message = null;
		if (!Connectivity.IsConnected(this)) {
			message = config.GetNetworkErrorMessage();
		} else if (!startup.loadStartUrl(this, appView)) {
			message = config.GetServiceErrorMessage();
		}
		if (message != null) {
			Log.d(tag, "Component not started: " + message);
			InterAppUtility.popupStartupFailedAlertDialog(this, getString(R.string.interapp_alert_title), message,
					getString(R.string.interapp_ok_btn), R.drawable.interapp_dialog_warning);
		}
	}

	@Override
	protected void onDestroy() {
		threadPool.shutdown();
		if (appView != null) {
			appView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * No plugin sends messages to this activity.
	 */
	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}
}
