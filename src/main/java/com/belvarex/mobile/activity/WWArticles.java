/*
 * Pages through articles one per screen, taking them from the downloaded feed cache in
 * DataArticles or, when that is empty, from a preloaded file. When online and the cache is stale,
 * it refreshes them from the server. The pager and the article list are static, so the static
 * ReadMoreClickListener and the refresh callback reach the current ones, and onDestroy releases
 * the pager. Tapping read-more or an article image opens the full article in WebBrowser with
 * request 2000, and the position sent back restores the page. Articles can also be emailed as
 * HTML.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.DataArticles;
import com.belvarex.mobile.model.WWOfflineArticle;
import com.belvarex.mobile.model.legacy.WWArticle;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WWArticles extends WWAdMarvelActivity {

	/**
	 * Shared by the activity, ReadMoreClickListener and the refresh callback. It is null after
	 * this activity's onDestroy, which the refresh callback checks before using it.
	 */
	private static ViewPager      viewPager;
	/**
	 * The list currently shown. It stays null if the preloaded file fails to load, which leaves
	 * the pager empty and makes email and read-more show nothing.
	 */
	private static List<WWArticle> articles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.articles_main);

		viewPager = (ViewPager) findViewById(R.id.view_pager);

		// two sources of Articles:  from server, or preloaded
		if (!DataArticles.get().isEmpty()) {
			articles = DataArticles.get();  // articles from RSS feed, from WWWebServices.DownloadRSSArticles() (refetched below, if out-of-date)
		} else {
			try {
				articles = DataArticles.getPreloadedArticles(this);  // articles from preloaded file
			} catch (IOException e) {
				// can't do anything
				LogIt.e(this, e);
			}
		}

		// The adapter copies the list, so a null list gives zero pages.
		viewPager.setAdapter(new ArticlesFragmentPager(getSupportFragmentManager(), articles));

		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
		circlePageIndicator.setViewPager(viewPager);

		Intent intent = getIntent();
		// The start page arrives as a string extra, so "2" opens the third article. A non-numeric
		// value makes parseInt throw.
		String wrkPosInString = intent.getStringExtra(getPackageName() + ".galleryPosition");
		if (wrkPosInString != null) {
			int pos = Integer.parseInt(wrkPosInString);
			if (pos <= viewPager.getAdapter().getCount() && pos >= 0) {
				viewPager.setCurrentItem(pos, true);
			}
		}

		// Refresh only when online and DataArticles reports the cache is due. The pager keeps the
		// old list until done() swaps in a new adapter.
		if (EnvUtil.hasConnectivity(this) && DataArticles.shouldReload(this)) {
			new BackgroundTask() {
				
				@Override
				public void work() throws Exception {
					WWWebServices.DownloadRSSArticles();
				}

				@Override
				public void done() {
					// The pager is null once this activity is destroyed, and an empty download
					// keeps the old pages.
					if (viewPager != null && !DataArticles.get().isEmpty()) {
						articles = DataArticles.get();  // articles just refreshed from the server
						// A new adapter is set rather than notifying the old one, because each
						// adapter holds its own copy of the list. The indicator is then told the
						// page set changed.
						viewPager.setAdapter(new ArticlesFragmentPager(getSupportFragmentManager(), articles));
						circlePageIndicator.notifyDataSetChanged();

						WWCommandResult wrkCommandResult = new WWCommandResult();
						wrkCommandResult.setDone(false);
					
						WWCommand wrkCommand = new WWCommand(11, wrkCommandResult);
						WWWebServices.postCommand(wrkCommand);
					}
				}
			};
		}
		ImageView wrkImgBtn     = (ImageView) findViewById(R.id.readmorebutton);
		// The same listener class is attached to each article image, so both open the article on
		// the current page.
		wrkImgBtn.setOnClickListener(new ReadMoreClickListener());
	}

	@Override
	public void onDestroy() {
		// Clears the shared pager only if it belongs to this instance. That way, destroying an
		// older activity does not drop a newer one's pager.
		if (viewPager != null && viewPager.getContext() == this) {
			viewPager = null;
		}
		super.onDestroy();
	}

	@Override
	protected String getSiteId() {
		// Visitors and registered users get the visitor site id; everyone else gets the subscriber
		// one.
		return (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) ? getString(R.string.ArticleListVisitor) : getString(R.string.ArticleListSubscriber);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request 2000 is the WebBrowser launched by ReadMoreClickListener. Its returned
			// galleryPosition, such as "3", moves the pager back to that page.
			case 2000: {
				if (data != null) {
					String wrkPosInString = data.getStringExtra(getPackageName() + ".galleryPosition");
					if (wrkPosInString != null) {
						ViewPager viewPager =  (ViewPager) findViewById(R.id.view_pager);
						int pos = Integer.parseInt(wrkPosInString);
						if (pos <= viewPager.getAdapter().getCount() && pos >= 0) {
							if (viewPager != null) {
								viewPager.setCurrentItem(pos, true);
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.articles, menu);
		// This is evaluated when the menu is built, so the email item's enabled state reflects
		// connectivity at that moment.
		menu.findItem(R.id.emailArticle).setEnabled(EnvUtil.hasConnectivity(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // Handle presses on
														// the action bar items
		boolean consumed;
		// The current article is looked up only when the email item is pressed and articles exist.
		switch (item.getItemId()) {
			case R.id.emailArticle:
				if (articles != null && !articles.isEmpty()) {
					// Emails the article under the pager's current page.
					emailArticleStatic(this, articles.get(viewPager.getCurrentItem()));
				}
				consumed = true;
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	/**
	 * Only subscribers can navigate up to the parent activity.
	 */
	@Override
	public Intent getSupportParentActivityIntent() {
		return !WWApplication.getUserState().isSubscriber()
					? null
					: super.getSupportParentActivityIntent();
	}

	/**
	 * Builds an HTML message with the user's name, the article title, a link to the article's
	 * mobile page by id, the author and the description, then hands it to sendEmailStatic as
	 * text/html. Any exception while building or sending is logged under the WWArticles tag and
	 * not rethrown.
	 */
	public static void emailArticleStatic(Context ctx, WWArticle article) {

		// Email the article
		try {
			StringBuffer body = new StringBuffer("<html><body>"+WWApplication.getUserState().getUsername()+ " " 
					+ctx.getString(R.string.emailSSSentYou)
					+" " +ctx.getString(R.string.emailArtTop,article.getTitle()) );
			body.append("<p>");
			body.append(ctx.getString(R.string.emailArtMiddle)+":<br/>");
			// For example, article id 42 gives the path /util/art/mobile.aspx?art_id=42 on the WWW
			// host.
			String tmpstr = Host.WWW.getUrl("/util/art/mobile.aspx?art_id=" + article.getId());
			body
					.append("<a href=\""+tmpstr+"\">"+tmpstr+"</a>");
			body.append("<br/><br/>" + article.getTitle());
			body.append("<br/>"+ctx.getString(R.string.emailArtSubtitle) + " " + article.getAuthor());
			body.append("<br/><br/>" + article.getDescription()+"<br/>");
			body.append("</p><br>"+ctx.getString(R.string.shoppingListEmailTail)+"");
			body.append("</body></html>");

			sendEmailStatic(ctx,"text/html", article.getTitle()+" "+ctx.getString(R.string.fromWW), 
					body.toString(), true);

		} catch (Exception ex) {
			Log.e("WWArticles", "emailArticle", ex);
		}

	}

	/**
	 * Static so the static ArticlesFragment can attach it. It reads the shared static pager and
	 * list.
	 */
	private static class ReadMoreClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// If no articles to display, nothing to do.
			final boolean isPreloaded = DataArticles.get().isEmpty();
			// Server articles need connectivity, so being offline with them shows the no-internet
			// dialog instead.
			if (!EnvUtil.hasConnectivity(v.getContext()) && !isPreloaded) {
				Globals.internetUnavailableDialog(v.getContext()).show();
			} else if (articles != null && !articles.isEmpty()) {
				
				// Show article content in full screen WebView
				Intent intent = new Intent(v.getContext(), WebBrowser.class);
				String url = Host.WWW.getUrl("/util/art/mobile.aspx?art_id="
						+ articles.get(viewPager.getCurrentItem())
								.getId()+"&PrintFlag=yes");
				// Preloaded articles open their own link with no menu. Server articles open the
				// printable mobile page, so id 42 gives art_id=42&PrintFlag=yes.
				intent.putExtra("url", isPreloaded ? articles.get(viewPager.getCurrentItem()).getLink() : url);
				intent.putExtra("menu", isPreloaded ? "" : "articles");
				intent.putExtra("position", viewPager.getCurrentItem());
				intent.putExtra("BrowserDestination",
						WebBrowser.BrowserDestination.ARTICLES);
				intent.putExtra("content_title", articles.get(viewPager.getCurrentItem()).getTitle());
				// Same visitor/registered versus subscriber split as getSiteId, but with the
				// detail site ids. The view's context must be an Activity for the cast that starts
				// the browser with request 2000, which onActivityResult handles.
				intent.putExtra("site_id_key", (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) ? v.getContext().getString(R.string.ArticleDetailVisitor) : v.getContext().getString(R.string.ArticleDetailSubscriber));
				((Activity)v.getContext()).startActivityForResult(intent, 2000);
		
			}
		}
	}

	private class ArticlesFragmentPager extends FragmentStatePagerAdapter {

		/**
		 * The adapter's own copy of the articles, so later changes to the caller's list don't
		 * alter the page count behind the pager.
		 */
		private List<WWArticle> articles = new ArrayList<>();

		public ArticlesFragmentPager(FragmentManager fm,
				List<WWArticle> articles) {
			super(fm);
			if (articles != null) {
				this.articles.addAll(articles);
			}
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment = new ArticlesFragment();
			Bundle b = new Bundle();
			b.putSerializable("ARTICLE", articles.get(index));
			fragment.setArguments(b);
			return fragment;
		}

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate every page whenever its data set is
			// reported changed.
			return POSITION_NONE;
		}
	}

	/**
	 * Public and static so the fragment manager can recreate it. It reads its article from the
	 * ARTICLE argument set by ArticlesFragmentPager.getItem.
	 */
	public static class ArticlesFragment extends Fragment {

		private WWArticle article;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle extras = getArguments();
			if (extras != null) {
				article = (WWArticle) extras.getSerializable("ARTICLE");
			} else {
				LogIt.e(this, "Missing Fragment Article");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.articles_page, container, false);

			ImageView imgView = rootView
					.findViewById(R.id.ArticleImageView);
			// The image starts blank and is filled in onActivityCreated.
			imgView.setImageBitmap(null);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			TextView txtView = (TextView) getView().findViewById(R.id.titletext);
			txtView.setText(article.getTitle());
			txtView = (TextView) getView().findViewById(R.id.infotext);
			txtView.setText(Html.fromHtml(String.format(getString(R.string.articles_article_by), article.getAuthor())));
			ImageButton imageButton = (ImageButton) getView().findViewById(R.id.ArticleImageView);
			// Prefers the regular image URL and falls back to the large one.
			String imageUrl = StringUtil.coalesce(article.getImageUrl(), article.getLargeImageUrl());
			// Offline articles carry their images locally, so the bitmap comes from
			// WWOfflineArticle rather than the network image manager.
			if (article instanceof WWOfflineArticle) {
				// show the offline article's image
				imageButton.setImageBitmap(WWOfflineArticle.getImage(imageUrl));
			} else if (!StringUtil.isEmpty(imageUrl)) {
				// image exists, let the image manager load it into imageButton
				WWApplication.getImageManager().displayImage(imageUrl,
						imageButton);
			} else {
				imageButton.setImageBitmap(null);
			}
			// Tapping the image opens the full article, the same as the read-more button.
			imageButton.setOnClickListener(new ReadMoreClickListener());
		}
	}
}
