/*
 * Shows one featured recipe from the local database and acts on it through the options menu.
 * onCreate picks the recipe in one of two ways: by a gallery position index into all featured
 * recipes, or by a recipe id extra. It then fills the header text and image, an ingredient list,
 * and WebView-rendered instructions and note, and wires two radio buttons that swap which list is
 * shown. onResume fetches the rating and review count on a background task, then reveals the
 * rating controls and rebuilds the menu. Favorites go to shared preferences for non-subscribers
 * and to a web service for subscribers, while wrkRecipe is the state every handler reads.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;
import com.belvarex.mobile.db.model.FeaturedRecipeInstruction;
import com.belvarex.mobile.model.legacy.WWShoppingListObject;
import com.belvarex.mobile.model.legacy.WWShoppingListObject.CartItem;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.RecipeServiceCall;
import com.belvarex.mobile.net.call.ReviewServiceCall;
import com.belvarex.mobile.net.entry.MealItemEntry;
import com.belvarex.mobile.net.model.CommunityThreads;
import com.belvarex.mobile.net.model.Rating;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WWViewRecipe extends WWAdMarvelActivity {

  /**
   * Log tag used by emailRecipe when sending fails.
   */
  private static final String COMPONENT = WWViewRecipe.class.getName();

  /**
   * Built in onCreate for the visitor "added to favorites" dialog; only its negative button does
   * anything.
   */
  private DialogInterface.OnClickListener dlgClickListener;
  /**
   * Built in onCreate for both shopping-list dialogs; the negative button opens the shopping list.
   */
  private DialogInterface.OnClickListener shoppingListClickListener;
  /**
   * Recipe on display; stays null when the position lookup fails, the list is empty, or the id is
   * not stored locally, and onCreate then skips all view setup.
   */
  private FeaturedRecipe wrkRecipe;
  /**
   * All featured recipes; set to an empty list when the query throws, so the later isEmpty checks
   * never see null.
   */
  private List<FeaturedRecipe> recipeList;
  /**
   * Index into recipeList taken from the launching intent; menu handlers reuse it to recover
   * wrkRecipe.
   */
  private int galleryposition;
  private RelativeLayout instringredlayout;
  private RadioButton instrBtn;
  private RadioButton ingredBtn;
  /**
   * Set only by the onResume background task; read in its done() step.
   */
  private Rating rating;
  /**
   * Null until the onResume fetch succeeds, which is why the ratings menu branch checks it for
   * null.
   */
  private CommunityThreads threads;
  /**
   * Kept from onCreateOptionsMenu so the favorite tasks' done() can swap menu groups; null until
   * the menu is created.
   */
  private Menu menu;

  /**
   * Removes each anchor tag together with its link text, keeping the text around it.
   * Entity-escaped anchors are handled first, then literal ones. The offsets 10 and 4 are the
   * lengths of "&lt;/a&gt;" and "</a>", so the cut lands just past the closing tag.
   */
  private String stripAnchor(String inStr) {
    String outStr = inStr;

    // remove start anchor tag and text description
    while (outStr.contains("&lt;a")) {
      String outStr1 = outStr.substring(0, outStr.indexOf("&lt;a"));
      String outStr2 = outStr.substring(outStr.indexOf("&lt;a"));
      // Each pass removes only the first anchor, so the loop repeats until none remain.
      outStr2 = outStr2.substring(outStr2.indexOf("&lt;/a&gt;") + 10);
      outStr = outStr1 + outStr2;
    }

    // remove start anchor tag and text description
    while (outStr.contains("<a")) {
      // Example: "a <a href=x>go</a> b" splits into "a " and "<a href=x>go</a> b"; cutting 4 past
      // "</a>" leaves " b", giving "a  b".
      String outStr1 = outStr.substring(0, outStr.indexOf("<a"));
      String outStr2 = outStr.substring(outStr.indexOf("<a"));
      outStr2 = outStr2.substring(outStr2.indexOf("</a>") + 4);
      outStr = outStr1 + outStr2;
    }

    return outStr;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.viewrecipe);

    // Container holding the two radio buttons and both lists; the click handlers look the lists up
    // through it.
    instringredlayout = (RelativeLayout) findViewById(R.id.ftrdrcpinstr);
    try {
      // Loaded before the intent is read, because the position path indexes into it and the menu
      // handlers fall back to it.
      recipeList = WWApplication.getDatabase().getFeaturedRecipeDao().queryForAll();
    } catch (Exception ex) {
      LogIt.e(this, ex);
      recipeList = Collections.emptyList();
    }

    Intent intent = getIntent();

    // Two entry paths: a string gallery position under a package-prefixed key, or a long
    // "recipe_id" extra.
    if (!intent.hasExtra("recipe_id")) {
      String tmpPos = intent.getStringExtra(getPackageName() + ".galleryPosition");

      // A missing position falls back to the first recipe.
      if (tmpPos == null) {
        Log.e(getLocalClassName(), "oncreate, pos is null");
        tmpPos = "0";
      }

      try {
        // Example: "3" selects the fourth recipe. A non-number or an index past the end throws,
        // leaving wrkRecipe null.
        galleryposition = Integer.parseInt(tmpPos);

        if (!recipeList.isEmpty())
          wrkRecipe = recipeList.get(galleryposition);
      } catch (Exception ex) {
        LogIt.e(this, ex);

        // The menu handlers later call recipeList.get(galleryposition), so resetting here makes
        // them land on the first recipe.
        galleryposition = 0; // reset on an error
      }
    } else {
      // Defaults to -1 when absent; the recipe is shown only if the featured-recipe DAO reports
      // the id as local.
      long rcpId = intent.getLongExtra("recipe_id", -1);

      if (WWApplication.getDatabase().getFeaturedRecipeDao().isLocal(rcpId)) {
        wrkRecipe = WWApplication.getDatabase().getFeaturedRecipeDao().get(rcpId);
      }
    }

    // When no recipe was found, the buttons and dialog listeners below stay unset.
    if (wrkRecipe != null) {
      TextView pointsText = (TextView) findViewById(R.id.pointsText);
      // Example: 5 points gives "5 " followed by the localized points label.
      pointsText.setText(String.valueOf(wrkRecipe.getPoints()) + " " + getText(R.string.PointsPlusValues));

      TextView recipeTitle = (TextView) findViewById(R.id.recipetitle);
      recipeTitle.setTypeface(null, Typeface.NORMAL);
      recipeTitle.setText(wrkRecipe.getTitle());

      TextView recipeServings = (TextView) findViewById(R.id.recipesrvngs);
      recipeServings.setTypeface(null, Typeface.NORMAL);
      String servingAmtTxt = FractionUtil.getDisplayString(wrkRecipe.getServings());
      recipeServings.setText(getString(R.string.labelservingscolon) + " " + servingAmtTxt);

      TextView recipePrepTime = (TextView) findViewById(R.id.recipeprep);
      recipePrepTime.setTypeface(null, Typeface.NORMAL);
      recipePrepTime.setText(getString(R.string.prepTime) + ": " + wrkRecipe.getPrepTime() + " min");

      TextView recipeCookTime = (TextView) findViewById(R.id.recipecook);
      recipeCookTime.setTypeface(null, Typeface.NORMAL);
      recipeCookTime.setText(getString(R.string.cookTime) + ": " + wrkRecipe.getCookTime() + " min");

      TextView recipeDifficulty = (TextView) findViewById(R.id.recipedfclty);
      recipeDifficulty.setTypeface(null, Typeface.NORMAL);
      recipeDifficulty.setText(getString(R.string.levelOfDiff) + ": " + wrkRecipe.getDifficulty());

      TextView recipeDescription = (TextView) findViewById(R.id.recipeddescr);
      // Decoded twice because the stored description holds entity-escaped markup. For example,
      // "&lt;b&gt;Hi&lt;/b&gt;" becomes the literal "<b>Hi</b>" on the first pass and bold "Hi" on
      // the second.
      recipeDescription.setText(Html.fromHtml(Html.fromHtml(wrkRecipe.getDescription()).toString()));

      // The image is requested only for a non-empty URL, so the layout's default image stays
      // otherwise.
      if (!StringUtil.isEmpty(wrkRecipe.getLargeImageUrl())) {
        ImageView recipeImg = (ImageView) findViewById(R.id.recipeimg);
        WWApplication.getImageManager().displayImage(wrkRecipe.getLargeImageUrl(), recipeImg);
      }

      LinearLayout recipeingred = (LinearLayout) findViewById(R.id.recipeingred);
      RelativeLayout childView;
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflates one row per ingredient, appended to recipeingred in list order.
      for (FeaturedRecipeIngredient ing : wrkRecipe.getIngredients()) {
        childView = new RelativeLayout(this);
        inflater.inflate(R.layout.simplyingredient, childView, true);
        TextView tv = (TextView) childView.findViewById(R.id.ingredtext);
        // Double-decoded for the same reason as the description above.
        tv.setText(Html.fromHtml(Html.fromHtml(ing.getName()).toString()));

        // Simply icon
        ImageView simplyIcon = (ImageView) childView.findViewById(R.id.simplyiconimg);
        // INVISIBLE keeps the icon's layout space while hiding it for ingredients not flagged as
        // simply filling.
        if (ing.isSimplyFilling() == false) {
          simplyIcon.setVisibility(View.INVISIBLE);
        } else if ((LocaleUtil.isAustralia(this) || LocaleUtil.isCanada(this)) && ing.isSimplyFilling() == false) {
          simplyIcon.setVisibility(View.VISIBLE);
        }
        recipeingred.addView(childView);
      }

      LinearLayout recipeinstr = (LinearLayout) findViewById(R.id.recipeinstr);
      // Each instruction gets its own WebView, and its text passes through prettyInstruction
      // before loading.
      for (FeaturedRecipeInstruction inst : wrkRecipe.getInstructions()) {
        WebView wv = new WebView(this);
        wv.getSettings().setDefaultTextEncodingName("UTF-8");
        wv.getSettings().setDefaultFontSize(14);
        String prettyInstruction = "";
        prettyInstruction += inst.getText();
        prettyInstruction = prettyInstruction(prettyInstruction);
        // A null base URL with an explicit UTF-8 encoding makes the WebView render the string as
        // inline HTML.
        wv.loadDataWithBaseURL(null, prettyInstruction, "text/html", "UTF-8", null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        recipeinstr.addView(wv, lp);
      }
      // The instructions list starts collapsed to 40 pixels because the ingredients tab is
      // selected at the end of onCreate; instrBtn's handler restores WRAP_CONTENT.
      ViewGroup.LayoutParams layoutParams = recipeinstr.getLayoutParams();

      layoutParams.height = 40;
      recipeinstr.setLayoutParams(layoutParams);

      // The note is appended after the instructions, so it is visible only with the instructions
      // tab; unlike the instruction views, it has JavaScript enabled.
      WebView note = new WebView(this);
      note.getSettings().setDefaultTextEncodingName("UTF-8");
      note.getSettings().setJavaScriptEnabled(true);
      note.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      note.getSettings().setDefaultFontSize(14);

      // Anchors are stripped before the markup is wrapped in an html body and encoded.
      String prettyNote = Utils.encodeUnicode("<html><body>" + stripAnchor(wrkRecipe.getNote()) + "</body></html>");
      // With the anchor gone, a note such as "technique, <a>here</a>." becomes "technique, .",
      // which this string matches. Only its first occurrence is cut.
      String searchString = "*To watch a video of this technique, .";
      int idx = prettyNote.indexOf(searchString);
      if (idx != -1) {
        prettyNote = prettyNote.substring(0, idx) + prettyNote.substring(idx + searchString.length());
      }
      note.loadDataWithBaseURL(null, prettyNote, "text/html", "UTF-8", null);

      recipeinstr.addView(note);

      // Shows instructions at full height and collapses the ingredient list to 40 pixels. The
      // pressed states are set by hand so the buttons mirror the visible list.
      instrBtn = (RadioButton) instringredlayout.findViewById(R.id.instrbtn);
      instrBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          LinearLayout recipeinstr = (LinearLayout) instringredlayout.findViewById(R.id.recipeinstr);
          recipeinstr.setVisibility(View.VISIBLE);
          ViewGroup.LayoutParams lp = recipeinstr.getLayoutParams();
          lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          recipeinstr.setLayoutParams(lp);

          LinearLayout recipeingred = (LinearLayout) instringredlayout.findViewById(R.id.recipeingred);
          recipeingred.setVisibility(View.INVISIBLE);
          lp = recipeingred.getLayoutParams();
          lp.height = 40;
          recipeingred.setLayoutParams(lp);

          instrBtn.setPressed(true);
          ingredBtn.setPressed(false);
        }
      });

      // Mirror of the instructions handler, showing ingredients and collapsing instructions.
      ingredBtn = (RadioButton) instringredlayout.findViewById(R.id.ingredbtn);
      ingredBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          LinearLayout recipeingred = (LinearLayout) instringredlayout.findViewById(R.id.recipeingred);
          recipeingred.setVisibility(View.VISIBLE);
          ViewGroup.LayoutParams lp = recipeingred.getLayoutParams();
          lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          recipeingred.setLayoutParams(lp);

          LinearLayout recipeinstr = (LinearLayout) instringredlayout.findViewById(R.id.recipeinstr);
          recipeinstr.setVisibility(View.INVISIBLE);
          lp = recipeinstr.getLayoutParams();
          lp.height = 40;
          recipeinstr.setLayoutParams(lp);

          instrBtn.setPressed(false);
          ingredBtn.setPressed(true);
        }
      });

      // Visitors tapping the negative button go to the visitor favorites screen with request code
      // 10009, which onActivityResult watches.
      dlgClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            if (!WWApplication.getUserState().isSubscriber()) {
              // show Favorites screen for visitors
              startActivityForResult(new Intent(WWViewRecipe.this, WWShowFavoritesVisitor.class), 10009);
            }
            break;

          default:
            break;

          }
        }
      };

      // Uses the same request code 10009 as the favorites path, so the shopping list can finish
      // this screen too.
      shoppingListClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            startActivityForResult(new Intent(WWViewRecipe.this, WWShoppingList.class), 10009);
            break;

          default:
            break;

          }
        }
      };
      // Initial tab is ingredients, matching the collapsed instructions list above.
      instrBtn.setPressed(false);
      ingredBtn.setPressed(true);
    }
  }

  /**
   * Encodes the text with Utils.encodeUnicode, then removes every occurrence of the video lead-in
   * phrase, since replace acts on all matches. Unlike the note path, no anchors are stripped here.
   */
  public static String prettyInstruction(String str) {

    String ret = Utils.encodeUnicode(str);

    return ret.replace("*To watch a video of this technique,", "");

  }

  @Override
  protected void onResume() {
    super.onResume();
    // The rating controls and split action bar start hidden and are shown only after a successful
    // fetch; without connectivity they stay hidden.
    setHidden(R.id.rating, true);
    setHidden(R.id.ratingBarButton, true);
    setHidden(uk.co.chrisjenx.calligraphy.R.id.split_action_bar, true);
    if (EnvUtil.hasConnectivity(this)) {
      // Runs the rating and review calls off the main thread; any exception marks the task failed,
      // and done() then changes nothing.
      new BackgroundTask() {
        @Override
        public void work() {
          try {
            rating = new RecipeServiceCall(WWViewRecipe.this, wrkRecipe.getRecipeId()).getRating();
            threads = new ReviewServiceCall(WWViewRecipe.this).getReviews(wrkRecipe.getRecipeId(), 0, 0);
          } catch (Exception e) {
            fail(e);
          }
        }

        @Override
        public void done() {
          if (!failed()) {
            ((RatingBar) findViewById(R.id.ratingBar)).setRating(rating.getRatingAverage());
            // Chosen once per fetch. With at least one review it opens the review list; with a
            // total count of 0 it opens the rate-and-review screen.
            final Intent reviewIntent = threads.getTotalCount() > 0 ? RecipeReviews.getIntent(WWViewRecipe.this,
                wrkRecipe.getRecipeId()) : RateAndReviewRecipe.getIntent(WWViewRecipe.this, wrkRecipe.getRecipeId());

            // Both rating controls open the same intent, rechecking connectivity at click time.
            setClickListener(R.id.ratingBarButton, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (EnvUtil.hasConnectivity(WWViewRecipe.this)) {
                  startActivity(reviewIntent);
                } else
                  Globals.internetUnavailableDialog(WWViewRecipe.this).show();
              }
            });

            setClickListener(R.id.ratingButton, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (EnvUtil.hasConnectivity(WWViewRecipe.this)) {
                  startActivity(reviewIntent);
                } else
                  Globals.internetUnavailableDialog(WWViewRecipe.this).show();
              }
            });
            // Hidden only when there are no reviews and the user is not a subscriber. Example: a
            // visitor with 0 reviews sees it hidden; with 2 reviews, shown. The split action bar
            // follows the same test.
            setHidden(R.id.ratingBarButton, threads.getTotalCount() <= 0
                && !WWApplication.getUserState().isSubscriber());
            setHidden(uk.co.chrisjenx.calligraphy.R.id.split_action_bar, threads.getTotalCount() > 0
                || WWApplication.getUserState().isSubscriber() ? false : true);
            setHidden(R.id.rating, false);

            // Rebuilding the menu lets onPrepareOptionsMenu read the new ratingBarButton
            // visibility.
            supportInvalidateOptionsMenu();
          }
        }
      };
    }
    // set the favorite star
    if (wrkRecipe != null)
      showOrHideFavoriteIcon(wrkRecipe.getRecipeId());
  }

  @Override
  protected String getSiteId() {
    // Visitors and registered users get the visitor site id; anyone else gets the subscriber one.
    return (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) ? getString(R.string.RecipeDetailVisitor)
        : getString(R.string.RecipeDetailSubscriber);
  }

  // recipe menu item
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Non-subscribers get a separate menu resource whose favorite items are toggled in
    // onPrepareOptionsMenu instead.
    if (!WWApplication.getUserState().isSubscriber()) {
      getMenuInflater().inflate(R.menu.menufavoriterecipe_vis, menu);
    } else {
      getMenuInflater().inflate(R.menu.menufavoriterecipe, menu);

      boolean inDatabase = false;
      // Recovers the recipe from the gallery position when onCreate did not set it and the screen
      // came from the gallery path.
      if (wrkRecipe == null && !recipeList.isEmpty() && !getIntent().hasExtra("recipe_id"))
        wrkRecipe = recipeList.get(galleryposition);

      // Checks the recipe DAO, not the featured-recipe DAO used in onCreate.
      if (wrkRecipe != null)
        inDatabase = WWApplication.getDatabase().getRecipeDao().isLocal(wrkRecipe.getRecipeId());

      // A locally stored recipe keeps exactly one of the make/remove favorite groups, chosen by
      // isFavorite(). An unstored recipe hides all favorite and tracker groups.
      if (inDatabase) {
        if (wrkRecipe.isFavorite()) {
          menu.setGroupVisible(R.id.makeFavoriteGroup, false);
        } else {
          menu.setGroupVisible(R.id.removeFavoriteGroup, false);
        }
        menu.setGroupVisible(R.id.addTrackerGroup, true);
      } else {
        menu.setGroupVisible(R.id.favoriteGroup, false);
        menu.setGroupVisible(R.id.addTrackerGroup, false);
        menu.setGroupVisible(R.id.makeFavoriteGroup, false);
        menu.setGroupVisible(R.id.removeFavoriteGroup, false);
      }
    }
    // Saved so the favorite tasks can toggle groups after they finish.
    this.menu = menu;
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The ratings item mirrors ratingBarButton, which onResume shows or hides after its fetch.
    MenuItem ratingAndReviewMenuItem = menu.findItem(R.id.ratingsAndReviews);
    boolean isVisible = findViewById(R.id.ratingBarButton).getVisibility() == View.VISIBLE ? true : false;
    ratingAndReviewMenuItem.setEnabled(isVisible);
    ratingAndReviewMenuItem.setVisible(isVisible);
    // Visitor favorite items are recomputed from shared preferences on every prepare; subscriber
    // groups are set in onCreateOptionsMenu and by the favorite tasks.
    if (!WWApplication.getUserState().isSubscriber() && wrkRecipe != null) {
      if (isVisitorRegisteredFavorite(wrkRecipe.getRecipeId())) {
        menu.findItem(R.id.addToFavorites).setVisible(false);
        menu.findItem(R.id.removeFromFavorites).setVisible(true);
      } else {
        menu.findItem(R.id.addToFavorites).setVisible(true);
        menu.findItem(R.id.removeFromFavorites).setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Inserts the cached medium image into MediaStore to get a content URI string for the
   * attachment. It falls back to a plain email when there is no cached bitmap or the insert
   * returns null, and any exception is logged with no email sent.
   */
  public void emailRecipe(FeaturedRecipe wrkRec) {

    try {
      String msgText = WWFeaturedRecipes.getRecipeEmailText(this, wrkRec);
      Bitmap bm = WWApplication.getImageManager().getBitmap(wrkRec.getMediumImageUrl());
      String imgRes = null;
      if (bm != null)
        imgRes = MediaStore.Images.Media.insertImage(getContentResolver(), bm, "temp.png", null);

      if (imgRes != null) {
        sendEmailImage(this, "text/html", String.format(this.getString(R.string.emailRecipeSubject), wrkRec.getTitle()),
            msgText, false, imgRes);
      } else {
        sendEmail(this, "text/html", String.format(this.getString(R.string.emailRecipeSubject), wrkRec.getTitle()),
            msgText, false);
      }
    } catch (Exception ex) {
      Log.e(COMPONENT, "emailRecipe", ex);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Handled items set this false so the method returns true. The remove-favorite and ratings
    // branches leave it true and also pass the item to super.
    boolean needsProcessing = true;

    // Same recovery as in onCreateOptionsMenu; without a recipe, every item goes to super.
    if (wrkRecipe == null && !recipeList.isEmpty() && !getIntent().hasExtra("recipe_id"))
      wrkRecipe = recipeList.get(galleryposition);
    if (wrkRecipe == null)
      return super.onOptionsItemSelected(item);
    long recipeId = wrkRecipe.getRecipeId();

    if (item.getItemId() == R.id.addToFavorites) {
      if (!WWApplication.getUserState().isSubscriber()) {
        // Visitor path: stores the id locally, refreshes the star, then confirms with a dialog.
        WWShowFavoritesVisitor.addFavorite(wrkRecipe.getRecipeId());

        // set the visited favorite star
        showOrHideFavoriteIcon(wrkRecipe.getRecipeId());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.recipeAddedDialog))
            .setPositiveButton(getString(R.string.ok), dlgClickListener)
            .setNegativeButton(getString(R.string.recipeAddedDialogBtnShowFavs), dlgClickListener);

        builder.show();
      } else {
        // Subscriber path: sends an ADD entry, then reloads favorites. A failure in either step
        // marks the task failed, and done() shows the internet-unavailable dialog.
        new ProgressBackgroundTask(this) {

          @Override
          public void work() {
            MealItemEntry mie = new MealItemEntry(wrkRecipe.getRecipeId(), Globals.DirtyState.ADD.toString());
            ComponentName cn = getCallingActivity();
            // getCallingActivity is null unless this screen was started for a result, in which
            // case the tracker referrer is used.
            if (cn != null && cn.getShortClassName().contains("Browse"))

              mie.Referrer = "PMBrowseItemController";
            else
              mie.Referrer = "PMTrackerFoodDetailsController";

            if (!WWThreadPoolExecutor.getWS().SetFavoriteRecipe(mie) || !WWWebServices.loadFavorites())
              fail(getString(R.string.error));
          }

          public void done() {
            if (failed())
              Globals.internetUnavailableDialog(WWViewRecipe.this).show();
            else {
              // Groups are swapped directly so the menu reflects the change without being rebuilt.
              if (menu != null) {
                menu.setGroupVisible(R.id.makeFavoriteGroup, false);
                menu.setGroupVisible(R.id.removeFavoriteGroup, true);
              }
              // set the favorite star
              showOrHideFavoriteIcon(wrkRecipe.getRecipeId());
            }
          }
        };
      }
      needsProcessing = false;
    } else if (item.getItemId() == R.id.addToShoppingList) {
      // A recipe counts as a duplicate if any cart item carries its recipe id.
      boolean isShoppingListDuplicate = false;
      List<CartItem> cartItems = WWShoppingListObject.getInstance().getItems();
      Iterator<CartItem> cartItem = cartItems.iterator();
      while (cartItem.hasNext()) {
        CartItem tmpCart = cartItem.next();
        if (tmpCart.getRecipeId().longValue() == recipeId) {
          isShoppingListDuplicate = true;
          break;
        }
      }

      if (!isShoppingListDuplicate) {
        // Adds the title as a header item, then one item per ingredient under the same recipe id.
        // Example: 3 ingredients give 4 cart items. If the header returns null, the ingredients
        // are skipped but save still runs.
        CartItem shoppingListItem = WWShoppingListObject.getInstance().addCartItem(wrkRecipe.getTitle(), false,
            recipeId);
        if (shoppingListItem != null) {
          shoppingListItem.setHeader(wrkRecipe.getTitle());
          Iterator<FeaturedRecipeIngredient> iter = wrkRecipe.getIngredients().iterator();
          while (iter.hasNext()) {
            FeaturedRecipeIngredient ri = iter.next();
            WWShoppingListObject.getInstance().addCartItem(ri.getName(), false, recipeId);
          }
        }
        WWShoppingListObject.getInstance().save(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.shoppingListAddedMessage))
            .setPositiveButton(getString(R.string.ok), shoppingListClickListener)
            .setNegativeButton(getString(R.string.showlist), shoppingListClickListener);
        builder.show();
      } else {
        // A duplicate only shows an OK dialog; the cart is left unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.shoppingListDuplicateMessage).setPositiveButton(getString(R.string.ok),
            shoppingListClickListener);
        builder.show();
      }
      needsProcessing = false;
    } else if (item.getItemId() == R.id.emailRecipe) {
      emailRecipe(wrkRecipe);
      needsProcessing = false;
    } else if (item.getItemId() == R.id.addToTracker) {
      // Uses request code 10009, so a 9999 result from the tracker also finishes this screen.
      WWAddTrackerRecipe.startForResult(this, wrkRecipe.getRecipeId(), 10009,
          Omniture.PathTakenToTrack.FEATURED_RECIPES, Omniture.TabSelectionType.NA);
      needsProcessing = false;
    } else if (item.getItemId() == R.id.removeFromFavorites) {
      if (!WWApplication.getUserState().isSubscriber()) {
        // Visitor removal shows no dialog, only the star refresh.
        WWShowFavoritesVisitor.removeFavorite(wrkRecipe.getRecipeId());

        // set the visited favorite star
        showOrHideFavoriteIcon(wrkRecipe.getRecipeId());
      } else {
        // Mirror of the add task using a DELETE entry; on success, the make-favorite group
        // returns.
        new ProgressBackgroundTask(this) {

          @Override
          public void work() {
            MealItemEntry mie = new MealItemEntry(wrkRecipe.getRecipeId(), Globals.DirtyState.DELETE.toString());
            ComponentName cn = getCallingActivity();
            if (cn != null && cn.getShortClassName().contains("Browse"))
              mie.Referrer = "PMBrowseItemController";
            else
              mie.Referrer = "PMTrackerFoodDetailsController";

            if (!WWThreadPoolExecutor.getWS().SetFavoriteRecipe(mie) || !WWWebServices.loadFavorites())
              fail(getString(R.string.error));
          }

          public void done() {
            if (failed())
              Globals.internetUnavailableDialog(WWViewRecipe.this).show();
            else {
              if (menu != null) {
                menu.setGroupVisible(R.id.makeFavoriteGroup, true);
                menu.setGroupVisible(R.id.removeFavoriteGroup, false);
              }
              // set the favorite star
              showOrHideFavoriteIcon(wrkRecipe.getRecipeId());
            }
          }
        };
      }
    } else if (item.getItemId() == R.id.ratingsAndReviews) {
      if (EnvUtil.hasConnectivity(this)) {
        // When threads is null because the onResume fetch has not succeeded, this opens the
        // rate-and-review screen.
        startActivity(threads != null && threads.getTotalCount() > 0 ? RecipeReviews.getIntent(WWViewRecipe.this,
            wrkRecipe.getRecipeId()) : RateAndReviewRecipe.getIntent(WWViewRecipe.this, wrkRecipe.getRecipeId()));
      } else {
        Globals.internetUnavailableDialog(this).show();
      }
    }
    return needsProcessing ? super.onOptionsItemSelected(item) : true;
  }

  /**
   * Subscribers are checked against the favorite-recipe DAO, everyone else against shared
   * preferences. A non-favorite clears the bitmap rather than hiding the view.
   */
  private void showOrHideFavoriteIcon(long recipeId) {
    // set the visited favorite star
    ImageView favs = (ImageView) findViewById(R.id.favIcon);
    // Skipped entirely when the layout has no favorite icon.
    if (favs != null) {
      boolean isFavorite = false;
      if (WWApplication.getUserState().isSubscriber()) {
        isFavorite = WWApplication.getDatabase().getFavoriteRecipeDao().isFavorite(recipeId);
      } else {
        isFavorite = isVisitorRegisteredFavorite(recipeId);
      }
      if (isFavorite) {
        favs.setImageResource(R.drawable.ww_fav_star);
        favs.setVisibility(View.VISIBLE);
      } else {
        favs.setImageBitmap(null);
      }
    }
  }

  private boolean isVisitorRegisteredFavorite(long recipeId) {
    boolean isFavorite = false;
    // prerequisite step - need to check if the recipe id is a favorite
    SharedPreferences settings = getSharedPreferences("VisFavs", Context.MODE_PRIVATE);
    // Example: a count of 3 checks slots 0 to 2, a count of 0 checks slot 0 only, and a count of
    // 15 checks slots 0 to 9.
    int numFavs = settings.getInt("VisFavs_CUR", 0);

    // the first slot is always checked, at most 10 slots
    int curIdx = 0;
    do {
      long favId = settings.getLong("VisFavs" + curIdx, 0L);

      // Slots holding 0 or a negative id never match.
      if (favId > 0) {
        if (favId == recipeId) {
          isFavorite = true;
          break;
        }
      }
    } while (++curIdx < 10 && curIdx < numFavs);
    return isFavorite;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // When a child started with code 10009 returns 9999, the same code is passed up and this
    // screen finishes too.
    if (requestCode == 10009 && resultCode == 9999) {
      setResult(9999);
      finish();
    }

  }

  @Override
  public Intent getSupportParentActivityIntent() {
    // Non-subscribers get null instead of the parent intent declared for this activity.
    return WWApplication.getUserState().isSubscriber() ? super.getSupportParentActivityIntent() : null;
  }
}
