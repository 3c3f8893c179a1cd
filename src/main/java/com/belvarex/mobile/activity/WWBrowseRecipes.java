/*
 * Builds the recipe browse menu: each of seven tappable rows builds an SQLTask describing a recipe
 * query and passes it in an Intent to the next screen. The points row goes straight to
 * WWBrowseRecipesResults. The prep-time row opens WWPrepTime first, and the other five open
 * SQLChoicesListBrowse so the user can pick a value for the ?001 placeholder, with the results
 * screen given as the task's last step. Every launch uses request code 4003, and onActivityResult
 * closes this screen when such a launch reports 9999 or 6060, passing that code back up the stack.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;

public class WWBrowseRecipes extends WWActivity {

	/**
	 * Only wires click listeners, so nothing is queried until a row is tapped; every listener
	 * builds a fresh SQLTask, so no query state is shared between taps or rows.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_recipes);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.pointsvalueslayout);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The select list is the same in all seven rows: column 2 is Title (recipe_name),
				// which is why every row orders by "2 COLLATE NOCASE" to sort titles
				// case-insensitively. The favorite column is 1 only when the left join finds an
				// active favorite row for the current user, for example rf.item_id 57 gives 1,
				// while no match leaves rf.item_id null and falls to 0.
				SQLTask st = new SQLTask();
				st.setSelects("main", 
						"T1.recipe_id as _id, T1.recipe_name as Title, T1.POINT_PER_SERVING_PV2 as points,case when rf.item_id > 0 then 1 else 0 end as favorite ");
				// The username is concatenated into the join condition, so the favorite flag is
				// computed per logged-in user at the moment of the tap.
				st.setFroms("main",
						"recipe T1 left join recipe_favorite rf on rf.status = 'A' and t1.recipe_id = rf.item_id and rf.username = '"+WWApplication.getUserState().getEscapedUsername()+"'");
				// The "obsolete" and "notuserowned" fragments begin with "and" and are stored
				// under separate keys from "main"; every row sets both to hide obsolete recipes
				// and recipes that have a username.
				st.setWheres("obsolete","and T1.obsolete_flag <>'Y'");
				st.setWheres("notuserowned","and t1.username is null");
				st.setOrders("main","2 COLLATE NOCASE ");

				// No choice step is set for this row; only the last step names the results screen,
				// which is also the Intent target below.
				SQLTaskChoice sc=new SQLTaskChoice();

				sc.setActivityname(WWBrowseRecipesResults.class.getName());
				sc.setName("DisplayResults");
				sc.setTitle(getString(R.string.allrecipes));
                st.setLastact(sc);

				Intent intent= new Intent(WWBrowseRecipes.this, WWBrowseRecipesResults.class);

				intent.putExtra("sqltask", st);
				// The package-prefixed extra carries a name string alongside the task; in the
				// other rows it matches the choice step's name.
				intent.putExtra(getPackageName()+".sqltask", "RPoints");
				startActivityForResult(intent, 4003);
			}
		});
		
		rl = (RelativeLayout) findViewById(R.id.courselayout);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Same select and favorite logic as the points row, with recipe_course joined so
				// recipes can be filtered by course.
				SQLTask st = new SQLTask();
				st.setSelects("main","T1.recipe_id as _id, T1.recipe_name as Title, T1.POINT_PER_SERVING_PV2 as points,case when rf.item_id > 0 then 1 else 0 end as favorite ");
				st.setFroms("main","recipe T1 left outer join recipe_course T2 on T1.recipe_id=T2.recipe_id left join recipe_favorite rf on rf.status = 'A' and t1.recipe_id = rf.item_id and rf.username = '"+WWApplication.getUserState().getEscapedUsername()+"'");
				// Filtering on T2.course_id means recipes without a recipe_course row have null
				// there and drop out, even though T2 is joined with a left outer join.
				st.setWheres("main", "T2.course_id=?001");
				st.setWheres("obsolete", "and T1.obsolete_flag <>'Y' and T2.obsolete_flag <>'Y'");
				st.setWheres("notuserowned","and t1.username is null");
				st.setOrders("main","2 COLLATE NOCASE ");

				SQLTaskChoice sc=new SQLTaskChoice();

				// The choice step names its screen with the plain string "ChoicesList", while the
				// last step uses a full class name.
				sc.setActivityname("ChoicesList");
				sc.setName("RCourse");
				sc.setTitle(getString(R.string.findrecipes_course));
				// The param tag matches the "?001" placeholder in the main where fragment, linking
				// the picked value to the recipe query.
				sc.setParamtag("?001");
				// Lists the non-obsolete courses as _id and Title, the same column names the
				// recipe query produces.
				sc.setSqltouse("select course_id as _id,course_name as Title from course where obsolete_flag <> 'Y' order by Title");
                st.setChoice(sc);

                // The last step's title is empty here, unlike the points row, which sets the
                // all-recipes title.
                SQLTaskChoice sc2 = new SQLTaskChoice();
                sc2.setActivityname(WWBrowseRecipesResults.class.getName());
                sc2.setName("DisplayResults");
                sc2.setTitle("");
                st.setLastact(sc2);


				Intent intent= new Intent(WWBrowseRecipes.this, SQLChoicesListBrowse.class);

				intent.putExtra("sqltask", st);
				intent.putExtra(getPackageName()+".sqltask", "RCourse");
				// Sets SHOW_BLUE_LIST to true; this flag is added for every row that opens
				// SQLChoicesListBrowse and left off for the points and prep-time rows.
				intent.putExtra(getPackageName()+".SHOW_BLUE_LIST", true);
				startActivityForResult(intent, 4003);
			}
        });
        
        rl = (RelativeLayout) findViewById(R.id.cuisinelayout);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SQLTask st = new SQLTask();
				st.setSelects("main","T1.recipe_id as _id, T1.recipe_name as Title, T1.POINT_PER_SERVING_PV2 as points,case when rf.item_id > 0 then 1 else 0 end as favorite ");
				st.setFroms("main","recipe T1 left join recipe_favorite rf on rf.status = 'A' and t1.recipe_id = rf.item_id and rf.username = '"+WWApplication.getUserState().getEscapedUsername()+"'");
				// cuisine_id is written without the T1 alias; recipe is the only joined table here
				// that the filter needs.
				st.setWheres("main", "cuisine_id=?001");
				st.setWheres("obsolete","and T1.obsolete_flag <>'Y'");
				st.setWheres("notuserowned","and t1.username is null");
				st.setOrders("main","2 COLLATE NOCASE ");

				SQLTaskChoice sc=new SQLTaskChoice();

				sc.setActivityname("ChoicesList");
				sc.setName("RCuisine");
				sc.setTitle(getString(R.string.findrecipes_cuisine));
				sc.setParamtag("?001");
				// Non-obsolete cuisines, using cuisine_desc as the display title.
				sc.setSqltouse("select cuisine_id as _id,cuisine_desc as Title from cuisine where obsolete_flag <> 'Y' order by Title");
                st.setChoice(sc);

                SQLTaskChoice sc2 = new SQLTaskChoice();
                sc2.setActivityname(WWBrowseRecipesResults.class.getName());
                sc2.setName("DisplayResults");
                sc2.setTitle("");
                st.setLastact(sc2);


				Intent intent= new Intent(WWBrowseRecipes.this, SQLChoicesListBrowse.class);
				intent.putExtra("sqltask", st);
				intent.putExtra(getPackageName()+".sqltask", "RCuisine");
				intent.putExtra(getPackageName()+".SHOW_BLUE_LIST", true);
				startActivityForResult(intent, 4003);
			}
        });
        
        rl = (RelativeLayout) findViewById(R.id.dietpreflayout);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SQLTask st = new SQLTask();
				st.setSelects("main","T1.recipe_id as _id, T1.recipe_name as Title, T1.POINT_PER_SERVING_PV2 as points,case when rf.item_id > 0 then 1 else 0 end as favorite ");
				// Joins recipe_diet_cat so recipes can be filtered by dietary category; the T2
				// obsolete check also removes recipes whose only matching category link is
				// obsolete.
				st.setFroms("main","recipe T1 left outer join recipe_diet_cat T2 on T1.recipe_id=T2.recipe_id left join recipe_favorite rf on rf.status = 'A' and t1.recipe_id = rf.item_id and rf.username = '"+WWApplication.getUserState().getEscapedUsername()+"'");
				st.setWheres("main", "T2.diet_cat_id=?001");
				st.setWheres("obsolete","and T1.obsolete_flag <>'Y' and T2.obsolete_flag <>'Y'");
				st.setWheres("notuserowned","and t1.username is null");
				st.setOrders("main","2 COLLATE NOCASE ");

				SQLTaskChoice sc=new SQLTaskChoice();

				sc.setActivityname("ChoicesList");
				sc.setName("RDietaryPreference");
				sc.setTitle(getString(R.string.findrecipes_dietary_preference));
				sc.setParamtag("?001");
				// "order by 2" sorts by the second selected column, diet_cat_name aliased as
				// Title.
				sc.setSqltouse("select diet_cat_id as _id,diet_cat_name as Title from special_diet_category where obsolete_flag <> 'Y' order by 2");
                st.setChoice(sc);

                SQLTaskChoice sc2 = new SQLTaskChoice();
                sc2.setActivityname(WWBrowseRecipesResults.class.getName());
                sc2.setName("DisplayResults");
                sc2.setTitle("");
                st.setLastact(sc2);

				Intent intent= new Intent(WWBrowseRecipes.this, SQLChoicesListBrowse.class);
				intent.putExtra("sqltask", st);
				intent.putExtra(getPackageName()+".sqltask", "RDietaryPreference");
				intent.putExtra(getPackageName()+".SHOW_BLUE_LIST", true);
				startActivityForResult(intent, 4003);
			}
        });
        
        rl = (RelativeLayout) findViewById(R.id.difflevellayout);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SQLTask st = new SQLTask();
				st.setSelects("main","T1.recipe_id as _id, T1.recipe_name as Title, T1.POINT_PER_SERVING_PV2 as points,case when rf.item_id > 0 then 1 else 0 end as favorite ");
				st.setFroms("main","recipe T1 left join recipe_favorite rf on rf.status = 'A' and t1.recipe_id = rf.item_id and rf.username = '"+WWApplication.getUserState().getEscapedUsername()+"'");
				// Difficulty is a column on the recipe itself, so no extra join is needed.
				st.setWheres("main", "T1.difficulty_level_id=?001");
				st.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
				st.setWheres("notuserowned","and t1.username is null");
				st.setOrders("main","2 COLLATE NOCASE ");

				SQLTaskChoice sc=new SQLTaskChoice();

				sc.setActivityname("ChoicesList");
				sc.setName("RDifficultyLevel");
				sc.setTitle(getString(R.string.findrecipes_difficulty_level));
				sc.setParamtag("?001");
				// Besides obsolete levels, the description 'n/a' is left out of the pick list.
				sc.setSqltouse("select difficulty_level_id as _id,difficulty_level_desc as Title from difficulty_level where obsolete_flag <> 'Y' and difficulty_level_desc <> 'n/a' order by 2");
                st.setChoice(sc);

                SQLTaskChoice sc2 = new SQLTaskChoice();
                sc2.setActivityname(WWBrowseRecipesResults.class.getName());
                sc2.setName("DisplayResults");
                sc2.setTitle("");
                st.setLastact(sc2);


				Intent intent= new Intent(WWBrowseRecipes.this, SQLChoicesListBrowse.class);
				intent.putExtra("sqltask", st);
				intent.putExtra(getPackageName()+".sqltask", "RDifficultyLevel");
				intent.putExtra(getPackageName()+".SHOW_BLUE_LIST", true);
				startActivityForResult(intent, 4003);
			}
        });
        
        rl = (RelativeLayout) findViewById(R.id.preptimelayout);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SQLTask st = new SQLTask();
				st.setSelects("main","T1.recipe_id as _id, T1.recipe_name as Title, T1.POINT_PER_SERVING_PV2 as points,case when rf.item_id > 0 then 1 else 0 end as favorite ");
				st.setFroms("main","recipe T1 left join recipe_favorite rf on rf.status = 'A' and t1.recipe_id = rf.item_id and rf.username = '"+WWApplication.getUserState().getEscapedUsername()+"'");
				// The fragment has no comparison operator before ?001, so the value put in for
				// this tag must supply the operator as well as the time.
				st.setWheres("main", "T1.prep_time ?001");
				st.setWheres("obsolete","and T1.obsolete_flag <>'Y'");
				st.setWheres("notuserowned","and t1.username is null");
				st.setOrders("main","2 COLLATE NOCASE ");

				SQLTaskChoice sc=new SQLTaskChoice();

				// This choice step names WWPrepTime and has no sqltouse, because that screen
				// supplies the value rather than listing database rows.
				sc.setActivityname(WWPrepTime.class.getName());
				sc.setName("RPrepTime");
				sc.setTitle(getString(R.string.findRecipeTotalTime));
				sc.setParamtag("?001");
				st.setChoice(sc);

				SQLTaskChoice sc2 = new SQLTaskChoice();
                sc2.setActivityname(WWBrowseRecipesResults.class.getName());
                sc2.setName("DisplayResults");
                sc2.setTitle("");
                st.setLastact(sc2);


                // Launched directly instead of through SQLChoicesListBrowse, and without
                // SHOW_BLUE_LIST.
                Intent intent= new Intent(WWBrowseRecipes.this, WWPrepTime.class);
				intent.putExtra("sqltask", st);
				intent.putExtra(getPackageName()+".sqltask", "RPrepTime");
				startActivityForResult(intent, 4003);
			}
        });
        
        rl = (RelativeLayout) findViewById(R.id.specoccaslayout);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SQLTask st = new SQLTask();
				st.setSelects("main","T1.recipe_id as _id, T1.recipe_name as Title, T1.POINT_PER_SERVING_PV2 as points,case when rf.item_id > 0 then 1 else 0 end as favorite ");
				// Joins recipe_occasion; as with course, the filter on T2.occasion_id keeps only
				// recipes linked to the chosen occasion.
				st.setFroms("main","recipe T1 left outer join recipe_occasion T2 on T1.recipe_id=T2.recipe_id left join recipe_favorite rf on rf.status = 'A' and t1.recipe_id = rf.item_id and rf.username = '"+WWApplication.getUserState().getEscapedUsername()+"'");
				st.setWheres("main", "T2.occasion_id=?001");
				st.setWheres("obsolete", "and T1.obsolete_flag <>'Y' and T2.obsolete_flag <>'Y'");
				st.setWheres("notuserowned","and t1.username is null");
				st.setOrders("main","2 COLLATE NOCASE ");


				SQLTaskChoice sc=new SQLTaskChoice();

				sc.setActivityname("ChoicesList");
				sc.setName("RSpecialOccasion");
				sc.setTitle(getString(R.string.findrecipes_special_occasions));
				sc.setParamtag("?001");
				// Non-obsolete occasions, sorted by their display title.
				sc.setSqltouse("select occasion_id as _id,occasion_name as Title from occasion where obsolete_flag <> 'Y' order by Title");
                st.setChoice(sc);

                SQLTaskChoice sc2 = new SQLTaskChoice();
                sc2.setActivityname(WWBrowseRecipesResults.class.getName());
                sc2.setName("DisplayResults");
                sc2.setTitle("");
                st.setLastact(sc2);

				Intent intent= new Intent(WWBrowseRecipes.this, SQLChoicesListBrowse.class);
				intent.putExtra("sqltask", st);
				intent.putExtra(getPackageName()+".sqltask", "RSpecialOccasion");
				intent.putExtra(getPackageName()+".SHOW_BLUE_LIST", true);
				startActivityForResult(intent, 4003);

			}
        });
	}


	/**
	 * Only results for request 4003, which every row in this screen uses, are handled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For 9999 or 6060 the same code is passed to this screen's caller before finishing, so
		// the code can unwind several screens in a row; any other result, including a plain back
		// press, leaves this menu open.
		if (requestCode == 4003 && (resultCode==9999 || resultCode==6060)){
			setResult(resultCode);
			finish();
		}
	}

}
