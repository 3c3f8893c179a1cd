/*
 * Menu screen with three rows, featured recipes, articles and success stories. Each row's view id
 * gets a StartActivityClickListener bound to its own activity class, and the screen keeps no state
 * beyond its layout.
 */
package com.belvarex.mobile.activity;

import android.os.Bundle;

import com.dratanex.ui.StartActivityClickListener;
import com.belvarex.mobile.nlnl.R;

public class RecipesAndMore extends WWActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipesandmore);
		setClickListener(R.id.featured_recipes, new StartActivityClickListener(this, WWFeaturedRecipes.class));
		setClickListener(R.id.articles, new StartActivityClickListener(this, WWArticles.class));
		setClickListener(R.id.success_stories, new StartActivityClickListener(this, WWSuccessStories.class));
	}
}
