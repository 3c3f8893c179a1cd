/*
 * Two-level browse screen for branded foods. It first lists navigators, then the modifiers of the
 * chosen navigator, and each modifier opens BrandedListActivity with its value as the category.
 * The menu comes either from local data or from a server category document cached as category.xml
 * and parsed with SAX in a background task. menuType, currentNavigator and the two lists are
 * shared state: clicks and back presses change them, then call updateUI to rebuild the adapter.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.BrowseMenu;
import com.belvarex.mobile.model.BrowseMenuHandler;
import com.belvarex.mobile.model.BrowseModifier;
import com.belvarex.mobile.model.BrowseNavigator;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class BrandedMenuListActivity extends WWListActivity {
	private enum MenuType {
		Navigator,
		Modifier
	}

	/**
	 * Starts as an empty list so updateUI can build an adapter even if loading yields nothing.
	 */
	private List<BrowseNavigator> navigatorList;
	private List<BrowseModifier> modifierList;
	/**
	 * Tracks which level is shown. updateUI and the click and back handlers branch on it.
	 */
	private MenuType menuType = MenuType.Navigator;
	private ProgressBar progressBar;
	private BrowseMenu browseMenu;
	/**
	 * The navigator whose modifiers are shown. It is null at the top level, where the generic
	 * title is used.
	 */
	private BrowseNavigator currentNavigator;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choiceslist_brands);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressBar.setVisibility(View.VISIBLE);
		navigatorList = Collections.emptyList();
		new BackgroundTask() {
			@Override
			public void work() {
				// Runs off the UI thread. browseMenu is still null here, so getBrandedFoods loads
				// the menu instead of returning a cached one.
				browseMenu = getBrandedFoods(BrandedMenuListActivity.this);
			}
			@Override
			public void done() {
				progressBar.setVisibility(View.INVISIBLE);
				if (browseMenu != null) {
					navigatorList = browseMenu.getNavigatorList();
					// Sorts in place using the navigators' natural ordering.
					Collections.sort( navigatorList );
				}
				// Also runs when loading failed. The empty list then makes NavigatorAdapter show
				// the no-results view.
				updateUI();
			}
		};

	}
	
	private void showNoResults() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.nomatching).setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideNoResults() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.nomatching).setVisibility(View.GONE);
			}
		});
	}
	
	private void updateUI() {
		if (currentNavigator != null) {
			setTitle(currentNavigator.getDisplayName());
		}
		else {
			setTitle(R.string.browse_branded_label);
		}
        
		// Each call builds a new adapter, and its constructor shows the no-results view if its
		// list is empty.
		switch (menuType) {
		case Navigator:
			setListAdapter(new NavigatorAdapter(this, R.layout.choiceslist_new,
						navigatorList));
			break;
		case Modifier:
			setListAdapter(new ModifierAdapter(this, R.layout.choiceslist_new,
					modifierList));
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The row tag holds the navigator name at the top level and the modifier value at the
		// second level. At the second level this lookup can return null, which clears
		// currentNavigator.
		currentNavigator = browseMenu.getNavigatorfromKey(String.valueOf(v.getTag()));
		switch (menuType) {
		case Navigator:
			if (currentNavigator != null) {
				// The navigator named foodnavbrand opens BrandedCharListActivity. Any other
				// navigator switches this screen to its sorted modifiers.
				if (currentNavigator.getName().equals("foodnavbrand")){
					Intent intent = new Intent(BrandedMenuListActivity.this,
							BrandedCharListActivity.class);
					intent.putExtra("item_selected", currentNavigator.getDisplayName());
					startActivity(intent);
				} else {
					modifierList = currentNavigator.getModifierList();
					Collections.sort( modifierList);
					menuType = MenuType.Modifier;
					updateUI();
				}
			}
			break;
		case Modifier:
			Intent intent = new Intent(BrandedMenuListActivity.this,
					BrandedListActivity.class);
			// The modifier value stored in the row tag becomes the category that
			// BrandedListActivity queries by.
			intent.putExtra("category", v.getTag().toString());
			intent.putExtra("item_selected", ((ModifierAdapter)l.getAdapter()).getItem(position).getName());
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Clears any no-results message left by the current level before the list changes.
		hideNoResults();
		
		switch (menuType) {
		case Navigator:
			super.onBackPressed(); // finish
		case Modifier:
			// Going back to the top level restores the sorted navigator list and the default
			// title.
			currentNavigator = null;
			if (browseMenu != null) {
				navigatorList = browseMenu.getNavigatorList();
				Collections.sort(navigatorList);
			}
			menuType = MenuType.Navigator;
			updateUI();
			break;
		}
	}

	private boolean needToUpdateBrands() {
		int dayOfYear;

		dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		int lastDayOnFile = WWApplication.getLastBrandServiceSyncDate(this);
		// True when no sync day is stored (0) or the stored day differs from today's day of year.
		// For example, stored 45 and today 46 gives true, while stored 46 and today 46 gives
		// false.
		return lastDayOnFile == 0 || lastDayOnFile != dayOfYear;
	}

	/**
	 * Returns the cached menu if one exists. Locales without online brands build the menu from
	 * local data. Online locales refresh category.xml when needed and then parse whatever copy is
	 * on disk, so a failed download falls back to the last saved file. The method returns null
	 * when parsing fails or the file is missing.
	 */
	private BrowseMenu getBrandedFoods(Context context) {
		if (browseMenu == null) {
			if (!LocaleUtil.useOnlineBrands())
				return BrowseMenu.getLocalBrowseMenu(this);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			if (needToUpdateBrands()) {
				FoodServiceCall call = new FoodServiceCall(context);
				String string;
				try {
					string = call.getBrandsCategoryList();
					// MODE_PRIVATE replaces the previously cached copy.
					FileOutputStream fos = context.openFileOutput("category.xml", Context.MODE_PRIVATE);
					try {
						fos.write(string.getBytes());
					} finally {
						fos.close();
					}
				} catch (NoConnectionException e) {
					// Network errors are only logged, and the parse below still runs against any
					// earlier file.
					LogIt.e(context, e, "No Connection getting category list.");
				} catch (NoConnectivityException e) {
					LogIt.e(context, e, "No Connectivity getting category list.");
				} catch (SocketTimeoutException e) {
					LogIt.e(context, e, "Socket error getting category list.");
				} catch (IOException e) {
					LogIt.e(context, e, "IOException getting category list.");
				}
			}
				try {
					// keep the parser from resolving external entities where supported
					try {
						// These features are turned off before the parser is created. A parser
						// that rejects them only logs the exception.
						spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {
						LogIt.d(context, e);
					}
					SAXParser sp = spf.newSAXParser();
					BrowseMenuHandler myHandler = new BrowseMenuHandler();
					InputStream inputStream;

					// Reads the same private file that the download step writes.
					inputStream = context
							.openFileInput("category.xml");
					try {
						sp.parse(inputStream, myHandler);
					} finally {
						inputStream.close();
					}
					return myHandler.getBrowseMenu();
				} catch (ParserConfigurationException e) {
					LogIt.e(context, e, "CategoryTest Error parsing FindExploreService");
				} catch (SAXException e) {
					LogIt.e(context, e, "CategoryTest SAX error while parsing FindExploreService");
				} catch (IOException e) {
					LogIt.e(context, e, "CategoryTest IO Error looking for FindExploreService");
				}

		}
		return browseMenu;
	}

	public class NavigatorAdapter extends ArrayAdapter<BrowseNavigator> {
		/**
		 * Holds its own reference to the list, which getCount and getItem read directly.
		 */
		List<BrowseNavigator> navigators;

		public NavigatorAdapter(Context context, int textViewResourceId,
				List<BrowseNavigator> objects) {
			super(context, textViewResourceId, objects);
			this.navigators = objects;
			if (objects.size() == 0)
				showNoResults();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View listItem = convertView;
			if (listItem == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItem = inflater.inflate(R.layout.browse_list, parent, false);
			}

			TextView listItemTextView = (TextView) listItem
					.findViewById(R.id.listtext);
			listItemTextView.setText(Html.fromHtml(getItem(position).getDisplayName())); //Category name may include &amp;
			// The tag carries the navigator name, which onListItemClick passes to
			// getNavigatorfromKey.
			listItem.setTag(getItem(position).getName());
			return listItem;
		}

		@Override
		public int getCount() {
			return navigators.size();
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id. Clicks identify rows by tag instead.
			return position;
		}

		@Override
		public BrowseNavigator getItem(int position) {
			return navigators.get(position);
		}

	}

	public class ModifierAdapter extends ArrayAdapter<BrowseModifier> {
		List<BrowseModifier> modifiers;

		public ModifierAdapter(Context context, int textViewResourceId,
				List<BrowseModifier> objects) {
			super(context, textViewResourceId, objects);
			this.modifiers = objects;
			if (objects.size() == 0)
				showNoResults();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View listItem = convertView;
			if (listItem == null) {
				listItem = LayoutInflater.from(getContext()).inflate(R.layout.browse_list, parent, false);
			}

			TextView listItemTextView = (TextView) listItem
					.findViewById(R.id.listtext);
			listItemTextView.setText(Html.fromHtml(getItem(position).getName())); //Category name may include &amp;
			// The tag carries the modifier value, which is used as the category extra.
			listItem.setTag(getItem(position).getValue());
			
			return listItem;
		}

		@Override
		public int getCount() {
			return modifiers.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public BrowseModifier getItem(int position) {
			return modifiers.get(position);
		}

	}
}
