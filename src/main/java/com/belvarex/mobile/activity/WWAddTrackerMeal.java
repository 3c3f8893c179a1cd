/*
 * Shows one meal as a card with its ingredient list, and lets the user track it, add it to
 * favorites, or send its ingredients back to the meal builder. The static starters put one of
 * three id extras into an intent. onCreate picks the model origin from whichever extra is set,
 * loads the TrackedMeal and binds it to cardView. The card's modified item then feeds refreshList,
 * the long-click delete handler, the options menu and the tracking path. The add button either
 * hands the items to MealBuilder, or runs the once-per-day check and favorites prompt before
 * addToTracker. addToTracker tracks the card in a background task and returns to WWDailyTracker.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.MealItem;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.dialog.FavoritesPromptDialog;
import com.belvarex.mobile.dialog.FavoritesPromptOptionDialog;
import com.belvarex.mobile.model.CardItem;
import com.belvarex.mobile.model.FindDataChanged;
import com.belvarex.mobile.model.TrackedCache;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.widget.CardItemView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class WWAddTrackerMeal extends WWActivity {

    /**
     * Set in onCreate only when a meal loads; later code reads the meal through getItem,
     * getOriginalItem or getModifiedItem rather than keeping its own reference.
     */
    protected CardItemView cardView;
    /**
     * Read from the "PathTakenToTrack" extra in onCreate, defaulting to OTHER, and passed to
     * trackAllCards.
     */
    private Omniture.PathTakenToTrack pathTakenToTrack;
    private Omniture.TabSelectionType tabSelectedToTrack;

    /**
     * Starts this screen for an unsynced tracked meal.
     */
    public static void startWithUnsynced(Activity origin, long unsyncedId, int requestCode) {
        // Only the unsynced id is sent, so onCreate loads with origin UNSYNCD and addToTracker
        // later tries WWUntracked.remove on the same id.
        Intent intent = new Intent(origin, WWAddTrackerMeal.class);
        intent.putExtra("unsyncedId", unsyncedId);
        origin.startActivityForResult(intent, requestCode);
    }

    public static void startWithTracked(Activity origin, long trackedMealId, int requestCode) {
        // onCreate gives this extra precedence over the other id extras and loads with origin
        // TRACKED.
        Intent intent = new Intent(origin, WWAddTrackerMeal.class);
        intent.putExtra("trackedId", trackedMealId);
        origin.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity origin, long mealId, int timeOfDay, int requestCode, Omniture.PathTakenToTrack originPath, Omniture.TabSelectionType tabSelectedToTrack) {
        // Convenience overload for normal tracking, with the ingredient flag off.
        startForResult(origin, mealId, timeOfDay, false, requestCode, originPath, tabSelectedToTrack);
    }

    /**
     * Starts this screen with a mealId.
     */
    public static void startForResult(Activity origin, long mealId, int timeOfDay, boolean isAddIngredient, int requestCode, Omniture.PathTakenToTrack originPath, Omniture.TabSelectionType tabSelectedToTrack) {
        Intent intent = new Intent(origin, WWAddTrackerMeal.class);
        // A plain meal id is loaded with origin NORMAL unless a tracked or unsynced id is also
        // present.
        intent.putExtra("id", mealId);

        intent.putExtra("PathTakenToTrack", originPath);
        intent.putExtra("TabUsedToTrack", tabSelectedToTrack);

        // The flag is written only when true; onCreate reads it with default false, so an absent
        // extra means normal tracking.
        if (isAddIngredient) {
            intent.putExtra("ingredient", true);
        }
        // Only positive times of day are put in the intent.
        if (timeOfDay > 0) {
            intent.putExtra("timeOfDay", timeOfDay);
        }
        origin.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addtrackermeals);

        final Intent intent = getIntent();

        // Both enums travel as serializable extras; when an extra is missing, the value falls back
        // to OTHER or NA so trackAllCards is not handed null.
        pathTakenToTrack = (Omniture.PathTakenToTrack)intent.getSerializableExtra("PathTakenToTrack");
        if(pathTakenToTrack == null) {
            pathTakenToTrack = Omniture.PathTakenToTrack.OTHER;
        }

        tabSelectedToTrack = (Omniture.TabSelectionType)intent.getSerializableExtra("TabUsedToTrack");
        if(tabSelectedToTrack == null) {
            tabSelectedToTrack = Omniture.TabSelectionType.NA;
        }

        // Missing extras read as 0, which the checks below treat as not set.
        long trackedId = intent.getLongExtra("trackedId", 0L);
        long id = intent.getLongExtra("id", 0L);
        long unsyncedId = intent.getLongExtra("unsyncedId", 0L);
        ModelOrigin origin = ModelOrigin.NORMAL;

        // Precedence is trackedId, then unsyncedId, then id; for example trackedId=0,
        // unsyncedId=42 and id=7 load meal 42 as UNSYNCD. trackedId only has to be nonzero, while
        // unsyncedId must be positive.
        if(trackedId != 0L) {
            id = trackedId;
            origin = ModelOrigin.TRACKED;
        } else if(unsyncedId > 0L) {
            id = unsyncedId;
            origin = ModelOrigin.UNSYNCD;
        }

        TrackedMeal trackedMeal = TrackedMeal.load(id, origin);
        // On a failed load the activity finishes without setting cardView, which is why
        // onCreateOptionsMenu checks it for null.
        if(trackedMeal == null) {
            Log.e(WWAddTrackerMeal.class.getSimpleName(), "Could not created tracked meal for id " + id);
            finish();
        }
        else {
            cardView = (CardItemView)findViewById(R.id.trackerfoodlayout);
            cardView.setItem(trackedMeal.getCardItem());
            // Rebuilds the menu now that cardView exists, so the share item can be dropped for a
            // meal without an image.
            supportInvalidateOptionsMenu();
            final boolean addIngredient = intent.getBooleanExtra("ingredient", false);
            // In ingredient mode the time-of-day row is hidden and the button is relabeled for
            // adding to a photo meal.
            if (addIngredient) {
                setHidden(R.id.timeofdaylayout, true);
                setViewText(R.id.trackerbutton, getString(R.string.photo_meal_add_to_photomeal));
            }
            // Parse tracker date
            final ParsePosition pos = new ParsePosition(0);
            Date date;

            // The server's tracker day is parsed as yyyy-MM-dd when present; otherwise the
            // device's current date is used for the title.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (WWWebServices.getTodayTrackerDay() != null && WWWebServices.getTodayTrackerDay().ApplicableDate != null) {
                date = simpleDateFormat.parse(WWWebServices.getTodayTrackerDay().ApplicableDate, pos);
            }
            else { // otherwise use the current date
                date = new Date();
            }

            // Formatted here but applied with setTitle only at the end of this branch.
            final String s = LocaleUtil.getLongDateFormat(this).format(date);

            final Button addButton = (Button)findViewById(R.id.trackerbutton);
            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (addIngredient) {
                        addIngredient();
                    }
                    else {
                        // Reads the edited copy of the meal, so any ingredient removals made on
                        // this screen are included.
                        final TrackedMeal trackedMeal = (TrackedMeal)cardView.getModifiedItem();

                        // A new entry (id 0) for a meal already tracked today at the same time of
                        // day is refused with a message. An existing entry being edited has a
                        // nonzero id and skips this check.
                        if (trackedMeal.getId() == 0L && WWApplication.getDatabase().getTrackedMealDao().isTrackedToday(trackedMeal.getItemId(), trackedMeal.getTimeOfDay())) {
                            Globals.alertDialog(v.getContext(), "", getString(R.string.mealOnceMessage)).show();
                            return;
                        }

                        FavoritesPromptOptionDialog.PromptOption option = WWApplication.getPreferencesManager().getFavoritesPromptOption();
                        // The favorites prompt is considered only when the preference is not OFF
                        // and the card is not already a favorite.
                        if (!option.equals(FavoritesPromptOptionDialog.PromptOption.OFF) && !cardView.isItemFavorite()) {
                            final long itemId = trackedMeal.getItemId();
                            // The item is recorded in TrackedCache, and the prompt fires only when
                            // its frequency equals exactly 3. Any other count, such as 2 or 4,
                            // falls through to plain tracking.
                            TrackedCache.add(itemId);
                            if (TrackedCache.frequency(itemId) == 3) {
                                switch (option) {
                                    // Favorites the meal and then tracks it from the task's done
                                    // callback; the return keeps addToTracker below from running a
                                    // second time.
                                    case ALWAYS:
                                        addToFavorites(true);
                                        return;
                                    // Both dialog choices end in tracking, so returning here
                                    // leaves the single track call to the dialog.
                                    case ASK:
                                        new FavoritesPromptDialog(v.getContext(), itemId, trackedMeal.getMeal().getName(), new FavoritesPromptDialog.FavoritesPromptListener() {
                                            @Override
                                            public void favoriteItem(DialogInterface dialog, long id) {
                                                addToFavorites(true);
                                            }

                                            @Override
                                            public void trackItem(DialogInterface dialog, long id) {
                                                addToTracker();
                                            }
                                        }).show();
                                        return;
                                }
                            }
                        }
                        // Reached when no prompt applies, or when the option is neither ALWAYS nor
                        // ASK.
                        addToTracker();
                    }
                }
            });

            // Built after the button is wired so the list reflects the meal already bound to the
            // card.
            refreshList(true);
            setTitle(s);
        }

    }

    /**
     * Rebuilds the meallist container from scratch: an ingredients header, one row per meal item
     * of the modified meal, then an optional note section. It runs again after each deletion, so
     * removeAllViews is what keeps rows from being duplicated.
     */
    private void refreshList(boolean reloadData) {
        ((ViewGroup)findViewById(R.id.meallist)).removeAllViews();

        // show header
        RelativeLayout headerLayout = new RelativeLayout(this);
        getLayoutInflater().inflate(R.layout.meallistheader, headerLayout, true);
        TextView headerTitle = (TextView) headerLayout.findViewById(R.id.headertext);
        headerTitle.setText(getString(R.string.mealIngredients));
        ((ViewGroup)findViewById(R.id.meallist)).addView(headerLayout);

        TrackedMeal trackedMeal = (TrackedMeal)cardView.getModifiedItem();

        for (MealItem mealItem : trackedMeal.getMealItems()) {
            makeMealListItem(mealItem);
        }

        // The note section, with its header, appears only for a non-empty note, and the note text
        // is rendered as HTML.
        if (!StringUtil.isEmpty(trackedMeal.getMeal().getNote())) {
            // Add notes to the tracked meal/recipe.
            RelativeLayout noteHeaderLayout = new RelativeLayout(this);
            getLayoutInflater().inflate(R.layout.meallistheader, noteHeaderLayout, true);
            TextView noteHeaderTitle = (TextView) noteHeaderLayout.findViewById(R.id.headertext);
            noteHeaderTitle.setText(getString(R.string.note));
            ((ViewGroup)findViewById(R.id.meallist)).addView(noteHeaderLayout);

            // Note view
            RelativeLayout noteLayout = new RelativeLayout(this);
            getLayoutInflater().inflate(R.layout.notelistitem, noteLayout, true);
            TextView noteText = (TextView) noteLayout.findViewById(R.id.notetext);
            noteText.setText(Html.fromHtml(trackedMeal.getMeal().getNote()));
            ((ViewGroup)findViewById(R.id.meallist)).addView(noteLayout);
        }
    }

    private void makeMealListItem(MealItem mealItem) {
        // Inflated without a parent and appended to meallist at the end of this method.
        ViewGroup itemView = (ViewGroup) getLayoutInflater().inflate(R.layout.meallistitem, null, false);

        TextView descView = (TextView) itemView.findViewById(R.id.fooditemdesc);
        descView.setText(mealItem.getDisplayName());
        TextView servingView = (TextView) itemView.findViewById(R.id.fooditemserving);
        servingView.setText(mealItem.getDisplayServing(this));

        ImageView userImg = (ImageView) itemView.findViewById(R.id.userimg);
        userImg.setVisibility(View.INVISIBLE);
        ImageView favoritesImg = (ImageView) itemView.findViewById(R.id.favoritesimg);
        favoritesImg.setVisibility(mealItem.isFavorite() ? View.VISIBLE : View.INVISIBLE);
        TextView pointsView = (TextView) itemView.findViewById(R.id.fooditempoints);
        pointsView.setText(String.valueOf(mealItem.getPoints()));

        // For simply-filling items, points are hidden when the member uses that technique. The
        // locale's filling type hides one of the two markers: BACKGROUND hides fillingimg and ICON
        // hides sfuserimg. Other items show points and hide both markers.
        if (mealItem.isSimplyFilling()) {
            setHidden(itemView, R.id.fooditempoints, WWApplication.getMemberUser() != null && WWApplication.getMemberUser().isUsingSimplyFillingTechnique());
            setHidden(itemView, R.id.fillingimg, LocaleUtil.getFillingType(this) == LocaleUtil.FillingType.BACKGROUND);
            setHidden(itemView, R.id.sfuserimg, LocaleUtil.getFillingType(this) == LocaleUtil.FillingType.ICON);
        }
        else {
            setHidden(itemView, R.id.fooditempoints, false);
            setHidden(itemView, R.id.fillingimg, true);
            setHidden(itemView, R.id.sfuserimg, true);
        }
        // The tag carries this exact MealItem so the delete handler can remove it from the list by
        // object.
        itemView.setTag(mealItem);

        final View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final TrackedMeal trackedMeal = (TrackedMeal)cardView.getModifiedItem();
                // A meal must keep at least one ingredient: with 2 items one can be deleted, while
                // with 1 the user only sees an alert. The count is checked again when the user
                // confirms.
                if (trackedMeal.getMealItems().size() > 1) {
                    String name = getViewText(v, R.id.fooditemdesc);
                    UIUtil.deleteAlertDialogWithMessage(v.getContext(),
                            getString(R.string.areYouSureDeletePartial, name),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if(trackedMeal.getMealItems().size() > 1) {
                                        // Removes the tagged item from the edited meal's list,
                                        // then rebuilds every row.
                                        trackedMeal.getMealItems().remove(v.getTag());
                                        refreshList(false);
                                    } else {
                                        alert(R.string.must_have_at_least_one_ingredient);
                                    }
                                }
                            });
                } else {
                    alert(R.string.must_have_at_least_one_ingredient);
                }
                // Consumes the long click in every case, including when only the alert is shown.
                return true;
            }
        };
        
        itemView.setOnLongClickListener(listener);
        ((ViewGroup)findViewById(R.id.meallist)).addView(itemView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean isVisitor = WWApplication.getUserState().isVisitor();
        // Visitors get no menu; returning false keeps it from being shown.
        if(!isVisitor) { // Don't display option menu for visitor mode.
            getMenuInflater().inflate(R.menu.menuaddtracker, menu);
            if (cardView != null) {
                final TrackedMeal trackedMeal = (TrackedMeal)cardView.getModifiedItem();
                // Sharing needs a meal image, so the share item is dropped when there is none or
                // left out while cardView is still unset.
                if (!trackedMeal.getMeal().hasImage()) {
                    menu.removeItem(R.id.menu_sharemeal);
                }
            }
            // These items are always removed from this screen's menu, whatever the meal.
            menu.removeItem(R.id.menu_saveServingSize);
            menu.removeItem(R.id.emailRecipe);
            menu.removeGroup(R.id.recipeInDbGroup);
        }
        return !isVisitor;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_sharemeal) {
            // Open share activity.
            TrackedMeal trackedMeal = (TrackedMeal)cardView.getOriginalItem();
            ShareActivity.shareImage(this, trackedMeal.getItemId(), WWApplication.getImageManager().getBitmap(WWApplication.getImageManager().getUrl(trackedMeal.getItemId(), 800, 800)));
        }
        // Every selection, including share, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the card is not yet a favorite, it is favorited in a background task. After success the
     * card's favorite state is refreshed, tracking follows if track is set, and FindDataChanged is
     * published. A failure shows the exception dialog and skips tracking. An existing favorite
     * goes straight to tracking when requested.
     */
    protected void addToFavorites(final boolean track) {
        if (!cardView.isItemFavorite()) {
            new ProgressBackgroundTask(this) {
                @Override
                public void work() throws Exception {
                    cardView.getItem().addToFavorites(WWAddTrackerMeal.this);
                }

                @Override
                public void done() {
                    if (failed()) {
                        ActivityUtil.showDialogForException(WWAddTrackerMeal.this, getException());
                    }
                    else {
                        cardView.updateFavorite();
                        if (track) {
                            addToTracker();
                        }

                        WWApplication.getState().set(FindDataChanged.class, new FindDataChanged());
                    }
                }
            };
        }
        else {
            if (track) {
                addToTracker();
            }
        }
    }

    protected void addToTracker() {
        final long unsyncedId = getIntent().getLongExtra("unsyncedId", 0L);
        // For an unsynced entry that WWUntracked.remove does not report as removed, today's
        // tracked meal for the same item and time of day is looked up. Its id is copied onto the
        // original item so the card carries the existing record's id.
        if(unsyncedId > 0L && !WWUntracked.remove(unsyncedId)) {
            // might be inserting a duplicate, so look for a record
            final long itemId = ((TrackedMeal)cardView.getOriginalItem()).getItemId();
            final int timeOfDay = ((TrackedMeal)cardView.getOriginalItem()).getTimeOfDay();

            TrackedMeal trackedMeal = WWApplication.getDatabase().getTrackedMealDao().getForToday(itemId, timeOfDay);
            if(trackedMeal != null) {
                // Found existing tracked item for given meal and time of day. Reuse its id.
                ((TrackedMeal)cardView.getOriginalItem()).setId(trackedMeal.getId());
            }
        }

        // Tracks a one-card list in the background. On success it opens WWDailyTracker with
        // CLEAR_TOP and finishes; on failure it shows the error and stays on this screen.
        new ProgressBackgroundTask(this) {
            @Override
            public void work() throws Exception {
                final List<CardItem> cards = new LinkedList<CardItem>();
                cards.add(cardView.getItem());
                ActivityUtil.trackAllCards(WWAddTrackerMeal.this, WWAddTrackerMeal.class.getSimpleName(), cards, pathTakenToTrack, tabSelectedToTrack, false);
            }

            @Override
            public void done() {
                if (failed()) {
                    ActivityUtil.showDialogForException(WWAddTrackerMeal.this, getException());
                    return;
                }
                Intent intent = new Intent(WWAddTrackerMeal.this, WWDailyTracker.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                WWAddTrackerMeal.this.startActivity(intent);
                WWAddTrackerMeal.this.finish();
            }
        };
    }

    public void addIngredient() {
        // Copies every ingredient of the edited meal into MealBuilder before opening
        // MealBuilderAddItem.
        for (MealItem mealItem : ((TrackedMeal)cardView.getModifiedItem()).getMealItems()) {
            MealBuilder.addMealItem(mealItem);
        }

        Intent intent = new Intent(this, MealBuilderAddItem.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Sets result 9999 for the caller that started this screen for a result, then closes.
        setResult(9999);
        finish();
    }

    @Override
    public String getOmnitureKey() {
        // Fixed key naming this screen as food detail for analytics.
        return "FOOD_DETAIL";
    }
}
