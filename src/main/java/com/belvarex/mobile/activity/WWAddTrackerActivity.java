/*
 * Shows one activity entry as a card and tracks it for today, then returns to the daily tracker.
 * The static starters put one id under one of three extras. onCreate checks those extras in order,
 * loads the TrackedActivity with the matching ModelOrigin and binds it to cardView. The track
 * button either tracks at once or, on the third counted press for a non-favorite item while
 * prompting is on, favorites it first or asks through a dialog. Favoriting and tracking both run
 * in ProgressBackgroundTask, and a failure is shown as an exception dialog.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dratanex.util.ProgressBackgroundTask;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.TrackedActivity;
import com.belvarex.mobile.db.model.TrackedFood;
import com.belvarex.mobile.dialog.FavoritesPromptDialog;
import com.belvarex.mobile.dialog.FavoritesPromptOptionDialog;
import com.belvarex.mobile.model.CardItem;
import com.belvarex.mobile.model.FindDataChanged;
import com.belvarex.mobile.model.TrackedCache;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.WWUntracked;
import com.belvarex.mobile.widget.CardItemView;

import java.util.LinkedList;
import java.util.List;

public class WWAddTrackerActivity extends WWActivity {

    /**
     * Bound in onCreate only when the load succeeds; addToFavorites and addToTracker both read it
     * and so rely on that binding.
     */
    protected CardItemView cardView;
    /**
     * Passed through to trackAllCards; onCreate defaults it to OTHER when the extra is missing, so
     * it is not null after onCreate.
     */
    private Omniture.PathTakenToTrack pathTakenToTrack;
    /**
     * Defaults to NA in onCreate when the extra is missing.
     */
    private Omniture.TabSelectionType tabSelectedToTrack;

	public static void startWithTracked(Activity activity, long trackedActivityId) {
		final Intent intent = new Intent(activity, WWAddTrackerActivity.class);
		intent.putExtra("trackedId", trackedActivityId);
		activity.startActivity(intent);
	}

	/**
	 * Using the "unsyncedId" extra also makes addToTracker try to remove that unsynced entry
	 * before tracking.
	 */
	public static void startWithUnsynced(Activity activity, long trackedActivityId) {
		final Intent intent = new Intent(activity, WWAddTrackerActivity.class);
		intent.putExtra("unsyncedId", trackedActivityId);
		activity.startActivity(intent);
	}

	public static void startForResult(Activity activity, long activityId, int requestCode,
                                      Omniture.PathTakenToTrack pathTakenToTrack,
                                      Omniture.TabSelectionType tabSelectedToTrack) {
		startForResult(activity, activityId, false, requestCode, pathTakenToTrack, tabSelectedToTrack);
	}

	/**
	 * The id goes under "id", which onCreate reads only when neither trackedId nor unsyncedId is
	 * set, and then loads with ModelOrigin.NORMAL.
	 */
	public static void startForResult(Activity activity, long activityId, boolean ingredient, int requestCode,
                                      Omniture.PathTakenToTrack pathTakenToTrack,
                                      Omniture.TabSelectionType tabSelectedToTrack) {
		final Intent intent = new Intent(activity, WWAddTrackerActivity.class);
		intent.putExtra("id", activityId);
        intent.putExtra("PathTakenToTrack", pathTakenToTrack);
        intent.putExtra("TabUsedToTrack", tabSelectedToTrack);

		if (ingredient) {
			intent.putExtra("ingredient", true);
		}
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtrackeractivities);

        final Intent intent = getIntent();
        pathTakenToTrack = (Omniture.PathTakenToTrack) intent.getSerializableExtra("PathTakenToTrack");

        if (pathTakenToTrack == null) {
            pathTakenToTrack = Omniture.PathTakenToTrack.OTHER;
        }

        tabSelectedToTrack = (Omniture.TabSelectionType) intent.getSerializableExtra("TabUsedToTrack");

        if (tabSelectedToTrack == null) {
            tabSelectedToTrack = Omniture.TabSelectionType.NA;
        }

		// Zero means the extra is absent, so precedence is a nonzero trackedId, then a positive
		// unsyncedId, then "id". Example: trackedId missing and unsyncedId 42 loads id 42 as
		// UNSYNCD.
		long activityId = intent.getLongExtra("trackedId", 0);

		ModelOrigin modelOrigin = ModelOrigin.TRACKED;

		if (activityId == 0) {
			final long unsyncedId = intent.getLongExtra("unsyncedId", 0);
			if (unsyncedId > 0) {
				activityId = unsyncedId;
				modelOrigin = ModelOrigin.UNSYNCD;
			} else {
				activityId = intent.getLongExtra("id", 0);
				modelOrigin = ModelOrigin.NORMAL;
			}
		}

		final TrackedActivity activity = TrackedActivity.load(activityId, modelOrigin);
		
		// A failed load finishes at once without wiring the button, so cardView stays unset.
		if ( activity == null ) {
			Log.e(WWAddTrackerActivity.class.getSimpleName(), "Could not created tracked activity for id "+activityId);
			finish();
		} else {
			cardView = (CardItemView) findViewById(R.id.trackerfoodlayout);
			cardView.setItem(activity.getCardItem());
			
			final Button button = (Button) findViewById(R.id.trackerbutton);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final FavoritesPromptOptionDialog.PromptOption promptSetting = WWApplication.getPreferencesManager().getFavoritesPromptOption();
					// With prompting OFF, or an item that is already a favorite, tracking happens
					// directly and TrackedCache is not counted.
					if(promptSetting.equals(FavoritesPromptOptionDialog.PromptOption.OFF) || cardView.isItemFavorite()) {
						addToTracker();
					} else {
                        final TrackedActivity activity = (TrackedActivity) cardView.getOriginalItem();
						final long activityId = activity.getItemId();

						// The count is incremented before the check, so only the press that brings
						// it to exactly 3 prompts. A fourth press (frequency 4) tracks without
						// asking.
						TrackedCache.add(activityId);
						// The third time this item is tracked, offer to add it to favorites
						if(TrackedCache.frequency(activityId) == 3) {
							// ALWAYS favorites and then tracks; ASK lets the dialog pick between
							// favorite-and-track or just track; any other option just tracks.
							switch(promptSetting) {
								case ALWAYS: {
									addToFavorites(true);
									break;
								} case ASK: {
									new FavoritesPromptDialog(v.getContext(), activityId, activity.getActivity().getName(), new FavoritesPromptDialog.FavoritesPromptListener() {
										@Override
										public void favoriteItem(DialogInterface dialog, long foodId) {
											addToFavorites(true);	
										}
										@Override
										public void trackItem(DialogInterface dialog, long foodId) {
											addToTracker();
										}
									}).show();
									break;
								} default: {
									addToTracker();
									break;
								}
							}
						} else {
							addToTracker();
						}
					}
				}
			});
			
			setTitle(WWWebServices.getTodayTrackerDay().getFormattedDate(this));
		}
	}

    @Override
    public String getOmnitureKey() {
        return "FOOD_DETAIL";
    }

    /**
     * When the item is already a favorite, nothing is added and it only tracks if promptTrack is
     * set.
     */
    protected void addToFavorites(final boolean promptTrack) {
		if(!cardView.isItemFavorite()) {
			new ProgressBackgroundTask(this) {
				public void work() throws Exception {
					cardView.getItem().addToFavorites(WWAddTrackerActivity.this);
				}
				public void done() {
					if (failed()) {
						ActivityUtil.showDialogForException(WWAddTrackerActivity.this, getException());
					} else {
						// Refreshes the card's favorite state before tracking. It then stores a
						// new FindDataChanged in the application state.
						cardView.updateFavorite();
						if(promptTrack) {
							addToTracker();
						}
						WWApplication.getState().set(FindDataChanged.class, new FindDataChanged());
					}
				}
			};
		} else if(promptTrack) {
			addToTracker();
		}
	}
	
	protected void addToTracker() {
		final Intent i = getIntent();
		
		// Read again from the launching Intent, because only the unsynced path needs the removal
		// step below.
		final long unsyncedId = i.getLongExtra("unsyncedId", 0);

		// If the unsynced entry could not be removed, reuse the id of today's
		// existing tracked item instead of adding a new one.
		if(unsyncedId > 0 && !WWUntracked.remove(unsyncedId)) {
			final long itemId = ((TrackedActivity) cardView.getOriginalItem()).getItemId();
			final TrackedActivity activity = WWApplication.getDatabase().getTrackedActivityDao().getForToday(itemId, 0);
			// If no entry for today is found, the original item keeps its own id.
			if(activity != null) {
				((TrackedActivity) cardView.getOriginalItem()).setId(activity.getId());
			}
		}
		
		new ProgressBackgroundTask(this) {
			public void work() throws Exception {
                // trackAllCards takes a list, so the single card is wrapped in one.
                List<CardItem> cards = new LinkedList<CardItem>();
                cards.add(cardView.getItem());
                ActivityUtil.trackAllCards(WWAddTrackerActivity.this, WWAddTrackerActivity.class.getSimpleName(), cards, pathTakenToTrack, tabSelectedToTrack, false);
            }
			public void done() {
				// On failure the screen stays open after the error dialog, so the user can press
				// track again.
				if (failed()) {
					ActivityUtil.showDialogForException(WWAddTrackerActivity.this, getException());
					return;
				}
				final Intent i = new Intent(WWAddTrackerActivity.this, WWDailyTracker.class);
	        	// CLEAR_TOP reuses an existing WWDailyTracker in the task and drops the activities
	        	// above it. This screen is then finished too.
	        	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				WWAddTrackerActivity.this.startActivity(i);
				WWAddTrackerActivity.this.finish();
			}
		};
	}
}
