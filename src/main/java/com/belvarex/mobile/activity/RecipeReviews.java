/*
 * Shows a paged list of community reviews for one recipe and lets subscribers rate it or mark
 * reviews helpful. The recipe id arrives as an intent extra. onCreate looks the recipe up in the
 * local database and falls back to a featured-recipe entry, then builds a ReviewPagedAdapter keyed
 * by that recipe's id. onResume reloads the adapter. Each row binds a CommunityThread and has a
 * helpful button that posts a vote in a BackgroundTask and updates the row when the task is done.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import com.dratanex.ui.StartActivityClickListener;
import com.dratanex.util.BackgroundTask;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.adapter.PagedAdapter;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.net.call.ReviewServiceCall;
import com.belvarex.mobile.net.model.CommunityThread;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import uk.co.deanwild.flowtextview.FlowTextView;

public class RecipeReviews extends WWListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipereviews);
		// The extra key is the Recipe class name, matching getIntent below; a missing extra yields
		// id 0.
		long recipeId = getIntent().getLongExtra(Recipe.class.getName(), 0L);
		Recipe recipe = null;
		try {
			recipe = WWApplication.getDatabase().getRecipeDao().queryForId(recipeId);
			// queryForId gives null when the id is not in the recipe table, so the featured-recipe
			// table is tried. Only id, name, large image URL and an empty username are copied into
			// a new Recipe, which the rest of onCreate then uses like a stored one.
			if (recipe == null) {
				Log.w(RateAndReviewRecipe.class.getName(), "Recipe id #" + recipeId + " missing from database. Attempt to use Feature Recipe.");
				FeaturedRecipe featuredRecipe = WWApplication.getDatabase().getFeaturedRecipeDao().get(recipeId);
				Recipe featuredToRecipe = new Recipe();
				featuredToRecipe.setId(featuredRecipe.getRecipeId());
				featuredToRecipe.setName(featuredRecipe.getTitle());
				featuredToRecipe.setLargeImageUrl(featuredRecipe.getLargeImageUrl());
				featuredToRecipe.setUsername("");
				recipe = featuredToRecipe;
			}
		} catch (SQLException e) {
			Log.e(RateAndReviewRecipe.class.getName()," Database Failure - "+e);
			e.printStackTrace();
		}
		// Reviews and the rating button both use recipe.getId(), which for the fallback is the
		// featured entry's recipe id.
		setListAdapter(new ReviewPagedAdapter(this, recipe.getId()));
		setClickListener(R.id.ratingButton, new StartActivityClickListener(this, RateAndReviewRecipe.getIntent(this, recipe.getId())));
			// The split action bar shows only for a subscriber viewing a recipe that is not a
			// member recipe.
			setHidden(uk.co.chrisjenx.calligraphy.R.id.split_action_bar, !WWApplication.getUserState().isSubscriber() || recipe.isMemberRecipe());
	}
	
	@Override
	protected void onResume() {
		// Reloading on every resume refreshes the list after returning from the rating screen.
		super.onResume();
		((ReviewPagedAdapter) getListAdapter()).reload();
	}
	
	@Override
	public Intent getSupportParentActivityIntent() {
		// For non-subscribers no parent intent is returned, so Up navigation has no parent to go
		// to.
		if (!WWApplication.getUserState().isSubscriber()) {
			return null;
		}
		return super.getSupportParentActivityIntent();
	}
	
	/**
	 * Builds the intent that onCreate reads: the recipe id as a long under the Recipe class name.
	 */
	public static Intent getIntent(Context context, long recipeId) {
		Intent intent = new Intent(context, RecipeReviews.class);
		intent.putExtra(Recipe.class.getName(), recipeId);
		return intent;
	}
	
	public class ReviewPagedAdapter extends PagedAdapter<CommunityThread> {
		private final long id;
		
		public ReviewPagedAdapter(Context context, long id) {
			super(context, R.layout.review, 5);
			this.id = id;
		}

		@Override
		protected List<CommunityThread> loadPage(int page, int resultsPerPage) throws IOException {
			List<CommunityThread> results;
			try {
				// Any exception, not only IOException, turns the page into an empty list, so a
				// failed request looks the same as having no more reviews.
				results = new ReviewServiceCall(getContext()).getReviews(id, page, resultsPerPage).getThreads();
			} catch (Exception e) {
				results = Collections.emptyList();
			}
			return results;
		}
		
		@Override
		protected void bind(final View container, final CommunityThread model) {
			((RatingBar)container.findViewById(R.id.ratingBar)).setRating(model.getRating());
			setViewText(container, R.id.author, getString(R.string.by_author, model.getAuthorName()));
			setViewText(container, R.id.date, LocaleUtil.getDateFormat(getContext()).format(model.getCreationDate()));
			
			FlowTextView reviewText = (FlowTextView) container.findViewById(R.id.review);
			// The review body is parsed as HTML, so tags in it render as formatting.
			reviewText.setText(Html.fromHtml(model.getReview()));
			
			// Helpful controls are hidden for non-subscribers and on the current user's own
			// review.
			setHidden(container, R.id.helpful, !WWApplication.getUserState().isSubscriber() || WWApplication.getUserState().getUserID() == model.getAuthorId());
			
			// An already voted review shows the you_found_helpful text and hides the controls.
			// Otherwise the text carries the vote count; for example, 3 votes fills
			// count_found_helpful with 3.
			if (model.isVoted()) {
				setViewText(container, R.id.helpful_count, StringUtil.italicize(getString(R.string.you_found_helpful)));
				setHidden(container, R.id.helpful, true);
			} else {
				setViewText(container, R.id.helpful_count, StringUtil.italicize(getString(R.string.count_found_helpful, model.getHelpfulVotes())));
			}
			setClickListener(container, R.id.helpful_button, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// work posts the vote for this review's id, and an IOException is recorded
					// through fail so that done can branch on failed().
					new BackgroundTask() {
						@Override
						public void work() {
							try {
								new ReviewServiceCall(ReviewPagedAdapter.this.getContext()).voteHelpful(model.getId());
							} catch (IOException e) {
								fail(e);
							}
						}
						
						@Override
						public void done() {
							// On failure the exception is shown in a dialog and the row is left
							// unchanged. On success the row switches to the same voted state that
							// bind uses.
							if (failed()) {
								ActivityUtil.showDialogForException(ReviewPagedAdapter.this.getContext(), getException());
							} else {
								setViewText(container, R.id.helpful_count, StringUtil.italicize(getString(R.string.you_found_helpful)));
								setHidden(container, R.id.helpful, true);
							}
						}
					};
				}
			});
		}
	}
}
