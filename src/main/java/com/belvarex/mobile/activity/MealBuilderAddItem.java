package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Adds the item just picked to the meal being built. The item screens (food, meal, recipe) hand
 * their item to MealBuilder and start this activity; it has no view of its own and returns to the
 * photo meal screen, which takes the collected items over from MealBuilder when it resumes.
 */
public class MealBuilderAddItem extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // REORDER_TO_FRONT brings back the photo meal screen that started the item search instead
        // of opening a second one, as the quick add screen does in ingredient mode.
        Intent intent = new Intent(this, WWAddTrackerPhotoMeal.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
