/*
 * Lets the user give a star rating and an optional text review for one recipe, then submit them.
 * The recipe id comes from an extra keyed by the Recipe class name, as getIntent builds it. The id
 * is looked up in the recipe table; if it is not there, a Recipe is built from the featured recipe
 * entry. The save button is enabled only while the rating is nonzero, and a counter shows the
 * review length against max_review_length. Saving posts through ReviewServiceCall behind a
 * progress task and closes the screen on success.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dratanex.ui.CloseActivityClickListener;
import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.net.call.ReviewServiceCall;
import com.belvarex.mobile.nlnl.R;

import java.sql.SQLException;

/**
 * Allows user to `Rate & Review` a Recipe.
 * Intent should call {@link RateAndReviewRecipe#getIntent(Context, long)}
 */
public class RateAndReviewRecipe extends WWActivity {

    private EditText reviewText;
    private RatingBar ratingBar;
    private Recipe recipe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rateandreviewrecipe);

        // Defaults to 0 when the extra is missing.
        long recipeId = getIntent().getLongExtra(Recipe.class.getName(), 0);
        try {
            recipe = WWApplication.getDatabase().getRecipeDao().queryForId(recipeId);
            if (recipe == null) {
                Log.w(RateAndReviewRecipe.class.getName(), "Recipe id #" + recipeId + " missing from database. Attempt to use Feature Recipe.");
                // The fallback copies only the id, title and large image URL; every other field
                // keeps the default of a new Recipe.
                FeaturedRecipe featuredRecipe = WWApplication.getDatabase().getFeaturedRecipeDao().get(recipeId);
                recipe = new Recipe();
                recipe.setId(featuredRecipe.getRecipeId());
                recipe.setName(featuredRecipe.getTitle());
                recipe.setLargeImageUrl(featuredRecipe.getLargeImageUrl());
            }
        } catch (SQLException e) {
            // Database errors are only logged.
            Log.e(RateAndReviewRecipe.class.getName(), " Database Failure - " + e);
            e.printStackTrace();
        }

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        reviewText = (EditText) findViewById(R.id.review);

        // Both listeners check the save button again; text changes also refresh the character
        // counter.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                updateSaveEnabled();
            }
        });

        reviewText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateReviewCount();
                updateSaveEnabled();
            }

        });

        // The title is the recipe name, from the table or from the featured recipe.
        setTitle(recipe.getName());

        setClickListener(R.id.cancel_button, new CloseActivityClickListener(this));
        setClickListener(R.id.save_button, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new ProgressBackgroundTask(RateAndReviewRecipe.this) {
                    @Override
                    public void work() throws Exception {
                        // The float rating is cast to byte, which truncates: 3.5 stars are sent as
                        // 3.
                        new ReviewServiceCall(v.getContext()).rateAndReviewRecipe(recipe, (byte) ratingBar.getRating(), reviewText.getText().toString());
                    }

                    @Override
                    public void done() {
                        if (failed()) {
                            // On failure the screen stays open with the rating and text still
                            // entered.
                            UIUtil.alert(v.getContext(), getString(R.string.rating_failed));
                        } else {
                            finish();
                        }
                    }
                };
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on resume so the counter and button match the restored state of the widgets.
        updateReviewCount();
        updateSaveEnabled();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // For non-subscribers no parent Intent is returned, so up navigation has no parent
        // activity to go to.
        return !WWApplication.getUserState().isSubscriber()
                ? null
                : super.getSupportParentActivityIntent();
    }

    /**
     * Update display of number of characters user entered.
     */
    private void updateReviewCount() {
        // For example, 12 typed characters show as "12 / " followed by the max_review_length
        // resource value.
        setViewText(R.id.review_count, "" + reviewText.length() + " / " + getResources().getInteger(R.integer.max_review_length));
    }

    /**
     * Enable save if user has entered a rating.
     */
    private void updateSaveEnabled() {
        // Any nonzero rating enables saving; the review text is optional.
        setEnabled(R.id.save_button, ratingBar.getRating() != 0);
    }

    /**
     * Get Intent for Rate and Review Recipe Activity.
     *
     * @param context  Context used to create the Intent
     * @param recipeId Id of the Recipe to rate and review
     * @return Intent that starts this activity
     */
    public static Intent getIntent(Context context, long recipeId) {
        Intent intent = new Intent(context, RateAndReviewRecipe.class);
        // The extra key is the Recipe class name, which is the same key onCreate reads.
        intent.putExtra(Recipe.class.getName(), recipeId);
        return intent;
    }
}
