/*
 * Offers three ways into the meal list, and each click builds a serializable SQLTask describing a
 * query over the meal table, then hands it on through the "sqltask" extra. The all-meals row goes
 * straight to WWBrowseMealsResults. The meal-time and dietary-preference rows first go to
 * SQLChoicesListBrowse, with a choice step whose picked id fills the ?001 placeholder and a last
 * step naming WWBrowseMealsResults. The "onlyfilling" preference, read in onCreate and held in a
 * static field, adds a SATISFACTION_INDICATOR clause to every query. Result codes 9999 or 6060
 * coming back from request 4003 close this screen and pass the code on.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;

public class WWBrowseMeals extends WWActivity {
    /**
     * Static, so it is shared by every instance; each onCreate overwrites it from preferences and
     * the click handlers read it only when clicked, so a preference change takes effect the next
     * time this screen is created.
     */
    private static boolean onlyFilling=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences file is named after the package plus ".preferences"; a missing
        // "onlyfilling" key counts as false.
        final SharedPreferences prefs = this.getSharedPreferences(
                this.getPackageName() + ".preferences", Context.MODE_PRIVATE);
        onlyFilling= prefs.getBoolean("onlyfilling", false);
        setContentView(R.layout.browse_meals);

        RelativeLayout wrkLayout = (RelativeLayout) findViewById(R.id.pointsvalueslayout);
        wrkLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SQLTask wrkSQLTask = new SQLTask();
                // The points column depends on the food system: 16 reads nocount_points, anything
                // else reads t1.pv2_point_value, and both are aliased as points so the results
                // adapter reads a single column name.
                boolean isSimplyFilling = WWApplication.getMemberUser().getFoodSystem() == 16;
                // _id and Title are the column names the results adapter binds; favorite is 1 when
                // the left join found an active meal_favorite row for the current user, else 0.
                wrkSQLTask.setSelects("main", "T1.meal_id as _id,T1.meal_name as Title," +
                        (isSimplyFilling ? "nocount_points" : "t1.pv2_point_value") +
                        " as points, T1.SATISFACTION_INDICATOR,case when mf.item_id > 0 then 1 else 0 end as favorite ");
                // The left join keeps meals that have no favorite row; the username is placed in
                // the literal as returned by getEscapedUsername.
                wrkSQLTask.setFroms("main", " meal T1 left join meal_favorite mf on mf.status = 'A' and t1.meal_id = mf.item_id and mf.username = '" + WWApplication.getUserState().getEscapedUsername() + "'");
                wrkSQLTask.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
                // Only meals with no username are listed, so user-owned meals are left out.
                wrkSQLTask.setWheres("notuserowned", "and t1.username is null");

                // With the preference on, only rows whose SATISFACTION_INDICATOR equals 1000 are
                // kept; the results screen chooses its filling icons on that same value.
                if(onlyFilling)
                {
                    wrkSQLTask.setWheres("filling","and T1.SATISFACTION_INDICATOR=1000");
                }

                // Orders by the second select column, Title, case-insensitively.
                wrkSQLTask.setOrders("main", "2 COLLATE NOCASE ");
                SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
                // No choice step is set on this path, so the task carries only a last step, and
                // its non-empty title becomes the results screen title.
                wrkSQLTaskChoice.setActivityname(WWBrowseMealsResults.class.getName());
                wrkSQLTaskChoice.setName("DisplayResults");
                wrkSQLTaskChoice.setTitle(WWBrowseMeals.this.getString(R.string.allmeals));
                wrkSQLTask.setLastact(wrkSQLTaskChoice);
                Intent intent = new Intent(WWBrowseMeals.this, WWBrowseMealsResults.class);
                intent.putExtra("sqltask", wrkSQLTask);
                // 4003 is the request code onActivityResult checks before closing this screen.
                startActivityForResult(intent, 4003);
            }
        });

        RelativeLayout wrkLayout1 = (RelativeLayout) findViewById(R.id.mealtimelayout);
        wrkLayout1.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                SQLTask wrkSQLTask = new SQLTask();
                boolean isSimplyFilling = WWApplication.getMemberUser().getFoodSystem() == 16;
                wrkSQLTask.setSelects("main", "T1.meal_id as _id,T1.meal_name as Title," +
                        (isSimplyFilling ? "nocount_points" : "t1.pv2_point_value") +
                        " as points,T1.SATISFACTION_INDICATOR,case when mf.item_id > 0 then 1 else 0 end as favorite ");
                // meal_meal_type is joined as T2, so a meal can appear once per matching type row;
                // the where clause below keeps only the type picked in the choice list.
                wrkSQLTask.setFroms("main",
                        "meal T1 left outer join meal_meal_type T2 on _id=T2.meal_id left join meal_favorite mf on mf.status = 'A' and t1.meal_id = mf.item_id and mf.username = '" + WWApplication.getUserState().getEscapedUsername() + "'");
                // ?001 is the placeholder that the choice step below names as its param tag, to be
                // replaced by the id the user picks.
                wrkSQLTask.setWheres("main", "T2.meal_type_id=?001 and T2.obsolete_flag<>'Y'");
                wrkSQLTask.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
                wrkSQLTask.setWheres("notuserowned", "and t1.username is null");
                if(onlyFilling)
                {
                    wrkSQLTask.setWheres("filling","and T1.SATISFACTION_INDICATOR=1000");
                }
                wrkSQLTask.setOrders("main", "2 COLLATE NOCASE ");
                SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
                wrkSQLTaskChoice.setActivityname("ChoicesList");
                wrkSQLTaskChoice.setName("MMealTime");
                wrkSQLTaskChoice.setTitle(WWBrowseMeals.this.getString(R.string.findmeals_meal_time));
                // The choice list query returns _id and Title, ordered by the third column,
                // meal_type_order.
                wrkSQLTaskChoice.setSqltouse("select meal_type_id as _id,meal_type_name as Title,meal_type_order from meal_type where obsolete_flag <> 'Y' order by 3");
                wrkSQLTaskChoice.setParamtag("?001");
                wrkSQLTask.setChoice(wrkSQLTaskChoice);
                SQLTaskChoice wrkSQLTaskChoice1 = new SQLTaskChoice();
                wrkSQLTaskChoice1.setActivityname(WWBrowseMealsResults.class.getName());
                wrkSQLTaskChoice1.setName("DisplayResults");
                // An empty title makes the results screen keep the title passed in its intent
                // extra instead.
                wrkSQLTaskChoice1.setTitle("");
                wrkSQLTask.setLastact(wrkSQLTaskChoice1);
                Intent intent = new Intent(WWBrowseMeals.this, SQLChoicesListBrowse.class);
                intent.putExtra("sqltask", wrkSQLTask);
                intent.putExtra(getPackageName() + ".SHOW_BLUE_LIST", true);
                startActivityForResult(intent, 4003);
            }
        });

        RelativeLayout wrkLayout2 = (RelativeLayout) findViewById(R.id.dietpreflayout);
        wrkLayout2.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                SQLTask wrkSQLTask = new SQLTask();
                boolean isSimplyFilling = WWApplication.getMemberUser().getFoodSystem() == 16;
                wrkSQLTask.setSelects("main", "T1.meal_id as _id,T1.meal_name as Title," +
                        (isSimplyFilling ? "nocount_points" : "t1.pv2_point_value") +
                        " as points,T1.SATISFACTION_INDICATOR,case when mf.item_id > 0 then 1 else 0 end as favorite ");
                // Same pattern as the meal-time path, but it joins meal_diet_cat and filters on
                // diet_cat_id, and the choice list shows diet categories ordered by name.
                wrkSQLTask.setFroms("main",
                        "meal T1 left outer join meal_diet_cat T2 on _id=T2.meal_id  left join meal_favorite mf on mf.status = 'A' and t1.meal_id = mf.item_id and mf.username = '" + WWApplication.getUserState().getEscapedUsername() + "'");
                wrkSQLTask.setWheres("main", "T2.diet_cat_id=?001 and T2.obsolete_flag<>'Y'");
                wrkSQLTask.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
                wrkSQLTask.setWheres("notuserowned", "and t1.username is null");
                if(onlyFilling)
                {
                    wrkSQLTask.setWheres("filling","and T1.SATISFACTION_INDICATOR=1000");
                }
                wrkSQLTask.setOrders("main", "2 COLLATE NOCASE ");
                SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
                wrkSQLTaskChoice.setActivityname("ChoicesList");
                wrkSQLTaskChoice.setName("MDietaryPreference");
                wrkSQLTaskChoice.setTitle(WWBrowseMeals.this.getString(R.string.findmeals_dietary_preference));
                wrkSQLTaskChoice
                        .setSqltouse("select diet_cat_id as _id,diet_cat_name as Title from special_diet_category where obsolete_flag <> 'Y' order by 2");
                wrkSQLTaskChoice.setParamtag("?001");
                wrkSQLTask.setChoice(wrkSQLTaskChoice);
                SQLTaskChoice wrkSQLTaskChoice1 = new SQLTaskChoice();
                wrkSQLTaskChoice1.setActivityname(WWBrowseMealsResults.class.getName());
                wrkSQLTaskChoice1.setName("DisplayResults");
                wrkSQLTaskChoice1.setTitle("");
                wrkSQLTask.setLastact(wrkSQLTaskChoice1);
                Intent intent = new Intent(WWBrowseMeals.this, SQLChoicesListBrowse.class);
                intent.putExtra("sqltask", wrkSQLTask);
                intent.putExtra(getPackageName() + ".SHOW_BLUE_LIST", true);
                startActivityForResult(intent, 4003);
            }
        });

    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Only request 4003 is handled: result codes 9999 and 6060 are passed back to this
        // screen's caller and this screen finishes, while any other result leaves it open.
        switch (reqCode) {
            case 4003:
                switch (resCode) {
                    case 9999:
                    case 6060:
                        setResult(resCode);
                        finish();
                        break;
                }
                break;
        }
    }

}
