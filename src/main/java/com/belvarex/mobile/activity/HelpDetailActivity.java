/*
 * Shows one help guide: the title id from the intent picks an article id from one of two maps, and
 * the locale picks the page URL. GuideInfoDownloadTask fetches that page in the background with
 * the session cookies and caches it by title id, reading the cache instead when offline.
 * getGuideHtml cuts the page down to its article body, and the listener shows that, or the raw
 * page when nothing was extracted, in a WebView.
 */
package com.belvarex.mobile.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratanex.data.ApiCache;
import com.dratanex.data.FileCache;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HelpDetailActivity extends WWActivity {

	/**
	 * Keys are guide title string ids passed in the intent; values are string ids whose text is
	 * the site's article id.
	 */
	private static final Map<Integer, Integer> sGuidesMap = new MapBuilder<Integer, Integer>()
			.put(new Object[] { Integer.valueOf(R.string.helpListGuidesTracking),
					Integer.valueOf(R.string.guides_detail_tracking_article) },
					new Object[] { Integer.valueOf(R.string.helpListGuidesDailyPP),
							Integer.valueOf(R.string.guides_detail_daily_pp_article) },
					new Object[] { Integer.valueOf(R.string.helpListGuidesWeeklyPP),
							Integer.valueOf(R.string.guides_detail_weekly_pp_article) },
					new Object[] { Integer.valueOf(R.string.helpListGuidesActivity),
							Integer.valueOf(R.string.guides_detail_activity_article) },
					new Object[] { Integer.valueOf(R.string.helpListGuidesSimplyFilling),
							Integer.valueOf(R.string.guides_detail_simply_filling_article) })
			.toMap();
	/**
	 * Reduced set for the etools role; the intent's id must be a key of whichever map is chosen,
	 * or the lookup yields null.
	 */
	private static final Map<Integer, Integer> sGuidesEUserMap = new MapBuilder<Integer, Integer>()
	.put(new Object[] { Integer.valueOf(R.string.helpListGuidesTracking),
			Integer.valueOf(R.string.guides_detail_e_user_tracking_article) },
			new Object[] { Integer.valueOf(R.string.helpListGuidesActivity),
					Integer.valueOf(R.string.guides_detail_activity_article) },
					new Object[] { Integer.valueOf(R.string.helpListGuidesSimplyFilling),
							Integer.valueOf(R.string.guides_detail_e_user_simply_filling_article) })
	.toMap();
	
	private int mHelpDetailID;
	private String helpDetailTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_detail);

		final Bundle extras = getIntent().getExtras();
		// The same id selects the article, is the title, keys the offline cache and picks the
		// analytics name.
		mHelpDetailID = (Integer) extras.get("help_detail_extra");

		// Always empty, so the plain text view is cleared while the guide shows in the WebView
		// instead.
		final String helpDetailText = "";
		final int helpDetailTitle = mHelpDetailID;
		boolean eUser = "etools".equals(WWApplication.getUserState().getUserRole());
		final String urlId = getString((eUser ? sGuidesEUserMap.get(mHelpDetailID) : sGuidesMap.get(mHelpDetailID))); 
		final String url = getGuideUrl(urlId);
		this.helpDetailTitle = getString(helpDetailTitle);
		GuideInfoListener listener = new GuideInfoListener() {

			@Override
			public void setGuideText(String html) {
				setHidden(R.id.help_detail_container, true);

				WebView webView = (WebView) findViewById(R.id.help_detail_webview);
				webView.setVisibility(View.VISIBLE);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				// Using the site host as base URL lets relative links and images in the extracted
				// article resolve against the site.
				webView.loadDataWithBaseURL(Host.WWW.getUrl(), html, "text/html", "UTF-8", null);
			}
		};

		// Parameters must be the URL then the cache key, the order doInBackground reads them.
		new GuideInfoDownloadTask(listener).execute(new String[] { url, String.valueOf(mHelpDetailID) });

		TextView helpDetailTextView = (TextView) findViewById(R.id.help_detail_text);
		helpDetailTextView.setText(helpDetailText);
		setTitle(this.helpDetailTitle);
	}

	private String getGuideUrl(String contentId) {
		String url = null;
		// Belgian French and Flemish locales use the print template page on the services host;
		// others use the article page on the main site.
		if (LocaleUtil.isFrenchBelgium(this) || LocaleUtil.isFlemishBelgium(this)){
			url = Host.WWAW_SVCS.getUrl("/templates/print.aspx?PageId=" + contentId
					+ "&PrintFlag=yes");
		}else{
			url = Host.WWW.getUrl(String.format("/util/art/index_art.aspx?tabnum=1&art_id=%s",contentId));
		}

		return url;
	}

	/**
	 * Returns the extracted article HTML first and the untouched input second; empty or null input
	 * gives an empty first value.
	 */
	public static Pair<String,String> getGuideHtml(String html){
		String cleanHtml = "";
		if(!TextUtils.isEmpty(html)){
			Document doc = Jsoup.parse(html);
			Elements sourceElement = doc.select("div#article_centercolcontent");
			// 1 remove buttons
			Elements shareElement = sourceElement.select("div.share-container.clearfix");
			if(shareElement!=null){
				// The share block is removed from the document itself, so it is missing from
				// whichever content is serialized below.
				shareElement.remove();
				shareElement.clear();
			}
			// Preferred layout: the inner HTML of the first article content div is used as is.
			if(!sourceElement.isEmpty()){
				Element sourceContent = sourceElement.first();

				cleanHtml = sourceContent.html();
			}else{
				// fall back to the main column layout
				sourceElement = doc.select("td#col-main");
				if(!sourceElement.isEmpty()){
					// With no title span, Elements.html() is empty and an empty h1 is still
					// emitted.
					Elements title = sourceElement.select("span.article_title");
					if(title!=null){
						String titleHtml = "<h1>"+title.html()+"</h1>";
						cleanHtml+= titleHtml;
					}
					// get content part
					Element sourceContent = sourceElement.first();
					// add the images
					Elements firstImage = sourceElement.select("img");
					if(firstImage!=null){
						// outerHtml covers every img in the column, not just the first, each
						// appended after the title.
						String firstImageHtml = firstImage.outerHtml();
						cleanHtml+=firstImageHtml;
						firstImage.clear();
					}
					// getAllElements includes the column itself and all descendants; removing
					// every div leaves only content not nested in a div.
					Elements divs = sourceContent.getAllElements();

					for(Element el : divs){
						if("div".equals(el.tagName())){
							el.remove();
						}
					}

					cleanHtml+= sourceContent.html();
				}
			}
		}
		return new Pair<String, String>(cleanHtml,html);
	}

	@Override
	public String getOmnitureKey() {
		String omnitureKey = "";
		// Ids without a case, such as an unlisted guide, report an empty key.
		switch (mHelpDetailID) {
		case R.string.helpListGuidesActivity:
			omnitureKey = "HelpDetail_Guides_Activity";
			break;
		case R.string.helpListGuidesDailyPP:
			omnitureKey = "HelpDetail_Guides_Points_Plus";
			break;
		case R.string.helpListGuidesSimplyFilling:
			omnitureKey = "HelpDetail_Guides_Simply_Filling";
			break;
		case R.string.helpListGuidesTracking:
			omnitureKey = "HelpDetail_Tracking";
			break;
		case R.string.helpListGuidesWeeklyPP:
			omnitureKey = "HelpDetail_Guides_Points_Allowance";
			break;
		}
		return omnitureKey;
	}

	public interface GuideInfoListener {

		public void setGuideText(String html);
	}


	/**
	 * Runs the download off the main thread with parameters url then cache key, and hands the
	 * result to the listener on the main thread.
	 */
	class GuideInfoDownloadTask extends AsyncTask<String, Void, Pair<String, String>> {
		private final GuideInfoListener mListener;
		private String mErrorMessage;
		private ProgressDialog mProgressDialog;

		public GuideInfoDownloadTask(GuideInfoListener listener) {
			mListener = listener;
		}



		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = UIUtil
					.showProgressDialog(HelpDetailActivity.this, HelpDetailActivity.this.getString(R.string.loadingDialogText));
		}

		@Override
		protected Pair<String, String> doInBackground(String... params) {
			String url = params[0];
			String cacheKey = params[1];			
			String response = "";
			ApiCache apiCache = new FileCache(
					HelpDetailActivity.this.getCacheDir().getAbsolutePath() + "/guide_htmls");

			// Offline, a cached page is used when present; otherwise the response stays empty and
			// a network error is queued for display.
			if (!EnvUtil.hasConnectivity(HelpDetailActivity.this)) {
				if (!TextUtils.isEmpty(cacheKey) && apiCache.contains(cacheKey)) {
					response = apiCache.getResponse(cacheKey);
				} else {
					mErrorMessage = getString(R.string.networkError);
				}
			} else {

				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				// Sends the session cookies and the auth cookie as a FormAuth Authorization
				// header.
				get.setHeader("Cookie", WWApplication.getInstanceWS().getCookiesSetEntry());
				get.setHeader("Authorization", "FormAuth " + WWWebServices.getAuthCookie()); 
				
				HttpResponse httpResponse;

				try {
					httpResponse = client.execute(get);

					// Only a 200 response is stored in the cache; any other code leaves the
					// response empty and records a server error.
					if (httpResponse != null
							&& httpResponse.getStatusLine().getStatusCode() == 200) {
						response = EntityUtils.toString(httpResponse.getEntity());

						if (apiCache != null) {
							apiCache.put(cacheKey, response);
						}

					} else {
						LogIt.e(this, "Failed to download Guide Info: "
								+ (httpResponse != null ? httpResponse.getStatusLine()
										.getStatusCode() : ""));
						mErrorMessage = getString(R.string.serverErrorMessage);
					}
				} catch (IOException ioe) {
					LogIt.e(this, "Failed to download Guide Info", ioe);
					mErrorMessage = getString(R.string.serverErrorMessage);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}


			Pair<String, String> guideContent = null;
			// Parsing errors are logged and the method then returns null instead of a pair.
			try{
				// process loaded html to view html
				guideContent = getGuideHtml(response);
			}catch(Exception e){
				LogIt.e(this, e);
			}
			return guideContent;
		}

		@Override
		protected void onPostExecute(Pair<String, String> responses) {
			super.onPostExecute(responses);
			String result = responses.first;

			LogIt.d(this, "Guide Content="+result);
			if (mProgressDialog != null && !isFinishing()) {
				mProgressDialog.dismiss();
			}

			// The error toast does not stop the listener call below, which then loads an empty
			// page.
			if (!TextUtils.isEmpty(mErrorMessage) && !isFinishing()) {
				Toast.makeText(HelpDetailActivity.this, mErrorMessage, Toast.LENGTH_LONG).show();
			}

			// Falls back to the full downloaded page when extraction found nothing.
			if (!TextUtils.isEmpty(result)) {
				mListener.setGuideText(result);
			} else {
				mListener.setGuideText(responses.second);
			}
		}
	}
}
