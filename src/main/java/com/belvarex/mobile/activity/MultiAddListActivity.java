/*
 * Shows a read-only list of several chosen foods, recipes, meals and activities and tracks them
 * together in one step. start() puts the item set and two tracking enums into an Intent, and
 * onCreate reads them back with defaults. onCreate then loads each item as a CardItem, sorts the
 * list and shows it through MultiAddAdapter. The track button first refuses the batch if any meal
 * was already tracked today, then runs the favorites prompt logic for each item. It calls trackAll
 * only after every favorites dialog it opened has been answered. trackAll records how many items
 * there are, tracks all cards behind a progress task and, on success, returns to the daily
 * tracker.
 */
package com.belvarex.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.ProgressBackgroundTask;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.Omniture.PathTakenToTrack;
import com.belvarex.mobile.Omniture.TabSelectionType;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.TrackedActivity;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.db.model.TrackedRecipe;
import com.belvarex.mobile.dialog.FavoritesPromptDialog;
import com.belvarex.mobile.dialog.FavoritesPromptOptionDialog.PromptOption;
import com.belvarex.mobile.model.CardItem;
import com.belvarex.mobile.model.CardItemMeal;
import com.belvarex.mobile.model.FindDataChanged;
import com.belvarex.mobile.model.MultiAddBarItem;
import com.belvarex.mobile.model.TrackedCache;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.widget.CardItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MultiAddListActivity extends WWListActivity {

    /**
     * Cards built in onCreate and then sorted. The adapter, the track button handler and trackAll
     * all use this same list object, so the display order is also the tracking order.
     */
    private List<CardItem> itemList = new ArrayList();
    /**
     * Analytics context for trackAllCards; onCreate replaces missing extras with OTHER and NA so
     * these are never null when tracking runs.
     */
    private PathTakenToTrack pathTakenToTrack;
    private TabSelectionType tabSelectedToTrack;

    /**
     * Start the activity with a specified set of items to display
     *
     * @param context    calling context
     * @param items      set of items
     * @param pathTaken  track what path was taken to get here
     * @param tabTracked track what tab was used to get here
     */
    public static void start(Context context, Set<MultiAddBarItem> items, PathTakenToTrack pathTaken, TabSelectionType tabTracked) {
        Intent intent = new Intent(context, MultiAddListActivity.class);
        // The Set is copied into an ArrayList so it goes in as a Serializable extra; onCreate
        // reads it back as a List under the same key.
        intent.putExtra("items_key", new ArrayList(items));

        intent.putExtra("PathTakenToTrack", pathTaken);
        intent.putExtra("TabUsedToTrack", tabTracked);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_add_list);
        Intent intent = getIntent();
        pathTakenToTrack = (PathTakenToTrack) intent.getSerializableExtra("PathTakenToTrack");
        if (pathTakenToTrack == null) {
            pathTakenToTrack = PathTakenToTrack.OTHER;
        }
        tabSelectedToTrack = (TabSelectionType) intent.getSerializableExtra("TabUsedToTrack");
        if (tabSelectedToTrack == null) {
            tabSelectedToTrack = TabSelectionType.NA;
        }
        List<MultiAddBarItem> items = (List<MultiAddBarItem>) getIntent().getSerializableExtra("items_key");
        // With an absent or empty list the activity finishes at once, and no adapter, button
        // listener or title is set up.
        if (items == null || items.size() == 0) {
            Log.d(MultiAddListActivity.class.getSimpleName(), "No multi add items to show, returning to caller");
            finish();
        } else {
            //Food, recipe and meal items use the first item's origin
            ModelOrigin origin = items.get(0).origin;
            // Every item of the four handled types loads its tracked model and converts it to a
            // card. Activities keep their own origin. A model type outside these cases matches no
            // branch and adds nothing.
            for (MultiAddBarItem item : items) {
                switch (item.modelType) {
                    case FOOD:
                        itemList.add(TrackedFood.load(item.id, item.secondaryId, origin).getCardItem());
                        break;
                    case RECIPE:
                        itemList.add(TrackedRecipe.load(item.id, origin).getCardItem());
                        break;
                    case MEAL:
                        itemList.add(TrackedMeal.load(item.id, origin).getCardItem());
                        break;
                    case ACTIVITY:
                        itemList.add(TrackedActivity.load(item.id, item.origin).getCardItem());
                        break;
                }
            }
            // Uses CardItem's natural ordering.
            Collections.sort(itemList);
            setListAdapter(new MultiAddAdapter<CardItem>(itemList));

            findViewById(R.id.track_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // This pass covers every item before any favorites work starts. A single meal
                    // already tracked today for the same time of day stops the whole batch with an
                    // alert, before TrackedCache is touched or anything is tracked.
                    for (CardItem cardItem : itemList) {
                        if (cardItem instanceof CardItemMeal) {
                            //Prevent user from tracking same meal more than once for the day
                            if (WWApplication.getDatabase().getTrackedMealDao().isTrackedToday(((CardItemMeal) cardItem).getOriginalItem().getItemId(), cardItem.getTimeOfDay())) {
                                Globals.alertDialog(MultiAddListActivity.this, "", getString(R.string.mealOnceMessage)).show();
                                return;
                            }
                        }
                    }

                    // OFF turns off the favorites prompt below; ALWAYS and ASK choose what happens
                    // when an item reaches its third add.
                    PromptOption option = WWApplication.getPreferencesManager().getFavoritesPromptOption();

                    // Holds each open ASK dialog. Answering one removes it, and the removal that
                    // empties the list starts trackAll, so tracking waits for every prompt.
                    final List<DialogInterface> dialogs = new ArrayList();

                    for (final CardItem cardItem : itemList) {
                        // Only non-favorite items are counted. The test is exact equality: with
                        // adds counted 1, 2, 3, 4 for the same id, only the third triggers the
                        // option below, and later adds do not trigger it again.
                        if (!option.equals(PromptOption.OFF) && !cardItem.getOriginalItem().isFavorite()) {
                            long itemId = cardItem.getOriginalItem().getItemId();
                            // Favorite prompt functionality
                            TrackedCache.add(itemId);
                            // If an item has been added for the 3rd time
                            if (TrackedCache.frequency(itemId) == 3) {
                                switch (option) {
                                    // The ALWAYS task is not added to dialogs, so tracking does
                                    // not wait for the favorite to be saved.
                                    case ALWAYS:
                                        // Add to favorites without asking
                                        new BackgroundTask() {
                                            @Override
                                            public void work() throws Exception {
                                                cardItem.addToFavorites(v.getContext());
                                            }

                                            @Override
                                            public void done() {
                                                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                                                // After the favorite is saved, the list is redrawn
                                                // and a new FindDataChanged is stored in the shared
                                                // application state.
                                                WWApplication.getState().set(FindDataChanged.class, new FindDataChanged());
                                            }
                                        };
                                        break;
                                    // ASK shows a prompt per item. Both answers end in trackItem,
                                    // which marks that dialog as answered.
                                    case ASK:
                                        // Ask before adding to favorites
                                        final Dialog dialog = new FavoritesPromptDialog(v.getContext(),
                                                itemId, cardItem.getOriginalItem().getName(),
                                                new FavoritesPromptDialog.FavoritesPromptListener() {
                                                    @Override
                                                    public void favoriteItem(final DialogInterface dialog,
                                                                             final long itemId) {
                                                        new BackgroundTask() {
                                                            @Override
                                                            public void work() throws Exception {
                                                                // Choosing to favorite saves first, and done() then
                                                                // calls trackItem. The dialog therefore counts as
                                                                // answered only after the save task completes.
                                                                cardItem.addToFavorites(v
                                                                        .getContext());
                                                            }

                                                            @Override
                                                            public void done() {
                                                                ((BaseAdapter) getListAdapter())
                                                                        .notifyDataSetChanged();
                                                                WWApplication
                                                                        .getState()
                                                                        .set(FindDataChanged.class,
                                                                                new FindDataChanged());
                                                                trackItem(dialog, itemId);
                                                            }
                                                        };
                                                    }

                                                    @Override
                                                    public void trackItem(DialogInterface dialog,
                                                                          long itemId) {
                                                        // The removal matches the DialogInterface passed
                                                        // back by the prompt against the ones added below.
                                                        dialogs.remove(dialog);

                                                        if (dialogs.isEmpty()) {
                                                            trackAll();
                                                        }
                                                    }
                                                });
                                        // The dialog is added before show(), so an answer can
                                        // always find it in the list.
                                        dialogs.add(dialog);
                                        dialog.show();
                                        break;
                                }
                            }
                        }
                    }
                    // If no prompt was opened (option OFF, all items already favorites, no count
                    // reaching 3, or only ALWAYS cases), tracking starts immediately.
                    if (dialogs.isEmpty()) {
                        trackAll();
                    }
                }
            });
            // The title is today's tracker date.
            setTitle(WWWebServices.getTodayTrackerDay().getFormattedDate(this));

        }
    }

    /**
     * Sends the item count to analytics. It then tracks a copy of itemList in the background with
     * the stored path and tab values. A failure shows the exception in a dialog and leaves this
     * screen open.
     */
    private void trackAll() {
        //track 'count' of multiple items added at one time
        WWApplication.getOmniture().trackMultiAddCount(itemList.size());

        new ProgressBackgroundTask(MultiAddListActivity.this) {
            @Override
            public void work() throws Exception {
                ActivityUtil.trackAllCards(MultiAddListActivity.this, MultiAddListActivity.class.getSimpleName(), new ArrayList<CardItem>(itemList), pathTakenToTrack, tabSelectedToTrack, true);
            }

            @Override
            public void done() {
                if (failed()) {
                    ActivityUtil.showDialogForException(MultiAddListActivity.this, getException());
                    return;
                }
                Intent i = new Intent(MultiAddListActivity.this, WWDailyTracker.class);
                // CLEAR_TOP reuses an existing daily tracker in the task and removes the
                // activities above it, including this one; finish() closes this screen in any
                // case.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        };
    }

    /**
     * A display-only adapter over the shared card list. Every row reports itself disabled, and
     * item ids are simply the row positions.
     */
    private class MultiAddAdapter<T extends CardItem> extends BaseAdapter {
        private final List<T> items;

        public MultiAddAdapter(List<T> items) {
            this.items = items;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T getItem(int location) {
            return items.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates the row layout only when no recycled view is given, then binds the card for
            // this position to the row's CardItemView.
            if (convertView == null) {
                convertView = LayoutInflater.from(MultiAddListActivity.this).inflate(R.layout.multi_add_list_item, parent, false);
            }
            ((CardItemView) convertView.findViewById(R.id.cardItemView)).setItem(getItem(position));
            return convertView;
        }
    }
}
