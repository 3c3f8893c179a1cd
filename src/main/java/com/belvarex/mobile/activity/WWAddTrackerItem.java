/*
 * Shows a menu of ways to add an entry to the tracker: foods from favorites, member foods, recent,
 * scanned or restaurant lists, plus a calculator, quick add and activities. An "ingredient" flag
 * read from the launching intent is forwarded to most child screens and passed to setHidden for
 * the calculator, quick-add and activity rows. Every child screen is started with request code
 * 3003. onActivityResult then reacts to the child's result code: 9999 is handed back to this
 * screen's caller and ends it, and 6060 brings the daily tracker to the front.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.state.WWAppState;
import com.belvarex.mobile.util.LocaleUtil;

public class WWAddTrackerItem extends WWActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.addtrackeritem);

		View wrkLayout = null;
		TextView wrkTxtListMy = null;

		// The myfood and findfood blocks share one header layout. Each headerText is therefore
		// looked up inside its own container, because a lookup on the whole activity would always
		// find the first copy.
		wrkLayout = findViewById(R.id.myfood);
		wrkTxtListMy = (TextView)wrkLayout.findViewById(R.id.headerText);
		wrkTxtListMy.setText(getString(R.string.my_foods_header));
		
		wrkLayout = findViewById(R.id.findfood);
		wrkTxtListMy = (TextView)wrkLayout.findViewById(R.id.headerText);
		wrkTxtListMy.setText(getString(R.string.search_find));

		// Defaults to false when the caller sends no extra, which is the normal food-tracking
		// mode.
		final boolean addIngredient = getIntent().getBooleanExtra("ingredient", false);

		setHidden(R.id.calculatorlayout,addIngredient);
		setHidden(R.id.quickaddlayout,addIngredient);
		setHidden(R.id.activitieslayout,addIngredient);

		RelativeLayout wrkFavoritesLayout = (RelativeLayout)findViewById(R.id.favoriteslayout);
		wrkFavoritesLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(WWAddTrackerItem.this,WWFindFavorites.class);
				intent.putExtra("ingredient", addIngredient);
				// Each child uses the same request code 3003, so one branch in onActivityResult
				// handles results from all of them.
				WWAddTrackerItem.this.startActivityForResult(intent, 3003);
			}
		});

		RelativeLayout wrkMembersLayout = (RelativeLayout)findViewById(R.id.memberslayout);
		wrkMembersLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(WWAddTrackerItem.this,WWFindMemberFoods.class);
				intent.putExtra("ingredient", addIngredient);
				WWAddTrackerItem.this.startActivityForResult(intent, 3003);
			}
		});

		RelativeLayout wrkRecentlyLayout = (RelativeLayout)findViewById(R.id.recentlylayout);
		wrkRecentlyLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(WWAddTrackerItem.this,WWFindRecentlyAdded.class);
				intent.putExtra("ingredient", addIngredient);
				WWAddTrackerItem.this.startActivityForResult(intent, 3003);
			}
		});

		RelativeLayout wrkOptionLayout = (RelativeLayout)findViewById(R.id.scannedlayout);
		// The scanned-foods row gets a listener only when LocaleUtil reports an embedded scanner.
		// Otherwise it is set to GONE, so it takes no space in the list.
		if(LocaleUtil.isScannerEmbedded()){
			wrkOptionLayout.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(WWAddTrackerItem.this,WWFindRecentlyScannedFoods.class);
					intent.putExtra("ingredient", addIngredient);
					WWAddTrackerItem.this.startActivityForResult(intent, 3003);
				}
			});
		}
		else{
			wrkOptionLayout.setVisibility(View.GONE);
		}

		wrkOptionLayout = (RelativeLayout)findViewById(R.id.restaurantlayout);
		if(LocaleUtil.useRestaurants(this)){
			wrkOptionLayout.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// open the sql choices list for restaurants
					final Intent wrkIntent = new Intent(WWAddTrackerItem.this, SQLChoicesListBrowse.class);

					wrkIntent.putExtra("ingredient", addIngredient);

					// The restaurant query task is built by WWBrowseFoods and travels as the
					// "sqltask" extra. The jump-list extra key is prefixed with the package name,
					// as the browse screen expects.
					SQLTask wrkSQLTask = WWBrowseFoods.getRestaurantTask(WWAddTrackerItem.this);

					wrkIntent.putExtra("sqltask", wrkSQLTask);

					wrkIntent.putExtra(getPackageName() +".SHOW_JUMP_LIST", true);

					// start the activity

					WWAddTrackerItem.this.startActivityForResult(wrkIntent, 3003);
				}
			});
		}
		else{
			wrkOptionLayout.setVisibility(View.GONE);
		}

		RelativeLayout wrkCalculatorLayout = (RelativeLayout)findViewById(R.id.calculatorlayout);
		wrkCalculatorLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// open the calculator
				WWApplication.getAppState().setCalculatorType(WWAppState.CalculatorType.FOOD);
				WWAddTrackerItem.this.startActivityForResult(new Intent(WWAddTrackerItem.this,WWCalculator.class),3003);
			}
		});

		RelativeLayout wrkQuickAddLayout = (RelativeLayout)findViewById(R.id.quickaddlayout);
		wrkQuickAddLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(WWAddTrackerItem.this,WWAddTrackerQuickAdd.class);
				// Quick add receives a tracking-path tag instead of the ingredient flag.
				intent.putExtra("PathTakenToTrack", Omniture.PathTakenToTrack.QUICK_ADD);
				WWAddTrackerItem.this.startActivityForResult(intent, 3003);
			}
		});

		wrkOptionLayout = (RelativeLayout)findViewById(R.id.activitieslayout);

		// if manual activity tracking is disabled for the member, hide the activity row.
		if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getIsManualActivityTrackingDisabled())
			wrkOptionLayout.setVisibility(View.GONE);

		wrkOptionLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Builds a two-step browse task. The first choice lists activities, and the last
				// act opens WWAddTrackerActivity with the picked row.
				SQLTask wrkSQLTask2 = new SQLTask();
				SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
				wrkSQLTaskChoice.setActivityname("ChoicesList");
				wrkSQLTaskChoice.setName("Activities");				
				wrkSQLTaskChoice.setTitle(WWAddTrackerItem.this.getString(R.string.activities));
				// Joins each exercise to the current user's active favorites, so favorite is 1
				// when a matching row exists and 0 otherwise. Obsolete and user-owned exercises
				// are excluded, and titles are sorted with localized collation. The username is
				// spliced into the text through getEscapedUsername.
				wrkSQLTaskChoice.setSqltouse("select T1.exer_id as _id,T1.exer_name as Title,T1.intensity_id, case when T2.item_id is not null then 1 else 0 end as favorite from exercise T1 left join exercise_favorite T2 on T1.exer_id = T2.item_id and T2.status = 'A' and T2.username = '"+ WWApplication.getUserState().getEscapedUsername() +"' where T1.obsolete_flag<>'Y' and T1.username is null order by Title COLLATE LOCALIZED");

				wrkSQLTaskChoice.setParamtag("?001");
				wrkSQLTask2.setChoice(wrkSQLTaskChoice); // first template is for initial step


				SQLTaskChoice wrkRequestChoice = new SQLTaskChoice();
				wrkRequestChoice.setActivityname(WWAddTrackerActivity.class.getName());
				wrkRequestChoice.setName("DisplayResults");
				wrkRequestChoice.setTitle(""); 
				wrkSQLTask2.setLastact(wrkRequestChoice); // last step displays the results


				// Unlike the food rows, this intent carries no ingredient flag.
				final Intent wrkIntent2 = new Intent(WWAddTrackerItem.this, SQLChoicesListBrowse.class);

				wrkIntent2.putExtra("sqltask", wrkSQLTask2);
				// show jump list
				wrkIntent2.putExtra(getPackageName() + ".SHOW_JUMP_LIST", true);

				// start the activity 
				startActivityForResult(wrkIntent2, 3003);



			}
		});

	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);

		if (reqCode == 3003) {
			// Passing 9999 on as this screen's own result and finishing lets a chain of screens
			// unwind one by one. 9999 and 6060 differ, so at most one of the two branches runs.
			if (resCode == 9999) {
				setResult(resCode);
				finish();
			}

			if(resCode == 6060){
				Intent intent = new Intent(this,WWDailyTracker.class);
				// With CLEAR_TOP, if the daily tracker already exists in the task, the screens
				// above it are closed instead of a new tracker being stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

		}
	}

	@Override
	protected boolean hasSearchDrawer() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu pMenu)
	{
		MenuInflater wrkInflater = getMenuInflater();
		// Adds the search menu items, then leaves the return value to the base class.
		wrkInflater.inflate(R.menu.search_menu, pMenu);	
		return super.onCreateOptionsMenu(pMenu);
	}		
}
