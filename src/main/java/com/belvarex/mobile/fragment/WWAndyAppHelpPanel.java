/*
 * Shows a help page whose CMS content id comes from the fragment arguments, downloading the HTML
 * in the background and rendering it in a WebView once it arrives.
 */
package com.belvarex.mobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvarex.mobile.Host;
import com.belvarex.mobile.net.CMSDownloadTask;
import com.belvarex.mobile.nlnl.R;

public class WWAndyAppHelpPanel extends WWFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int cmsId = getArguments().getInt("help_layout_key", 0);
		// A missing or zero id yields a plain error text instead of the help layout.
		if (cmsId == 0) {
			TextView view = new TextView(getActivity());
			view.setText("No valid CMS ID");
			return (View) view;
		}
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.help_panel, null);
		final WebView webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		new CMSDownloadTask(getActivity()) {
			@Override
			public void onContentReceived(String html) {
				progressBar.setVisibility(View.GONE);
				// Setting a WebViewClient keeps link clicks inside this WebView, and the base URL
				// makes relative links in the HTML resolve against the main web host.
				webView.setWebViewClient(new WebViewClient());
				webView.loadDataWithBaseURL(Host.WWW.getUrl(), html, "text/html", "utf-8", null);
			}
		}.execute(Integer.valueOf(cmsId));
		return view;
	}

}
