/*
 * Hosts the site's getting-started pages in a WebView that carries the app's login cookies and an
 * extended user agent. The WebViewClient watches navigation: mailto links go to an email app, and
 * reaching the start-tracking URL or the site index marks the flow done and queues a fixed list of
 * web service commands on the shared thread pool. UpdateHandler counts the commands' messages and
 * opens the daily tracker once all have reported. Connection errors and backing out of the first
 * page return to login.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratanex.util.DeviceUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Constants;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.DialogBuilder;
import com.belvarex.mobile.manager.PreferencesManager;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.WebServiceRequest;
import com.belvarex.mobile.nlnl.R;

/**
 * Activity acting as a wrapper for the WebView that will wrap www Getting
 * Started Screen.
 */
public class GettingStartedActivity extends WWActivity {

    /**
     * Matched case-insensitively against each navigated URL; loading a matching page turns
     * JavaScript off until onPageFinished turns it back on.
     */
    private static String PRIVACY_LINK = "privacy.aspx";
    
    /** Instance variable to hold the Webview. */
    private WebView mWebView;

    /** String to hold the alternate URL to check if a redirect happened. */
    private String alternateGettingStarted;

    /** onCreate state for the activity. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getting_started);

        this.mWebView = (WebView) findViewById(R.id.webview);
        CookieSyncManager cookieSyncManager = CookieSyncManager
                .createInstance(mWebView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Old cookies are cleared, then the main thread blocks for one second before the login
        // cookies are set.
        cookieManager.removeAllCookie();
        SystemClock.sleep(1000);
        cookieManager.setAcceptCookie(true);
        LogIt.d(this, "GSS cookies set");
        // The web service login cookies are attached to the main site host so the page opens in
        // the user's session; sync() below pushes them to the WebView's cookie store.
        cookieManager.setCookie(Host.WWW.getUrl(),
                WWWebServices.getLoginCookies());
        cookieSyncManager.sync();

        mWebView.setWebViewClient(new WebViewClient() {

            /** Intercept the url change to either mark getting started as
             * completed and start the tracker, or redirect mail links to an
             * external activity.
             * 
             * @param view The WebView that is initiating the
             *            callback.
             * @param url The url to be loaded.
             * @return True if the host application wants to leave the current
             *         WebView and handle the url itself, otherwise return false. */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogIt.d(this, "GSS url: " + url);
                // Returning true keeps the WebView from loading the mailto link; if no app can
                // send email the exception is only logged.
                if (MailTo.isMailTo(url)) {
                    Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
                    sendEmail.setData(Uri.parse(url));
                    try {
                        startActivity(sendEmail);
                    } catch (ActivityNotFoundException e) {
                        LogIt.e(this, e);
                    }
                    return true;
                } else if (url.equals("wwmobile://starttracking")
                        || url.equalsIgnoreCase(alternateGettingStarted)) {

                    // Either the custom start-tracking URL or the site index URL, compared
                    // ignoring case, ends the flow and starts the update commands.
                    UIUtil.showProgressDialog(GettingStartedActivity.this,
                            getString(R.string.gss_updating_dialog));
                    
                    // The completed flag is saved before any update command runs, so it stays set
                    // even if the updates never finish.
                    new PreferencesManager(GettingStartedActivity.this).putBoolean("gss_completed", true);
                    
                    final int totalTasks = sUpdateTasks.length;
                    // One handler is shared by every command and counts their messages; with five
                    // task ids listed, the fifth message opens the tracker.
                    UpdateHandler handler = new UpdateHandler(totalTasks);
                    for (int task : sUpdateTasks) {
                        WWCommand command = new WWCommand(task,
                            new WWCommandResult());
                        command.setHandler(handler);
                        WWApplication.getThreadPool().execute(
                            new WebServiceRequest(null, command));
                    }

                    return true;
                }
                if (url.toLowerCase().contains(PRIVACY_LINK))
                    view.getSettings().setJavaScriptEnabled(false);
                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogIt.d(this, "onReceivedError", errorCode, description,
                        failingUrl);
                // Only connection and host lookup failures show the dialog; other error codes are
                // just logged.
                if (errorCode == WebViewClient.ERROR_CONNECT
                        || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    mWebView.setVisibility(View.INVISIBLE);
                    AlertDialog.Builder builder = new DialogBuilder(
                            GettingStartedActivity.this);
                    builder.setMessage(R.string.networkError);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();

                    // Any dismissal, including the OK button, sends the user to the login screen
                    // and closes this one.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            startActivity(new Intent(
                                    GettingStartedActivity.this, WWLogin.class));
                            finish();
                        }
                    });

                    if (!isFinishing())
                        dialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogIt.d(this, "GSS finished: " + url);
                // Re-enables JavaScript after a privacy page load turned it off.
                if(!view.getSettings().getJavaScriptEnabled()){
                    view.getSettings().setJavaScriptEnabled(true);
                }
                super.onPageFinished(view, url);
            }

        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The app's own tag, formatted with the installed app version, is appended to the
        // WebView's default user agent.
        String newUA = mWebView.getSettings().getUserAgentString() + " "
                + String.format(Constants.WW_ANDROID_GSS_USER_AGENT, DeviceUtil.getAppVersion(this));
        LogIt.d(this, "new User Agent: " + newUA);
        mWebView.getSettings().setUserAgentString(newUA);

        // The index URL is recorded before loading, because reaching it counts as completing the
        // flow in shouldOverrideUrlLoading.
        alternateGettingStarted = Host.WWW.getUrl("/index.aspx");
        LogIt.d(this, "GSS alternate: " + alternateGettingStarted);
        mWebView.loadUrl(Host.WWW.getUrl("/gettingstarted"));
    }

    /** Commands run once getting started is completed. */
    private static final int[] sUpdateTasks = new int[] {

    8,

    15,

    14,

    18,
    
    53
    };

    /** Override button back press to intercept so that you can navigate the
     * WebView first at all time. */
    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; once none is left it returns to login and closes.
        if (this.mWebView.canGoBack()) {
            this.mWebView.goBack();
        } else {
            startActivity(new Intent(this, WWLogin.class));
            finish();
        }
    }
    
    /**
     * Created inside shouldOverrideUrlLoading on the main thread, so its messages are handled on
     * that thread, where it starts the tracker.
     */
    private class UpdateHandler extends Handler{
        
        private final int mTotalTasks;

        private int mFinishedCount;
        
        public UpdateHandler(int tasks) {
            mTotalTasks = tasks;
        }
        
        @Override
        public void handleMessage(Message msg) {
            mFinishedCount++;
            // The count is compared for equality, so the tracker opens once, on the message that
            // brings it to the total; extra messages do nothing.
            if(mFinishedCount == mTotalTasks){
                Intent intent = new Intent(GettingStartedActivity.this, WWDailyTracker.class);
                // CLEAR_TOP removes activities above an existing tracker instance in the task
                // before it is shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
        
    }
}
