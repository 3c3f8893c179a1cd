/*
 * Shows the stored featured recipes in a horizontal gallery and acts on the recipe the user has
 * selected. onCreate reads the recipes from the local database. If none are found, a background
 * task waits for the web-service command that fetches them, reads the table again and then calls
 * initView. The gallery's tag holds the selected index, and the menu handlers, the back key and
 * onDestroy all read it. The options menu adds the selected recipe to favorites or the shopping
 * list, removes it from favorites, or emails it, and onActivityResult handles what the launched
 * screens return.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;
import com.belvarex.mobile.db.model.FeaturedRecipeInstruction;
import com.belvarex.mobile.listener.GalleryFlingListener;
import com.belvarex.mobile.model.legacy.WWShoppingListObject;
import com.belvarex.mobile.model.legacy.WWShoppingListObject.CartItem;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WebServiceRequest;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.FractionUtil;

import java.io.File;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WWFeaturedRecipes extends WWAdMarvelActivity
{
	private Gallery gallery;
	private RelativeLayout gallerylayout;
	private TextView pointsText;
	private TextView recipesrvngs;
	private TextView recipetitle;
	
	private Menu menu;

	/**
	 * Read once from the launch intent. Because it is never reset, checkSetup clears the login and
	 * shows its dialog on every resume.
	 */
	private boolean startednotcompleted;
	/**
	 * Kept in a field so that onPause and the back key can dismiss the dialog checkSetup shows.
	 */
	private AlertDialog startedNotCompletedDialog;

	private GalleryFlingListener myGestureListener ;

	private List<FeaturedRecipe> recipeList;

	/**
	 * Set in onCreate from the display size. HVGA means exactly 320x480 pixels in either
	 * orientation; TABLET means the shorter side is at least 600 pixels.
	 */
	boolean HVGA = false;
	boolean TABLET = false;
	boolean PORTRAIT = true;

	/**
	 * Shared by the add-favorite and remove-favorite dialogs. Only the negative button does
	 * anything: it opens the favorites screen for visitors and registered users.
	 */
	private DialogInterface.OnClickListener dlgClickListener;
	/**
	 * The negative button ("show list") opens the shopping list. The positive button only closes
	 * the dialog.
	 */
	private DialogInterface.OnClickListener shoppingListClickListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.featuredrecipes);

		// The warning does not stop setup, so the cached recipes still load when there is no
		// connection.
		if (!EnvUtil.hasConnectivity(this))
		{
			Globals.internetUnavailableDialog(this).show();
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Example: a display 320 wide and 480 high matches this test, and the swapped test below
		// covers landscape.
		if (metrics.heightPixels==480 && metrics.widthPixels==320)
			HVGA = true;
		if (metrics.heightPixels==320 && metrics.widthPixels==480)
			HVGA = true;
		// Example: 800x1280 in portrait has a width of 800, which is at least 600, so TABLET is
		// set. A 480x800 phone is not a tablet.
		if (metrics.heightPixels >= metrics.widthPixels && metrics.widthPixels >= 600)
			TABLET = true;
		if (metrics.widthPixels >= metrics.heightPixels  && metrics.heightPixels >= 600)
			TABLET = true;
		
		try {
			recipeList = WWApplication.getDatabase().getFeaturedRecipeDao().queryForAll();
		} catch (Exception e) {
			Log.e(WWFeaturedRecipes.class.getSimpleName(), "could not load featured recipes", e);
			// If the query fails, an empty list takes its place, which sends control to the
			// download branch further down.
			recipeList = Collections.emptyList();
		}

		//set text for recipe gallery
		gallerylayout = (RelativeLayout)findViewById(R.id.ftrdrcpglry);

		pointsText = (TextView)gallerylayout.findViewById(R.id.recipepoints);
		
		recipesrvngs = (TextView)gallerylayout.findViewById(R.id.recipesrvngs);
		recipetitle = (TextView)gallerylayout.findViewById(R.id.recipetitle);

		gallery = (Gallery) findViewById(R.id.featuredrecipegallery);
		
		// The shopping-list singleton must exist and be loaded before the add-to-shopping-list
		// menu action reads its items.
		if (WWShoppingListObject.getInstance()==null)
			WWShoppingListObject.init();
		WWShoppingListObject.load(WWFeaturedRecipes.this);
		
		// Opens the recipe viewer with the position as a string extra. recipe_id is added only
		// when the id is positive and the recipe is stored locally. Request code 10005 is checked
		// in onActivityResult.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(recipeList.size() >0){
					Intent intent = new Intent(WWFeaturedRecipes.this, WWViewRecipe.class);
					
		            FeaturedRecipe wrkRecipe = recipeList.get(position);
		            
		            if (wrkRecipe!=null && wrkRecipe.getRecipeId() > 0 && WWApplication.getDatabase().getRecipeDao().isLocal(wrkRecipe.getRecipeId())) {
		            	intent.putExtra("recipe_id", wrkRecipe.getRecipeId());
				    }
		            
					intent.putExtra(WWFeaturedRecipes.this.getPackageName() + ".galleryPosition", position+"");
					WWFeaturedRecipes.this.startActivityForResult(intent, 10005);
				}
			}
		});

		// The tag mirrors the selection: the index when an item is selected and -1 when nothing
		// is. updateMenuItems reads the tag right after it is set here.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				updateTitles(position);
				gallery.setTag(position);

				updateMenuItems(menu, gallery);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				gallery.setTag(-1);
			}
		});

		// The same listener also receives touches that reach the activity outside the gallery,
		// through onTouchEvent.
		myGestureListener = new GalleryFlingListener(gallery);
		gallery.setOnTouchListener(myGestureListener);

		startednotcompleted = this.getIntent().getBooleanExtra(this.getPackageName()+".startednotcompleted", false);

		dlgClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:

                        if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) {
							WWFeaturedRecipes.this.startActivityForResult(new Intent(WWFeaturedRecipes.this, WWShowFavoritesVisitor.class), 10005);
						}
                        break;
                }
            }
        };

        shoppingListClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
			        	WWFeaturedRecipes.this.startActivityForResult(new Intent(WWFeaturedRecipes.this, WWShoppingList.class), 10005);
			        break;
                }
            }
        };
		
		// The download runs only when nothing is cached; otherwise the gallery is built at once
		// from the stored rows.
		if (recipeList == null || recipeList.isEmpty()) {
			
			new ProgressBackgroundTask(this) {

				@Override
				public void work() throws Exception {
					// 3 is the recipe list request
					if (!WWApplication.getThreadPool().isRunning(3)) {

						WWCommandResult wrkCommandResult = new WWCommandResult();
						wrkCommandResult.setDone(false);

						WWCommand wrkCommand = new WWCommand(3, wrkCommandResult);
						WebServiceRequest webServiceRequest = new WebServiceRequest(null, wrkCommand);
						WWApplication.getThreadPool().execute(webServiceRequest);
					}

					// Spins with Thread.yield until the pool no longer reports command 3 as
					// running. This covers a request started here and one already in progress.
					while (WWApplication.getThreadPool().isRunning(3)) {
						Thread.yield();
					}

				}

				@Override
				public void done() {
					try {
						// The table is read again after the download. initView runs even if the
						// list is still empty, which leaves an empty gallery.
						recipeList = WWApplication.getDatabase().getFeaturedRecipeDao().queryForAll();
					} catch (SQLException e) {
						Log.e(WWFeaturedRecipes.class.getSimpleName(), "could not load featured recipes", e);
						recipeList = Collections.emptyList();
					}
					initView();
				}
			};
		}
		else {
			initView();
		}
	}
	
	@Override
	protected String getSiteId() {
		// Visitors and registered users get one ad site id; everyone else gets the subscriber one.
		return WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered() ?
				getString(R.string.RecipeListVisitor) :
					getString(R.string.RecipeListSubscriber);
	}
	
	private void checkSetup()
	{
		// Clears the stored login and then shows a dialog with a single button that does nothing.
		if (startednotcompleted)
		{
			// clear login
			WWApplication.clearLoginInfo(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.StartedNotCompletedMessage));
			builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			startedNotCompletedDialog = builder.create();
			startedNotCompletedDialog.show();
		}
	}

	public void initView()
	{
		// The adapter reads recipeList directly, so the list must be assigned before this call and
		// not replaced while the gallery shows it.
		gallery.setAdapter(new FtrdRcpAdp(WWFeaturedRecipes.this));
		
		// Fills the header from the first recipe so it shows text before the gallery reports any
		// selection.
		if(recipeList.size()>0){
			setViewText(R.id.recipepoints, String.valueOf(recipeList.get(0).getPoints()) + " " + getString(R.string.PointsPlusValues));
			setViewText(R.id.recipesrvngs, FractionUtil.getDisplayString(recipeList.get(0).getServings()));
			setViewText(R.id.recipetitle, recipeList.get(0).getTitle());
			
			updateTitles(0);
		}
		
		// Index 0 gives the menu and back-key code a usable index even before a selection event
		// arrives.
		gallery.setTag(0);

		// The position arrives as a string. parseInt throws on anything that is not a number, and
		// the value is not checked against the list size.
		String selection = this.getIntent().getStringExtra(this.getPackageName() + ".galleryPosition");
		if (selection!=null)
			gallery.setSelection(Integer.parseInt(selection));

		// Rebuilds the options menu now that recipeList and the gallery tag are set.
		this.supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered())
			getMenuInflater().inflate(R.menu.menufavoriterecipe_vis, menu);
		else 
			getMenuInflater().inflate(R.menu.menufavoriterecipe, menu);
		
		this.menu = menu;
		
		// Returning false shows no menu when there are no recipes or nothing is selected (tag -1).
		return ((recipeList.size() > 0) && ((Integer)gallery.getTag() >= 0));
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		updateMenuItems(menu, gallery);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The favorite groups are shown only to visitors and registered users, and only when the
	 * selected recipe is stored locally. Example: a local recipe with isFavorite false shows the
	 * make-favorite group and hides the remove group. The tracker group is always hidden.
	 */
	private void updateMenuItems(Menu menu, Gallery gallery){
		
		if (menu!=null && gallery!=null && (recipeList.size() > 0))
		{
			if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered())
			{
				int tmpint = (Integer)gallery.getTag();
				
				FeaturedRecipe featuredRecipe = null;
				if (tmpint >= 0 && tmpint < recipeList.size()) {
					featuredRecipe = recipeList.get(tmpint);
				}
				
				if (featuredRecipe!=null) {
					boolean inDb = WWApplication.getDatabase().getRecipeDao().isLocal(featuredRecipe.getRecipeId());
					// For a locally stored recipe, only the action that matches its current
					// favorite state is shown. A recipe that is not stored gets no favorite
					// actions.
					if(inDb){
						boolean isFavorite = featuredRecipe.isFavorite();
						menu.setGroupVisible(R.id.favoriteGroup, true);
						menu.setGroupVisible(R.id.makeFavoriteGroup, !isFavorite);
						menu.setGroupVisible(R.id.removeFavoriteGroup, isFavorite);
					}
					else {
						menu.setGroupVisible(R.id.favoriteGroup, false);
						menu.setGroupVisible(R.id.removeFavoriteGroup, false);
						menu.setGroupVisible(R.id.makeFavoriteGroup, false);
					}
				}
				else {
					// When the tag is out of range, only the outer favorite group is hidden; the
					// two inner groups keep their last state.
					menu.setGroupVisible(R.id.favoriteGroup, false);
				}
			}
			else
			{
				menu.setGroupVisible(R.id.favoriteGroup, false);
				menu.setGroupVisible(R.id.removeFavoriteGroup, false);
				menu.setGroupVisible(R.id.makeFavoriteGroup, false);
			}
			
			menu.setGroupVisible(R.id.addTrackerGroup, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		if (!recipeList.isEmpty()) {
			// The tag is used directly as the list index, so it must be a valid index whenever
			// this menu is shown.
			Integer tag = (Integer) gallery.getTag();
			final FeaturedRecipe wrkRecipe = recipeList.get(tag);

			switch (item.getItemId()) {

			//Menu item to Add to favorites
			case R.id.addToFavorites:
				if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) 
				{
					// A recipe with no ingredients is not stored as a favorite, but the
					// confirmation dialog still appears.
					if (wrkRecipe.getIngredients().size() > 0)
						WWShowFavoritesVisitor.addFavorite(wrkRecipe.getRecipeId());

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
						getString(R.string.recipeAddedDialog))
						.setPositiveButton(
							getString(R.string.ok), this.dlgClickListener)
							.setNegativeButton(
							getString(R.string.recipeAddedDialogBtnShowFavs), this.dlgClickListener); 
							builder.show();
				}
				return true;

			case R.id.addToShoppingList:

				long id = wrkRecipe.getRecipeId();

				//check for Duplicates
				boolean loaded = false;
				List<CartItem> cartItems = WWShoppingListObject.getInstance().getItems();
				Iterator<CartItem> it = cartItems.iterator();
				while (it.hasNext()) {
					CartItem cartItem = it.next();
					Long recipeId = cartItem.getRecipeId();
					if (recipeId != null && recipeId.longValue() == id){
						loaded = true;
						break;
					}
				}

				if(loaded == false){
					// add to the shoppinglist as a recipe with ingredients
					CartItem node = WWShoppingListObject.getInstance().addCartItem(wrkRecipe.getTitle(), false, id);
					if (node!=null) {
						node.setHeader(wrkRecipe.getTitle()); // list header

						Iterator<FeaturedRecipeIngredient> iterator = wrkRecipe.getIngredients().iterator();
						while (iterator.hasNext()) {
							FeaturedRecipeIngredient ingredient = iterator.next();
							WWShoppingListObject.getInstance().addCartItem(ingredient.getName(), false, id);
						}
					}

					WWShoppingListObject.getInstance().save(WWFeaturedRecipes.this);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.shoppingListAddedMessage))
					.setPositiveButton(getString(R.string.ok), this.shoppingListClickListener)
					.setNegativeButton(getString(R.string.showlist), this.shoppingListClickListener);
					builder.show();
				}

				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.shoppingListDuplicateMessage)
					.setPositiveButton(getString(R.string.ok), this.shoppingListClickListener);
					builder.show();
				}

				return true;

			case R.id.emailRecipe:
				emailRecipe(wrkRecipe);
				return true;

			case R.id.removeFromFavorites:

				// The confirmation appears at once. The favorite is then removed only for users
				// who are not subscribers.
				AlertDialog.Builder builder = new AlertDialog.Builder(WWFeaturedRecipes.this);
		        builder.setMessage(WWFeaturedRecipes.this.getString(R.string.removefromfavorites))
		        	.setPositiveButton(getString(R.string.ok), this.dlgClickListener);
			   	builder.show();

				if (!WWApplication.getUserState().isSubscriber())
					WWShowFavoritesVisitor.removeFavorite(wrkRecipe.getRecipeId());

				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the plain-text email body in this order: greeting with the username, the recipe link,
	 * title, points, servings, prep and cook times, difficulty, description, ingredients, numbered
	 * instructions and optional notes.
	 */
	public static String getRecipeEmailText(Context ctx, FeaturedRecipe wrkRecipe)
	{
		StringBuffer body = new StringBuffer(ctx.getString(R.string.emailRecipeHead,WWApplication.getUserState().getUsername()));

		body.append(" " + ctx.getString(R.string.emailRecipeTop,wrkRecipe.getTitle()) + "\n\n");

		//Online recipe link
		body.append(ctx.getString(R.string.recipeOnlineURL));
		body.append(wrkRecipe.getLink()+ "\n\n");

		//Recipe title
		body.append(wrkRecipe.getTitle() + "\n");
		body.append(Html.fromHtml(ctx.getString(R.string.PointsPlus) + ctx.getString(R.string.email_trademark)) + " " + ctx.getString(R.string.value) +": "+ wrkRecipe.getPoints() + "\n");

		body.append(ctx.getString(R.string.labelservingscolon) + " " + FractionUtil.getDisplayString(wrkRecipe.getServings()) + "\n");
		body.append(ctx.getString(R.string.prepTime) + ": " + wrkRecipe.getPrepTime() + "\n");
		body.append(ctx.getString(R.string.cookTime) + ": " + wrkRecipe.getCookTime() + "\n");
		body.append(ctx.getString(R.string.levelOfDiff) + ": " + wrkRecipe.getDifficulty() + "\n");
		// Descriptions are decoded twice. The first pass turns entities into markup and the second
		// renders that markup as text, so "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>" and then
		// "Hi".
		body.append("\n" + Html.fromHtml(Html.fromHtml(wrkRecipe.getDescription()).toString()));

		body.append("\n\n" + ctx.getString(R.string.ingredients) + "\n");
		Iterator<?> iterator = wrkRecipe.getIngredients().iterator();
		while (iterator.hasNext())
		{
			FeaturedRecipeIngredient ingredient = (FeaturedRecipeIngredient) iterator.next();
			body.append(Html.fromHtml(Html.fromHtml(ingredient.getName()).toString()) + "\n");
		}

		body.append("\n\n" + ctx.getString(R.string.instructions) + "\n");
		// Instructions are numbered from 1 in list order, so three steps read "1. ", "2. ", "3. ".
		int num = 1;
		iterator = wrkRecipe.getInstructions().iterator();
		while (iterator.hasNext())
		{
			FeaturedRecipeInstruction instruction = (FeaturedRecipeInstruction) iterator.next();
			body.append(num + ". " + Html.fromHtml(Html.fromHtml(instruction.getText()).toString()) + "\n");
			num++;
		}

		String note = wrkRecipe.getNote();
		// The notes section is left out when the note is null or contains only whitespace.
		if (note != null && note.trim().length() > 0)
		{
			body.append("\n\n" + ctx.getString(R.string.notes) + "\n");
			body.append(Html.fromHtml(Html.fromHtml(note).toString()));
		}
		return body.toString();
	}

	public void emailRecipe(final FeaturedRecipe wrkRecipe)
	{
		try {

			String body = getRecipeEmailText(this, wrkRecipe);

			// When no bitmap is returned for the large image URL, no image is attached and the
			// plain email path is used.
			Bitmap bm = WWApplication.getImageManager().getBitmap(wrkRecipe.getLargeImageUrl());

			String url = null;
			if (bm!=null)
			{
				// Store the image to private local storage; the app's file provider hands it to the
				// email app so it can be attached
				OutputStream fOut = openFileOutput("recipepic.jpg", Context.MODE_PRIVATE);
				// Writes a JPEG at quality 85 over the same private file each time, so only the
				// most recent recipe image is kept.
				bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				fOut.flush();
				fOut.close();
				url = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
						new File(getFilesDir(), "recipepic.jpg")).toString();
			}
			if (url!=null)
				sendEmailImage(this,
						"text/html",
						String.format(getString(R.string.emailRecipeSubject), wrkRecipe.getTitle()),
						body,
						false,
						url);
			else
				sendEmail(this,
						"text/html",
						String.format(getString(R.string.emailRecipeSubject), wrkRecipe.getTitle()),
						body,
						false);
		}
		catch (Exception ex) {
			Log.e(WWFeaturedRecipes.class.getSimpleName(), "emailRecipe", ex);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are handled. A back press that is not cancelled is consumed, and
		// the activity finishes unless it only dismissed the setup dialog.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{
			case KeyEvent.KEYCODE_BACK:
				if (!event.isCanceled())
				{
					if (startedNotCompletedDialog!=null && startedNotCompletedDialog.isShowing())
					{
						startedNotCompletedDialog.dismiss();
						startedNotCompletedDialog = null;
					}
					else
					{
						// Subscribers return the selected position as the result. Visitors and
						// registered users instead set the app-wide finishing flag.
						if (WWApplication.getUserState().isSubscriber()) {
							Intent resultIntent = new Intent();
							Integer position = (Integer)gallery.getTag();
							if (position!=null) {
								resultIntent.putExtra(this.getPackageName() + ".galleryPosition", position + "");
								setResult(RESULT_OK, resultIntent);
							}
							else
								Log.e(WWFeaturedRecipes.class.getSimpleName(), "WWFeaturedRecipes.dispatchKeyEvent, position is null");
						}
						else if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered())
						{
							WWApplication.getAppState().setFinishing(true);
						}
					}

					finish();
				}

				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Expects position to be a valid index. An empty or null title leaves the previous title text
	 * in place.
	 */
	private void updateTitles(int position)
	{
		//Update the text with current selected item
		pointsText.setText(String.valueOf(recipeList.get(position).getPoints())+" "+getString(R.string.PointsPlusValues));
		recipesrvngs.setText(getString(R.string.labelservingscolon) + " " + FractionUtil.getDisplayString(recipeList.get(position).getServings()));
		if (!StringUtil.isEmpty(recipeList.get(position).getTitle())) {
			// Each pair of spaces becomes one space in a single pass, so "A  B" becomes "A B" and
			// three spaces become two.
			recipetitle.setText(recipeList.get(position).getTitle().replace("  ", " "));
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Intent intent = getIntent();
		// Puts the gallery position, as a string, into the launch intent and the result. If the
		// tag was never set, this string reads "null".
		intent.putExtra(this.getPackageName() + ".galleryPosition", gallery.getTag()+"");
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onPause()
	{
		// Dismissed here so the dialog is not left attached when the activity pauses; checkSetup
		// shows a new one on resume.
		if (startedNotCompletedDialog!=null && startedNotCompletedDialog.isShowing())
		{
			startedNotCompletedDialog.dismiss();
			startedNotCompletedDialog = null;
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		checkSetup();
	}

	/**
	 * Each row is a recipe image. getItem and getItemId both return the position, so callers look
	 * the recipe up in recipeList.
	 */
	public class FtrdRcpAdp extends BaseAdapter
	{
		/**
		 * Never assigned in the shown code, so it stays 0, and setBackgroundResource(0) clears the
		 * cell's background.
		 */
		int GalItemBg;

		public FtrdRcpAdp(Context c)
		{
		}

		public int getCount() {
			return recipeList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View root = convertView;
			// A recycled cell is reused; a new one is inflated only when none is supplied.
			if (root==null)
			{
				LayoutInflater inflater = LayoutInflater.from(WWFeaturedRecipes.this);
				root = inflater.inflate(R.layout.featuredrecipegallerycell, parent, false);
			}

			ImageView imgView = (ImageView)root.findViewById(R.id.recipeimgview);

			// The default image is set first so a recycled cell does not show the previous
			// recipe's picture while the new one loads.
			imgView.setImageResource(R.drawable.ww_recipes_default_lrg);
			FeaturedRecipe recipe = recipeList.get(position);
			if (recipe != null){
				WWApplication.getImageManager().displayImage(recipe.getLargeImageUrl(), imgView);
			}
			// -1 is written into each image view's tag; only the gallery's own tag holds the
			// selected index.
			imgView.setTag(-1);
			imgView.setBackgroundResource(GalItemBg);
			
			return root;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches outside the gallery go to this gallery's fling gesture detector.
		return myGestureListener.onTouch(gallery, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the viewer reports a fling, it is reopened at the position it returned, again with
		// request code 2002, so flings can chain.
		if (requestCode==2002 && data!=null)
		{
			String tmpstr = data.getStringExtra(this.getPackageName() + ".galleryflung");
			if (tmpstr!=null && tmpstr.equals("true"))
			{
				tmpstr = data.getStringExtra(this.getPackageName() + ".galleryPosition");
				Intent intent = new Intent(WWFeaturedRecipes.this, WWViewRecipe.class);
				intent.putExtra(this.getPackageName() + ".galleryPosition", tmpstr);
				startActivityForResult(intent, 2002);
			}
		}
		else if (requestCode == 10005 && resultCode == 9999)
		{
			Intent intent = new Intent(this, WWDailyTracker.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        startActivity(intent);
	        finish();
		}
	}
	
	/**
	 * if the user is not a subscriber return null so the activity finishes back to the previous activity,
	 * else return parent intent as usual
	 * */
	@Override
	public Intent getSupportParentActivityIntent() {
		
		if(!WWApplication.getUserState().isSubscriber())
			return null;
		else
			return super.getSupportParentActivityIntent();
	}
}
