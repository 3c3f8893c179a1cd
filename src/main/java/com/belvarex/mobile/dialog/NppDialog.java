/*
 * Shows HTML from the CMS in a WebView inside a non-cancelable AlertDialog with a progress bar. OK
 * stays disabled until the page reaches full progress. Pressing OK starts a background task that
 * sends updateNppStatus, and on success marks the member user as having accepted. Links tapped in
 * the page open in an external viewer instead of the WebView.
 */
package com.belvarex.mobile.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.CMSDownloadTask;
import com.belvarex.mobile.net.call.UserServiceCall;
import com.belvarex.mobile.nlnl.R;

public class NppDialog extends AlertDialog {

    private ProgressBar nppLoadingBar;
    private WebView nppView;
    
    @SuppressLint("InflateParams") public NppDialog(Context context) {
        super(context);
        
        // Inflated with a null root, which is why the lint warning is suppressed.
        View view = getLayoutInflater().inflate(R.layout.progress_webview, null);

        // Not cancelable, so Back or an outside tap cannot close it; OK is the only way out.
        setCancelable(false);
        setView(view);
        
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                new BackgroundTask() {
                    @Override public void work() throws Exception {
                        new UserServiceCall(NppDialog.this.getContext()).updateNppStatus();
                    }

                    // On failure the exception is only logged and the accepted flag stays unset,
                    // while the dialog has already closed through the standard AlertDialog button
                    // behavior.
                    @Override public void done() {
                        if (failed()) {
                            LogIt.e(this, getException());
                        } else {
                            WWApplication.getMemberUser().setNPPAccepted(true);
                        }
                    }
                };
            }
        });
        
        nppLoadingBar = (ProgressBar) view.findViewById(R.id.progress);
        nppView = (WebView) view.findViewById(R.id.webview);
        nppView.getSettings().setMinimumFontSize(18);
        nppView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                nppLoadingBar.setProgress(progress);          
                // Full progress hides the bar and enables OK, which show disabled.
                if (progress == 100) {
                    nppLoadingBar.setVisibility(View.GONE);
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        nppView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from navigating itself; every link goes to
            // ACTION_VIEW, and when no app can handle it the error is only logged.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    LogIt.e(this, e);
                }
                return true;
            }
        });
    }

    @Override public void show() {
        new CMSDownloadTask(getContext()) {
            @Override public void onContentReceived(String content) {
                // Removes only the exact strings "<br>" and "<br clear='all' />"; other forms of
                // the tag remain.
                String cleanContent = content.replace("<br>", "").replace("<br clear='all' />", "");
                nppView.loadDataWithBaseURL(Host.WWW.getUrl(), cleanContent, "text/html", "UTF-8", null);
            }
        }.execute(getContext().getResources().getInteger(R.integer.npp_cmx_id));
        // super.show must come first, because AlertDialog creates its buttons on show and
        // getButton would otherwise return null.
        super.show();
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

}
