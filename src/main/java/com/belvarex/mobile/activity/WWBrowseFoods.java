/*
 * A screen of four tappable rows for browsing the food database: by type of food, by cuisine, by
 * points value, or by powerfood category. Each row's click listener builds an SQLTask. The task
 * holds the main food query in keyed select, from, where and order fragments, an optional
 * SQLTaskChoice for an intermediate pick list, and a final SQLTaskChoice naming the results
 * activity. The task is passed as an Intent extra, either to SQLChoicesListBrowse (with a pick
 * list) or straight to WWBrowseFoodsResults. Every launch uses request code 4003, and
 * onActivityResult relays two specific result codes upward.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;

/**
 * The filling-only preference is loaded in onCreate before any listener exists, so every query
 * built on a click sees the current value.
 */
public class WWBrowseFoods extends WWActivity {
	/**
	 * Static, so it is shared by all instances. It is overwritten on each onCreate and read inside
	 * the click listeners at click time, not when they are attached.
	 */
	private static boolean	onlyFilling	= false;

	/**
	 * Wires all four rows in one pass. Nothing runs a query here; each listener only builds an
	 * SQLTask when its row is tapped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Private preferences file named after the package plus ".preferences". A missing key
		// gives false, so the filling filter is off by default.
		final SharedPreferences	ourSharedPreferences = getSharedPreferences(getPackageName() + ".preferences", Context.MODE_PRIVATE);
		onlyFilling = ourSharedPreferences.getBoolean("onlyfilling", false);
		
		setContentView(R.layout.browse_foods);

        // Type of foods
		RelativeLayout wrkLayout = (RelativeLayout) findViewById(R.id.typeoffoodlayout);
		// Type-of-food browse: the user first picks a content category from a list, then sees the
		// foods linked to it through food_item_category.
		wrkLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Main Task object
				SQLTask wrkSQLTask = new SQLTask();
				// Title joins manufacturer, brand and name with spaces. In SQLite a null value
				// concatenated with ' ' stays null, so coalesce turns it into '' and the part is
				// skipped. For example, a null manufacturer, brand Acme and name Bar give "Acme
				// Bar", and ltrim strips any leading space. A favorite row replaces points,
				// servings and portion_id with the user's saved values, and favorite is 1 or 0.
				wrkSQLTask.setSelects("main", "T1.food_item_id AS _id, ltrim(coalesce(T3.manufacturer_desc || ' ', '') || coalesce(T1.brand_name || ' ', '') || coalesce(T1.wwi_food_item_name, T1.food_item_name)) as Title, case when fav.item_id is not null then fav.points else T1.pv2_point_off end AS points, T1.satisfaction_indicator, case when fav.item_id is not null then fav.servings else T4.portion_size end AS portion_size, T4.weight as weight, T4.weight_type as weight_type, T4.show_portion_weight as show, case when fav.item_id is not null then fav.portion_id else T4.portion_id end AS portion_id, T5.portion_name as portion_name, case when fav.item_id is not null then 1 else 0 end AS favorite");
				// Favorites are left-joined only for the current user and only when their status
				// is 'A', so other users' rows never set fav.item_id. The food_item_category table
				// is cross-listed here and tied to T1 by the joinfooditems where fragment.
				wrkSQLTask.setFroms("main", "food_portion T4 left join food_portion_def T5 on T4.portion_type_id = T5.portion_type_id, food_item T1 left join food_manufacturer T3 on T1.manufacturer_id=T3.manufacturer_id left join food_item_favorite fav on T1.food_item_id = fav.item_id and fav.status = 'A' and fav.username = '" + WWApplication.getUserState().getEscapedUsername() + "', food_item_category T2");
				// This is the only where fragment without a leading "and"; the other fragments are
				// written as continuations of it. ?001 matches the tag set on the choice below.
				wrkSQLTask.setWheres("main", "T2.content_category_id=?001");
				wrkSQLTask.setWheres("notuserfood", "and T1.username is null");
				wrkSQLTask.setWheres("notnull", "and T1.category_id is not null");
				// Applied only when the preference is on. The Powerfoods row adds the same filter
				// unconditionally.
				if (onlyFilling)
					wrkSQLTask.setWheres("filling", "and T1.satisfaction_indicator=1000");
				wrkSQLTask.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
				wrkSQLTask.setWheres("joinfooditems", "and T2.food_item_id=T1.food_item_id");
				wrkSQLTask.setWheres("where_portion", " AND T1.food_item_id = T4.food_item_id");
				// Keeps exactly one portion row per food. A favorite keeps the portion the user
				// saved; any other food keeps the portion flagged as default. Without this, each
				// food would appear once per portion.
				wrkSQLTask.setWheres("where_portion2", " AND case when fav.item_id is not null then T4.portion_id = fav.portion_id else T4.default_portion_flag = 'Y' end");
				// Orders by the second select column, Title, ignoring case.
				wrkSQLTask.setOrders("main", "2 COLLATE NOCASE ");
				// Intermediate choice task object
				SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
				wrkSQLTaskChoice.setActivityname("ChoicesList");
				wrkSQLTaskChoice.setName("FTypeOfFood");
				wrkSQLTaskChoice.setTitle(getString(R.string.findfoods_type_of_food));
				// Lists the non-obsolete food content categories ('F'), ordered with locale-aware
				// collation.
				wrkSQLTaskChoice.setSqltouse("select T1.content_category_id as _id,T1.content_category_name as Title from content_category T1 where T1.content_type_flag='F' and T1.obsolete_flag <> 'Y' order by Title COLLATE LOCALIZED");
				// Names ?001, the same tag used in the main where fragment, as the parameter this
				// choice supplies.
				wrkSQLTaskChoice.setParamtag("?001");
				wrkSQLTask.setChoice(wrkSQLTaskChoice);
				// Last activity task object
				SQLTaskChoice wrkSQLTaskChoice1 = new SQLTaskChoice();
				// After the pick list, results go to WWBrowseFoodsResults. Its title is left empty
				// here.
				wrkSQLTaskChoice1.setActivityname(WWBrowseFoodsResults.class.getName());
				wrkSQLTaskChoice1.setName("DisplayResults");
				wrkSQLTaskChoice1.setTitle("");
				wrkSQLTask.setLastact(wrkSQLTaskChoice1);
				// Now call the activity to choose a content category
				Intent i = new Intent(WWBrowseFoods.this, SQLChoicesListBrowse.class);
				// putExtra with a custom object compiles only if SQLTask is Serializable or
				// Parcelable.
				i.putExtra("sqltask", wrkSQLTask);
				i.putExtra(getPackageName() + ".SHOW_BLUE_LIST", true);
				// All four rows share request code 4003, so onActivityResult handles their results
				// the same way.
				startActivityForResult(i, 4003);
			}
		});
		// Cuisine
		wrkLayout = (RelativeLayout) findViewById(R.id.cuisinelayout);
		// Cuisine browse: the user picks a cuisine, then foods whose first or second cuisine
		// matches it are shown. It uses no category table, so there is no joinfooditems fragment.
		wrkLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Main Task object
				SQLTask wrkSQLTask = new SQLTask();
				wrkSQLTask.setSelects("main", "T1.food_item_id as _id, ltrim(coalesce(T3.manufacturer_desc || ' ', '') || coalesce(T1.brand_name || ' ', '') || coalesce(T1.wwi_food_item_name, T1.food_item_name)) as Title, case when fav.item_id is not null then fav.points else T1.pv2_point_off end AS points, T1.satisfaction_indicator, case when fav.item_id is not null then fav.servings else T4.portion_size end AS portion_size, T4.weight as weight, T4.weight_type as weight_type, T4.show_portion_weight as show, case when fav.item_id is not null then fav.portion_id else T4.portion_id end AS portion_id, T5.portion_name as portion_name, case when fav.item_id is not null then 1 else 0 end AS favorite");
				wrkSQLTask.setFroms("main", " food_portion T4 left join food_portion_def T5 on T4.portion_type_id = T5.portion_type_id, food_item T1 LEFT OUTER JOIN food_manufacturer T3 on T1.manufacturer_id=T3.manufacturer_id left join food_item_favorite fav on T1.food_item_id = fav.item_id and fav.status = 'A' and fav.username = '" + WWApplication.getUserState().getEscapedUsername() + "'");
				// ?001 appears twice, so the same chosen cuisine id is tested against both cuisine
				// columns.
				wrkSQLTask.setWheres("main", "(cuisine1_id=?001 or cuisine2_id=?001)");
				if (onlyFilling)
					wrkSQLTask.setWheres("filling", "and T1.satisfaction_indicator=1000");
				wrkSQLTask.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
				wrkSQLTask.setWheres("notuserfood", "and T1.username is null");
				wrkSQLTask.setWheres("where_portion", " AND T1.food_item_id = T4.food_item_id");
				wrkSQLTask.setWheres("where_portion2", " AND case when fav.item_id is not null then T4.portion_id = fav.portion_id else T4.default_portion_flag = 'Y' end");
				wrkSQLTask.setOrders("main", "2 COLLATE NOCASE ");
				// Intermediate choice task object
				SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
				wrkSQLTaskChoice.setActivityname("ChoicesList");
				wrkSQLTaskChoice.setName("FCuisine");
				wrkSQLTaskChoice.setTitle(getString(R.string.findfoods_cuisine));
				wrkSQLTaskChoice.setSqltouse("select cuisine_id as _id,cuisine_desc as Title from cuisine where obsolete_flag <> 'Y' order by Title COLLATE LOCALIZED");
				wrkSQLTaskChoice.setParamtag("?001");
				wrkSQLTask.setChoice(wrkSQLTaskChoice);
				// Last activity task object
				SQLTaskChoice wrkSQLTaskChoice1 = new SQLTaskChoice();
				wrkSQLTaskChoice1.setActivityname(WWBrowseFoodsResults.class.getName());
				wrkSQLTaskChoice1.setName("DisplayResults");
				wrkSQLTaskChoice1.setTitle("");
				wrkSQLTask.setLastact(wrkSQLTaskChoice1);
				// Now call the activity to choose a cuisine
				Intent i = new Intent(WWBrowseFoods.this, SQLChoicesListBrowse.class);
				i.putExtra("sqltask", wrkSQLTask);
				i.putExtra(getPackageName() + ".SHOW_BLUE_LIST", true);
				startActivityForResult(i, 4003);
			}
		});
		// Points values
		wrkLayout = (RelativeLayout) findViewById(R.id.pointsvalueslayout);
		// Points-values browse skips the pick list and opens the results screen directly on all
		// non-obsolete, non-user foods.
		wrkLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Main Task object
				SQLTask wrkSQLTask = new SQLTask();
				// Same columns as the other browses, but food_portion is aliased T2 here, and the
				// portion fragments below use that alias.
				wrkSQLTask.setSelects("main", "T1.food_item_id as _id, ltrim(coalesce(T3.manufacturer_desc || ' ', '') || coalesce(T1.brand_name || ' ', '') || coalesce(T1.wwi_food_item_name, T1.food_item_name)) as Title, case when fav.item_id is not null then fav.points else T1.pv2_point_off end AS points, T1.satisfaction_indicator, case when fav.item_id is not null then fav.servings else T2.portion_size end AS portion_size, T2.weight as weight, T2.weight_type as weight_type, T2.show_portion_weight as show, case when fav.item_id is not null then fav.portion_id else T2.portion_id end AS portion_id, T5.portion_name as portion_name, case when fav.item_id is not null then 1 else 0 end AS favorite");
				wrkSQLTask.setFroms("main", " food_portion T2 left join food_portion_def T5 on T2.portion_type_id = T5.portion_type_id, food_item T1 LEFT OUTER JOIN food_manufacturer T3 on T1.manufacturer_id=T3.manufacturer_id left join food_item_favorite fav on T1.food_item_id = fav.item_id and fav.status = 'A' and fav.username = '" + WWApplication.getUserState().getEscapedUsername() + "'");
				wrkSQLTask.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
				wrkSQLTask.setWheres("notuserfood", "and T1.username is null");
				wrkSQLTask.setWheres("where_portion", "AND T1.food_item_id = T2.food_item_id");
				wrkSQLTask.setWheres("where_portion2", " AND case when fav.item_id is not null then T2.portion_id = fav.portion_id else T2.default_portion_flag = 'Y' end");
				// The filling filter is added after the portion fragments here. The other rows add
				// it before them.
				if (onlyFilling)
					wrkSQLTask.setWheres("filling", "and T1.satisfaction_indicator=1000");
				wrkSQLTask.setOrders("main", "2 COLLATE NOCASE ");
				// Last activity task object
				SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
				// Unlike the other rows, this final step carries a real title, because no pick
				// list runs before it.
				wrkSQLTaskChoice.setActivityname(WWBrowseFoodsResults.class.getName());
				wrkSQLTaskChoice.setName("DisplayResults");
				wrkSQLTaskChoice.setTitle(getString(R.string.allfoods));
				wrkSQLTask.setLastact(wrkSQLTaskChoice);
				// Now call the activity that shows the list of foods
				Intent i = new Intent(WWBrowseFoods.this, WWBrowseFoodsResults.class);
				i.putExtra("sqltask", wrkSQLTask);
				startActivityForResult(i, 4003);
			}
		});
		// Powerfoods
		wrkLayout = (RelativeLayout) findViewById(R.id.fillingfoodlayout);
		// Powerfoods browse: the same shape as type-of-food, but the category list is narrower and
		// the filling filter is always on.
		wrkLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Main Task object
				SQLTask wrkSQLTask = new SQLTask();
				wrkSQLTask.setSelects("main", "T1.food_item_id AS _id, ltrim(coalesce(T3.manufacturer_desc || ' ', '') || coalesce(T1.brand_name || ' ', '') || coalesce(T1.wwi_food_item_name, T1.food_item_name)) as Title, case when fav.item_id is not null then fav.points else T1.pv2_point_off end AS points, T1.satisfaction_indicator, case when fav.item_id is not null then fav.servings else T4.portion_size end AS portion_size, T4.weight as weight, T4.weight_type as weight_type, T4.show_portion_weight as show, case when fav.item_id is not null then fav.portion_id else T4.portion_id end AS portion_id, T5.portion_name as portion_name, case when fav.item_id is not null then 1 else 0 end AS favorite");
				wrkSQLTask.setFroms("main", " food_portion T4 left join food_portion_def T5 on T4.portion_type_id = T5.portion_type_id, food_item T1 LEFT OUTER JOIN food_manufacturer T3 on T1.manufacturer_id=T3.manufacturer_id left join food_item_favorite fav on T1.food_item_id = fav.item_id and fav.status = 'A' and fav.username = '" + WWApplication.getUserState().getEscapedUsername() + "', food_item_category T2");
				wrkSQLTask.setWheres("main", "T2.content_category_id=?001");
				wrkSQLTask.setWheres("notnull", "and T1.category_id is not null");
				wrkSQLTask.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
				wrkSQLTask.setWheres("notuserfood", "and T1.username is null");
				// Added regardless of the onlyFilling preference, so this row only ever lists
				// filling foods.
				wrkSQLTask.setWheres("filling", "and T1.satisfaction_indicator = 1000");
				wrkSQLTask.setWheres("joinfooditems", "and T2.food_item_id=T1.food_item_id");
				wrkSQLTask.setWheres("where_portion", " AND T1.food_item_id = T4.food_item_id");
				wrkSQLTask.setWheres("where_portion2", " AND case when fav.item_id is not null then T4.portion_id = fav.portion_id else T4.default_portion_flag = 'Y' end");
				wrkSQLTask.setOrders("main", "2 COLLATE NOCASE ");
				// Intermediate choice task object
				SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
				wrkSQLTaskChoice.setActivityname("ChoicesList");
				wrkSQLTaskChoice.setName("FFillingFoods");
				wrkSQLTaskChoice.setTitle(getString(R.string.powerFoods));
				// Only core categories (is_core = 'Y') are offered, on top of the food-type and
				// obsolete checks.
				wrkSQLTaskChoice.setSqltouse("select T1.content_category_id as _id,T1.content_category_name as Title from content_category T1 where T1.content_type_flag='F' and T1.obsolete_flag <> 'Y' and T1.is_core = 'Y' order by Title COLLATE LOCALIZED");
				wrkSQLTaskChoice.setParamtag("?001");
				wrkSQLTask.setChoice(wrkSQLTaskChoice);
				// Last activity task object
				SQLTaskChoice wrkSQLTaskChoice1 = new SQLTaskChoice();
				wrkSQLTaskChoice1.setActivityname(WWBrowseFoodsResults.class.getName());
				wrkSQLTaskChoice1.setName("DisplayResults");
				wrkSQLTaskChoice1.setTitle("");
				wrkSQLTask.setLastact(wrkSQLTaskChoice1);
				// Now call the activity to choose a content category
				Intent i = new Intent(WWBrowseFoods.this, SQLChoicesListBrowse.class);
				i.putExtra("sqltask", wrkSQLTask);
				i.putExtra(getPackageName() + ".SHOW_BLUE_LIST", true);
				startActivityForResult(i, 4003);
			}
		});
	}

	/**
	 * super is called first; only results tagged with this screen's request code are examined.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Pass result codes 9999 and 6060 back to the caller and close
		if (reqCode == 4003) {
			// On either of these two codes, the same code is passed back to whoever opened this
			// screen and the screen closes, so both screens are dismissed together. Any other code
			// leaves this screen open.
			if ((resCode == 9999) || (resCode == 6060)) {
				setResult(resCode);
				finish();
			}
		}
	}

	/**
	 * Static builder for a restaurant browse task that follows the same pattern. The Context is
	 * used only to load the choice title, so callers outside this activity can build the task.
	 * Nothing in this class calls it.
	 */
	public static SQLTask getRestaurantTask(Context ctx) {
		SQLTask wrkSQLTask = new SQLTask();
		wrkSQLTask.setSelects("main", "T1.food_item_id AS _id, ltrim(coalesce(T3.manufacturer_desc || ' ', '') || coalesce(T1.brand_name || ' ', '') || coalesce(T1.wwi_food_item_name, T1.food_item_name)) as Title, case when fav.item_id is not null then fav.points else T1.pv2_point_off end AS points, T1.satisfaction_indicator, case when fav.item_id is not null then fav.servings else T4.portion_size end AS portion_size, T4.weight as weight, T4.weight_type as weight_type, T4.show_portion_weight as show, case when fav.item_id is not null then fav.portion_id else T4.portion_id end AS portion_id, T5.portion_name as portion_name, case when fav.item_id is not null then 1 else 0 end AS favorite");
		// Here food_item comes first and food_portion is listed after the favorite join. The where
		// fragments still tie the two tables together and pick one portion per food.
		wrkSQLTask.setFroms("main", "food_item T1 left join food_manufacturer T3 on T1.manufacturer_id=T3.manufacturer_id left join food_item_favorite fav on T1.food_item_id = fav.item_id and fav.status = 'A' and fav.username = '" + WWApplication.getUserState().getEscapedUsername() + "', food_portion T4 left join food_portion_def T5 on T4.portion_type_id = T5.portion_type_id");
		// A condition on the left-joined T3 in the where clause drops any food without a
		// manufacturer, so only foods from the chosen restaurant remain.
		wrkSQLTask.setWheres("main", "T3.manufacturer_id=?001");
		wrkSQLTask.setWheres("obsolete", "and T1.obsolete_flag <>'Y'");
		wrkSQLTask.setWheres("notuserfood", "and T1.username is null");
		wrkSQLTask.setWheres("where_portion", " AND T1.food_item_id = T4.food_item_id");
		wrkSQLTask.setWheres("where_portion2", " AND case when fav.item_id is not null then T4.portion_id = fav.portion_id else T4.default_portion_flag = 'Y' end");
		// Orders by Title with no NOCASE collation, unlike the other browses, so the sort is
		// case-sensitive.
		wrkSQLTask.setOrders("main", "2");
		// Intermediate choice task object
		SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
		wrkSQLTaskChoice.setActivityname("ChoicesList");
		wrkSQLTaskChoice.setName("Restaurants");
		wrkSQLTaskChoice.setTitle(ctx.getString(R.string.addtrackeritem_restaurants));
		// Offers only active manufacturers flagged for the restaurant list, sorted ignoring case.
		wrkSQLTaskChoice.setSqltouse("select T1.manufacturer_id as _id,T1.manufacturer_desc as Title from food_manufacturer T1 where T1.obsolete_flag <> 'Y' and T1.display_in_rest_list = 'Y' order by Title COLLATE NOCASE");
		wrkSQLTaskChoice.setParamtag("?001");
		wrkSQLTask.setChoice(wrkSQLTaskChoice);
		// Last activity task object
		SQLTaskChoice wrkSQLTaskChoice1 = new SQLTaskChoice();
		wrkSQLTaskChoice1.setActivityname(WWBrowseFoodsResults.class.getName());
		wrkSQLTaskChoice1.setName("DisplayResults");
		wrkSQLTaskChoice1.setTitle("");
		wrkSQLTask.setLastact(wrkSQLTaskChoice1);
		// The task is returned unlaunched; the caller must put it in an Intent and start the
		// choice activity itself.
		return wrkSQLTask;
	}
}
