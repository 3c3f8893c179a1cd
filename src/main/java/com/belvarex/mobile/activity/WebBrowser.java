/*
 * Hosts a WebView that loads a URL from the intent, alongside an ad view and an optional options
 * menu. onCreate reads the URL, ad site id, menu name, list position, destination and title, then
 * configures the WebView. It also sends a content-tracking call for known destinations. The
 * lifecycle callbacks initialize, pause, resume and uninitialize the ad SDK with the partner id,
 * and onResume requests an ad when a site id was given. Links stay inside the WebView, except
 * mailto links, which become a send intent.
 */
package com.belvarex.mobile.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.DataArticles;
import com.belvarex.mobile.model.legacy.WWArticle;
import com.belvarex.mobile.model.legacy.WWSuccessStory;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.util.HashMap;
import java.util.Map;

public class WebBrowser extends WWActivity
{
    /**
     * Shared by onCreate, the client and onBackPressed. Back walks its history before leaving.
     */
    WebView mWebView;
    private String contentTitle;
    private String menuResourceName;
    private BrowserDestination mBrowserDestination;
    /**
     * Index into the article or success-story list, read only by the email menu items. It is 0
     * when the extra is absent.
     */
    private int position = -1;
    /**
     * A null site id makes onResume skip the ad request.
     */
    private String siteId = null;

    /**
     * Kind of content shown, passed as a serializable intent extra. It picks the analytics page
     * name and content type. NOT_AVAILABLE gives empty strings for both and skips content
     * tracking.
     */
    public enum BrowserDestination
    {
        NOT_AVAILABLE, ARTICLES, SUCCESS_STORIES;

        public String getOmniturePageNameKey()
        {
            String pageNameKey;

            switch(this)
            {
                case ARTICLES:
                    pageNameKey = "Articles_Details";
                    break;
                case SUCCESS_STORIES:
                    pageNameKey = "SuccessStories_Details";
                    break;
                default:
                    pageNameKey = "";
                    break;
            }

            return pageNameKey;
        }

        public String getOmnitureContentTypeName()
        {
            String contentTypeName;

            switch (this)
            {
                case ARTICLES:
                    contentTypeName = "article";
                    break;
                case SUCCESS_STORIES:
                    contentTypeName = "success story";
                    break;
                default:
                    contentTypeName = "";
                    break;
            }

            return contentTypeName;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webbrowsermain);

        Intent intent = getIntent();

        String tmpstr = intent.getStringExtra("url");
        // An empty url extra falls back to the Google home page.
        if (tmpstr.equals(""))
        {
            tmpstr = "http://www.google.com";
        }
        siteId = intent.getExtras().getString("site_id_key");
        menuResourceName = intent.getStringExtra("menu");
        position = intent.getIntExtra("position", 0);
        mBrowserDestination = (BrowserDestination) intent.getSerializableExtra("BrowserDestination");
        // A missing destination extra becomes NOT_AVAILABLE, so the enum methods called later have
        // a value.
        if(mBrowserDestination == null) {
            mBrowserDestination = BrowserDestination.NOT_AVAILABLE;
        }

        contentTitle = intent.getStringExtra("content_title");
        if(StringUtil.isEmpty(contentTitle)) {
            contentTitle = "";
        }

        //Hide ad view for French and Flemish Belgium
        if((LocaleUtil.isFrenchBelgium(this))||(LocaleUtil.isFlemishBelgium(this))) {
            findViewById(R.id.admarvel_view).setVisibility(View.GONE);
        }

        mWebView = (WebView) findViewById(R.id.webview);

        mWebView.getSettings().setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The custom client below keeps link navigation inside this WebView.
        mWebView.setWebViewClient(new MyWebViewClient());

        mWebView.loadUrl(tmpstr);

        if(!BrowserDestination.NOT_AVAILABLE.equals(mBrowserDestination)) {
            WWApplication.getOmniture().trackContent(contentTitle, mBrowserDestination);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        try {
            // Each lifecycle callback rebuilds the same one-entry map from ad network to partner
            // id. Ad SDK exceptions are only logged, so the lifecycle step still completes.
            Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, this.getString(R.string.partnerId));
            AdMarvelView.initialize(this, publisherIds);
        } 
        catch (Exception e) {
            LogIt.e(this, e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try{
            Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, this.getString(R.string.partnerId));
            // Counterpart of the initialize call in onStart.
            AdMarvelView.uninitialize(this,publisherIds);
        } 
        catch (Exception e) {
            LogIt.e(this, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, getString(R.string.partnerId));
            AdMarvelView admarvelView = (AdMarvelView) findViewById(R.id.admarvel_view);
            AdMarvelView.pause(this, publisherIds, admarvelView);
        } 
        catch (Exception error) {
            LogIt.e(this, error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, getString(R.string.partnerId));
            AdMarvelView admarvelView = (AdMarvelView) findViewById(R.id.admarvel_view);
            AdMarvelView.resume(this, publisherIds, admarvelView);

            // An ad is requested only when the layout has the ad view and a site id was supplied.
            // Before that, the view is styled with click redirect, animation and colours.
            boolean adviewPresent = (admarvelView != null);
            boolean isSiteId = (getSiteId() != null);

            if (adviewPresent & isSiteId) {
                admarvelView.setEnableClickRedirect(true);
                admarvelView.setDisableAnimation(false);
                admarvelView.setFocusableInTouchMode(true);
                admarvelView.setBackgroundColor(Color.WHITE);
                admarvelView.setTextBorderColor(Color.BLACK);
                admarvelView.setTextFontColor(Color.BLACK);
                admarvelView.setTextBackgroundColor(0xFF726D6D);
                admarvelView.requestNewAd(getTargetParams(), getString(R.string.partnerId), this.getSiteId(), this);
            }
        } catch (Exception error) {
            LogIt.e(this, error);
        }
    }

    /**
     * Overridable hooks. Subclasses may supply another site id, or targeting parameters instead of
     * the empty map made on each call.
     */
    protected String getSiteId() {
        return this.siteId;
    }

    protected Map<String, Object> getTargetParams() {
        return new HashMap<String, Object>();
    }

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A mailto URL becomes a send intent whose single recipient is the text after
			// "mailto:". A missing handler is only logged. Any other URL loads in the same view.
			// Returning true tells the WebView this method handled the navigation.
			if (url.startsWith("mailto")) 
			{
				String address = url.substring(url.indexOf("mailto:") + "mailto:".length());
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
				sendIntent.setType("text/plain");
				try {
					startActivity(sendIntent);
				} catch (ActivityNotFoundException e) {
					LogIt.e(WebBrowser.this, e);
				}
			}
			else 
			{
				view.loadUrl(url);
			}

			return true;
		}
	}
	
    @Override
    public void onBackPressed() {
    	// Back steps through page history while any remains and leaves the screen only from the
    	// first page.
    	if(mWebView.canGoBack()) {
    		mWebView.goBack();
    		return;
    	}
    	super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;

        // The menu is looked up by name at run time as package:menu/name. An unknown name gives id
        // 0, so inflate throws and the error is logged. Returning false then means no menu is
        // shown.
        if(menuResourceName != null && !menuResourceName.equals("")){

            try {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(getResources().getIdentifier(getPackageName() + ":menu/" + menuResourceName, null, null), menu);
                handled = true;
            }
            catch (Exception ex) {
                Log.e("WebBrowser", "exception onCreateOptionsMenu", ex);
            }
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int itemId = item.getItemId();

        // The email items fetch the entry at the stored position from the article list or from the
        // success stories in the database. They pass it to the static email helpers; other items
        // go to the superclass.
        if(itemId == R.id.emailArticle) {
            WWArticle article = DataArticles.get().get(position);
            WWArticles.emailArticleStatic(this, article);
        }
        else if ( itemId == R.id.emailStory) {
            WWSuccessStory story = WWSuccessStory.getSuccessStories(WWApplication.getDatabase()).get(position);
            WWSuccessStories.emailStoryStatic(this, story);
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public String getOmnitureKey() {
        return mBrowserDestination.getOmniturePageNameKey();
    }
}
