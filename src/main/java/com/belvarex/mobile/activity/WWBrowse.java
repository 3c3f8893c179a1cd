/*
 * Shows a browse menu whose rows each open a list: foods, meals, recipes, branded items,
 * restaurants, activities and a scanner. The restaurant, scanner and activity rows are hidden
 * together with their headers, depending on locale and the member's settings. Most lists are
 * started with request code 3003. When one of them returns result 9999 or 6060, this screen brings
 * the daily tracker to the front and closes itself.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

public class WWBrowse extends WWActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browse);
		// Read once here and passed unchanged to ScannerActivity.
		boolean addIngredient = getIntent().getBooleanExtra("ingredient", false);
		RelativeLayout wrkLayout = null;

		// The restaurants row gets a click handler only where the locale uses restaurants;
		// otherwise the row and its header are hidden.
		if (LocaleUtil.useRestaurants(this)) {
			setupRestaurants(wrkLayout);
		}
		else {
			wrkLayout = (RelativeLayout) findViewById(R.id.restaurantlayout);
			wrkLayout.setVisibility(View.GONE);
			findViewById(R.id.restaurant_header).setVisibility(View.GONE);
		}

		wrkLayout = (RelativeLayout) findViewById(R.id.foodslayout);
		wrkLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(WWBrowse.this, WWBrowseFoods.class), 3003);
					}
				});

		wrkLayout = (RelativeLayout) findViewById(R.id.mealslayout);
		wrkLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(WWBrowse.this, WWBrowseMeals.class), 3003);
					}
				});

		wrkLayout = (RelativeLayout) findViewById(R.id.recipeslayout);
		wrkLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(WWBrowse.this, WWBrowseRecipes.class), 3003);
					}
				});

		wrkLayout = (RelativeLayout) findViewById(R.id.brandedlayout);
		wrkLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// US users who are online, and any locale without online brands, get the
						// branded menu list for result 3003. Other locales need connectivity to
						// reach the online brand list, which is not started for result. Without
						// connectivity they see an alert instead.
						if ((LocaleUtil.isUS(WWBrowse.this) && EnvUtil.hasConnectivity(WWBrowse.this)) || !LocaleUtil.useOnlineBrands()) {
							startActivityForResult(new Intent(WWBrowse.this, BrandedMenuListActivity.class), 3003);
						} else if (LocaleUtil.useOnlineBrands() && EnvUtil.hasConnectivity(WWBrowse.this)) {
							Intent intent = new Intent(WWBrowse.this, BrandedCharListActivity.class);
							intent.putExtra("item_selected", "Brand Names");
							startActivity(intent);
						} else {
							UIUtil.alert(WWBrowse.this, getString(R.string.brand_no_internet));
						}
					}
				});

		/*
		 * Show the scanner row only when the scanner is embedded
		 */
		final View scannerRow = findViewById(R.id.scannerlayout);
		// Row and header visibility both follow isScannerEmbedded, and the click handler is
		// attached either way.
		scannerRow.setVisibility(LocaleUtil.isScannerEmbedded() ? View.VISIBLE : View.GONE);
        setHidden(R.id.scanner_header, !LocaleUtil.isScannerEmbedded());
		scannerRow.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent (WWBrowse.this, ScannerActivity.class);
						intent.putExtra("ingredient", addIngredient);
						startActivity(intent);
					}
				});

		wrkLayout = (RelativeLayout) findViewById(R.id.activitieslayout);
		// Members who disabled manual activity tracking lose the row and its header. A null member
		// user keeps them.
		if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getIsManualActivityTrackingDisabled()) {
			wrkLayout.setVisibility(View.GONE);
			findViewById(R.id.activities_header).setVisibility(View.GONE);
		}
        wrkLayout.setOnClickListener(
        	new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {

            		/*
		              * Activities
		              */
            		SQLTask wrkSQLTask = new SQLTask();

            		SQLTaskChoice wrkSQLTaskChoice = new SQLTaskChoice();
            		wrkSQLTaskChoice.setActivityname("ChoicesList");
            		wrkSQLTaskChoice.setName("Activities");
            		wrkSQLTaskChoice.setTitle(getString(R.string.activities));
            		// Lists every exercise that is not obsolete and has no owning user, sorted by
            		// localized title. The favorite column is 1 when the current user has an
            		// active ('A') favorite row for that exercise and 0 otherwise; the left join
            		// keeps exercises that have no favorite.
            		wrkSQLTaskChoice.setSqltouse(
            			"select T1.exer_id as _id,T1.exer_name as Title,T1.intensity_id, case when T2.item_id is not null then 1 else 0 end as favorite from exercise T1 left join exercise_favorite T2 on T1.exer_id = T2.item_id and T2.status = 'A' and T2.username = '"
            					+WWApplication.getUserState().getEscapedUsername()+"' where T1.obsolete_flag<>'Y' and T1.username is null order by Title COLLATE LOCALIZED");
            		wrkSQLTaskChoice.setParamtag("?001");
            		wrkSQLTask.setChoice(wrkSQLTaskChoice);

            		SQLTaskChoice wrkSQLTaskChoice1 = new SQLTaskChoice();
            		wrkSQLTaskChoice1.setActivityname(WWAddTrackerActivity.class.getName());
            		wrkSQLTaskChoice1.setName("DisplayResults");
            		wrkSQLTaskChoice1.setTitle("");
            		// The task's last action names WWAddTrackerActivity as the screen it ends on.
            		wrkSQLTask.setLastact(wrkSQLTaskChoice1);

            		Intent intent = new Intent(WWBrowse.this, SQLChoicesListBrowse.class);
            		intent.putExtra("sqltask", wrkSQLTask);
                    intent.putExtra(getPackageName() + ".SHOW_JUMP_LIST", true);
            		startActivityForResult(intent, 3003);
        		}
        	}
        );

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menubrowse, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	protected boolean hasSearchDrawer() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 3003: {
			//  Both result codes return to the daily tracker.
			if (resultCode == 9999)
			{
				// REORDER_TO_FRONT brings an existing daily tracker forward instead of stacking a
				// new one, and finish removes this browse screen. Any other result code leaves
				// this screen open.
				Intent intent = new Intent(this, WWDailyTracker.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
			else if (resultCode == 6060)
			{
				Intent intent = new Intent(this, WWDailyTracker.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
			break;
		}
		}
	}

	private void setupRestaurants(RelativeLayout wrkLayout) {
		wrkLayout = (RelativeLayout) findViewById(R.id.restaurantlayout);
		wrkLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(WWBrowse.this, SQLChoicesListBrowse.class);
						// The restaurant task comes from WWBrowseFoods and uses request code 3003,
						// so its results get the same return handling as the other lists.
						intent.putExtra("sqltask", WWBrowseFoods.getRestaurantTask(WWBrowse.this));
                        intent.putExtra(getPackageName() + ".SHOW_JUMP_LIST", true);
						startActivityForResult(intent, 3003);
					}
				});
	}

}
