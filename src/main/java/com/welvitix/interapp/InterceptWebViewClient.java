package com.welvitix.interapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.welvitix.utility.InterAppUtility;

import java.io.IOException;
import java.util.Locale;

import org.apache.cordovaIA.CordovaInterface;
import org.apache.cordovaIA.CordovaWebView;
import org.apache.cordovaIA.CordovaWebViewClient;

/**
 * A Cordova web view client that serves bundled script, style and font files, opens links outside
 * navigator pages in other apps, and turns load errors into a blank page and an alert.
 */
public class InterceptWebViewClient extends CordovaWebViewClient
{
	private InterAppUtility logger = new InterAppUtility(InterceptWebViewClient.class.getName());
	private AssetManager assetManager;
	private CordovaInterface cordova;
	/**
	 * This is used only to log the milliseconds between asset loads, so the first log counts from
	 * when this client was created.
	 */
	private long lastLoadTime = System.currentTimeMillis();

	public InterceptWebViewClient(CordovaInterface cordova, CordovaWebView control, AssetManager assetManager)
	{
		super(cordova, control);
		this.assetManager = assetManager;
		this.cordova = cordova;
	}


	@Override
	/**
	 * Override CordovaWebViewClient implementation of onPageFinished to handle NOT FOUND errors.
	 */
	public void onPageFinished(WebView view, String url)
	{
		// Cordova finishes its own handling before the title check.
		super.onPageFinished(view, url);

		logger.d("InterceptWebViewClient", "onPageFinished(" + url + ")");

		// File not found
		if (view.getTitle() != null && view.getTitle().toLowerCase(Locale.getDefault()).contains("not found"))
		{
			logger.d("InterceptWebViewClient", "OnPageFinished - getTitle() - CONTAINS NOT FOUND");
			onReceivedError(view, 404, "Page not found", url);
		}
	}

	@Override
	/**
	 * Serves .js, .css and .ttf requests from the local package assets when they can be opened there;
	 * every other request, or one whose asset cannot be loaded, is left to Cordova.
	 */
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		WebResourceResponse webResponse = null;

		// Only the last path segment is used, so files are looked up by name alone in IAAssets. A
		// URL ending in "/" yields the directory name, since split drops trailing empty strings,
		// and any query string stays part of the name.
		String[] parsedUrl = url.split("/");
		String fileName = parsedUrl[parsedUrl.length - 1]; // This is the filename without a path.
		String mimeType = null;

		String permutedFileName = fileName.toLowerCase(Locale.getDefault());
		// Determine the mime type; we only care about the ones we support, otherwise,
		// bypass the interception, defaulting to Cordova to do whatever it wants
		if(permutedFileName.contains(".js"))
		{
			mimeType = "text/javascript";
		}
		else if(permutedFileName.contains(".css"))
		{
			mimeType = "text/css";
		}
		else if(permutedFileName.contains(".ttf"))
		{
			mimeType = "font/x-font-ttf";
		}

		// We've got a type that we care about, so see if we can load it from the local assets
		if(mimeType != null)
		{
			// A null result here, from a missing asset or an old SDK, falls through to Cordova
			// below.
			webResponse = loadFromAssets(fileName, mimeType);
		}

		// If we didn't create a response, handle it normally
		if(webResponse == null)
		{
			webResponse = super.shouldInterceptRequest(view, url);
		}

		// Return the web response from the local asset or handle it normally
		return webResponse;
	}



	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean returnVal = false;

		// A URL containing "webnav" anywhere, in any case, stays in the web view. Any other URL
		// goes to the system as ACTION_VIEW, and returning true stops the web view loading it.
		if(url.toLowerCase(Locale.getDefault()).contains("webnav"))
		{
			// Let the web view load navigator pages itself
			returnVal = false;
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// This flag is needed when the view's context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				view.getContext().startActivity(i);
			}
			catch(ActivityNotFoundException e)
			{
				logger.d("InterceptWebViewClient", "No activity to handle: " + url);
			}
			returnVal = true;
		}
		return returnVal;
	}

	@Override
	/**
	 * Override CordovaWebViewClient implementation of onReceivedError to show the standard service
	 * error alert, finishing the activity once it is acknowledged.
	 */
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		logger.d("InterceptWebViewClient", "onReceivedError(" + errorCode + ", " + description + ", " + failingUrl + ")");

		// Replace the page with a blank one
		String message = "<html><body bgcolor='#FFFFFF'></body></html>";
		// The blank page replaces the web view's own error content before the alert appears.
		view.loadData(message, "text/html", "UTF-8");

		// Launch an alert window with our standard error message
		final Activity activity = cordova.getActivity();
		InterAppOverrideConfig overrideConfig = InterAppOverrideConfig.getInstance();

		try
		{
			AlertDialog dlg = InterAppUtility.CreateDialog(activity, activity.getString(R.string.interapp_alert_title), R.drawable.interapp_dialog_warning, overrideConfig.GetServiceErrorMessage(), false);
		    dlg.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.interapp_ok_btn), new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialogInterface, int i)
		        {
					// Acknowledging the alert ends the activity.
					activity.finish();
		        }
		    });

		    dlg.show();
		}
		catch(Exception exception)
		{
			// If the alert cannot be built or shown, the activity is finished at once, so the user
			// is not left on the blank page.
			cordova.getActivity().finish();
		}
	}

	/**
	 * WebResourceResponse exists only from API 11, so on older versions nothing is served from
	 * assets.
	 */
	@TargetApi(11)
	/**
	 * Attempt to open the remote asset from local package asset directory.
	 * @param permutedFileName - The filename to use
	 * @param mimeType - Any mimetype from supported list
	 * @return - As requested and loaded resource asset as a web response, or null
	 */
	private WebResourceResponse loadFromAssets(String permutedFileName, String mimeType)
	{
		WebResourceResponse webResponse = null;
		try
		{
			String localFileName = "IAAssets/" + permutedFileName;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				String milliSinceLastCall = "[" + (System.currentTimeMillis() - lastLoadTime) + "]";
				logger.ec("InterceptWebViewClient", "InterApp Load Component: " + milliSinceLastCall + " Intercept from Assets: " + permutedFileName);
				// The timer is reset only on API 11 or later, when an asset load is attempted.
				lastLoadTime = System.currentTimeMillis();
				// A missing asset makes open throw an IOException, and the method then returns
				// null. Every served asset is declared UTF-8.
				webResponse = new WebResourceResponse(mimeType, "UTF-8", assetManager.open(localFileName));
			}
			else
			{
				logger.i("InterceptWebViewClient", "Asset was not intercepted. Your SDK Version is too low! " + localFileName);
			}
		}
		catch(IOException e)
		{
			logger.v("InterceptWebViewClient", String.format("Exception reading asset: %s. Exception=%s", permutedFileName, e.getMessage()));
		}

		return webResponse;
	}

}
