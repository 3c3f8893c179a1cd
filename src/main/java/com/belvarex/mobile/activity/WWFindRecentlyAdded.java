/*
 * Shows the signed-in user's recently tracked foods, recipes, meals and activities from the
 * "find-recent-tracked" asset query, with a date header on some rows. onCreate reads ingredient
 * mode, decodes the row icons, fills the list through updateUI and builds the multi-add bar. If
 * this user has no stored refresh time and a RecentlyAddedUpdateCommand is queued, it shows a
 * loading overlay and registers a receiver. That receiver hides the overlay, reloads the list and
 * unregisters itself. Row taps open the matching tracker screen with request code 10004, and
 * onActivityResult closes this screen for result codes 9999 and 6060.
 */
package com.belvarex.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dratanex.util.StringUtil;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.listener.ClickMaskListener;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.service.DataUpdateService;
import com.belvarex.mobile.service.command.RecentlyAddedUpdateCommand;
import com.belvarex.mobile.util.DataUtil;
import com.belvarex.mobile.util.FractionUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.widget.MultiAddBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WWFindRecentlyAdded extends WWListActivity {

    /**
     * Decoded in onCreate and shared by every row in bindView; being static, each new instance of
     * the activity decodes them again and overwrites them.
     */
    private static Bitmap favoriteIcon           = null;
    private static Bitmap fillingIcon            = null;
    private static Bitmap memberFoodIcon         = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recentlyadded);
    	// get passed in parameters if any
		Intent parent = getIntent();
		// ingredientMode
		mIsInIngredientMode = parent.getBooleanExtra("ingredient", false);
		
		favoriteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ww_fav_star);
		fillingIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ww_powerfood);
		memberFoodIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ww_myfoods_flag);
		
		getListView().setFastScrollEnabled(true);
		
		// bindView dereferences mMultiAddBar; rows are bound when the list is laid out after
		// onCreate returns, by which time the bar below has been assigned.
		updateUI();
				
		ArrayList<Integer> myArray = new ArrayList<>();
		myArray.add(android.R.id.list); 		
		mMultiAddBar = new MultiAddBar (this, myArray, Omniture.PathTakenToTrack.RECENTLY_ADDED);
		mMultiAddBar.setEnabled(!getIntent().getBooleanExtra("ingredient", false));
		
		SharedPreferences preferenceManager = getSharedPreferences(getPackageName() + ".preferences", MODE_PRIVATE);
		// The key is per user; the default 0 means no refresh time has been stored for this user.
		long time = preferenceManager.getLong(WWApplication.getUserState().getUsername() + "_lastRARefresh", 0);
		
		// The overlay is shown only when both hold: nothing stored yet and an update command still
		// queued. Otherwise the list is shown as the database holds it.
		boolean waitingForData = (time == 0 && DataUpdateService.isCommandInQueue(RecentlyAddedUpdateCommand.class));
		findViewById(R.id.loadingLayout).setVisibility(waitingForData ? View.VISIBLE : View.GONE);
		if(waitingForData){
			setClickListener(R.id.loadingLayout, new ClickMaskListener());
			
			// Kept in a field so onDestroy can unregister it if the screen closes before the
			// update arrives.
			mDataUpdateReceiver = new DataUpdateBroadcastReceiver();
			DataUpdateService.registerUpdateListener(RecentlyAddedUpdateCommand.class, mDataUpdateReceiver);		
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor(null) detaches the adapter and closes its current cursor.
		if (getListAdapter() instanceof SimpleCursorAdapter) {
			((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		}
		// The field is null once the receiver has run, because it clears the field itself; this
		// keeps it from being unregistered twice.
		if(mDataUpdateReceiver != null){
			DataUpdateService.unregisterUpdateListener(mDataUpdateReceiver);
		}
	}
	
	private BroadcastReceiver mDataUpdateReceiver;
	private class DataUpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The views are touched only through runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					updateUI();
					// Cleared before unregistering so onDestroy skips the second unregister.
					mDataUpdateReceiver = null;
					DataUpdateService.unregisterUpdateListener(DataUpdateBroadcastReceiver.this);
				}
			});
		}
	}
    
	private boolean mIsInIngredientMode = false;
    private MultiAddBar		mMultiAddBar = null;
	
	private void updateUI() {
    	final String username = WWApplication.getUserState().getUsername();
    	
    	Map<String, Object> paramMap = new HashMap<>();
    	paramMap.put("username", username);
    	// Food system 16 is passed as a 1/0 flag; bindView makes the same check for filling foods.
    	paramMap.put("isSimplyFilling", WWApplication.getMemberUser().getFoodSystem() == 16 ? 1 : 0);
    	// 1 only when manual activity tracking is enabled and not in ingredient mode; for example,
    	// ingredient mode always gives 0.
    	paramMap.put("ingredientActivity", !WWApplication.getMemberUser().getIsManualActivityTrackingDisabled() && !mIsInIngredientMode ? 1 : 0);
    	
    	// The old adapter is captured before replacement so its cursor can be closed once the new
    	// adapter is installed.
    	SimpleCursorAdapter oldAdapter = getListAdapter() instanceof SimpleCursorAdapter ? (SimpleCursorAdapter) getListAdapter() : null;
    	setListAdapter(new FoodCursorAdapter(this, 
    			R.layout.findfoodrow_with_header, 
    			WWApplication.getDatabase().queryFromAssets("find-recent-tracked", paramMap)));
    	if (oldAdapter != null) {
    		oldAdapter.changeCursor(null);
    	}
    	
    	// With zero rows from the new cursor, the list is hidden and noHitsLayout is shown
    	// instead.
    	boolean findedResults = getListAdapter().getCount() > 0 ? true : false;
		getListView().setVisibility(findedResults ? View.VISIBLE : View.GONE);
		findViewById(R.id.noHitsLayout).setVisibility(findedResults ? View.GONE : View.VISIBLE);
    }
   
    /**
     * Empty from/to arrays mean SimpleCursorAdapter maps no columns itself; bindView does all the
     * binding by column name, so the query must return every column read there.
     */
    private class FoodCursorAdapter extends SimpleCursorAdapter {
    	private final int layout;
    	
        public FoodCursorAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, new String[] {}, new int[] {});
            this.layout = layout;
        }

        @Override
        public void bindView(View wrkLayoutview, Context ctx, Cursor cursor)
        {
        	RelativeLayout header = (RelativeLayout) wrkLayoutview.findViewById(R.id.headerlayout);
        	RelativeLayout itemLayout = (RelativeLayout) wrkLayoutview.findViewById(R.id.itemText);
        	TextView txtView;
        	
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			long itemId = cursor.getLong(cursor.getColumnIndex("item_id"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			String name = cursor.getString(cursor.getColumnIndex("name")); 
			int satisfactionIndicator = cursor.getInt(cursor.getColumnIndex("satisfaction_indicator"));
			// Points come back as a blob and are decrypted with the row's item id.
			int points = DataUtil.decryptPoints(itemId, cursor.getBlob(cursor.getColumnIndex("points")));
			boolean isFavorite = cursor.getLong(cursor.getColumnIndex("favorite")) > 0;
			
			String firstItemId = cursor.getString(cursor.getColumnIndex("first_item_id"));
			long recordDate = DataUtil.convertDateToMillis(cursor.getString(cursor.getColumnIndex("record_date")));
			
			// A row counts as a member item when its username column is non-empty.
			boolean isMember = StringUtil.isEmpty(cursor.getString(cursor.getColumnIndex("username"))) == false;
			float servings = cursor.getFloat(cursor.getColumnIndex("serving"));
			String servingSize = cursor.getString(cursor.getColumnIndex("serving_size"));
			boolean hasImage = cursor.getInt(cursor.getColumnIndex("image")) > 0;
			
			// A null name displays as "NULL". If the trimmed name starts with a comma, every comma
			// is removed: ", Apple, raw" becomes " Apple raw".
			if (null == name) name = "NULL";
			if (name.trim().startsWith(",")) name = name.replace(",", "");
			
			// Key built from item id, raw serving text and serving size, e.g. 42, "1.5", "cup"
			// gives "421.5cup". The header appears only when this equals first_item_id.
			String currentItemId = itemId + cursor.getString(cursor.getColumnIndex("serving")) + 
					(servingSize != null ? servingSize : "");
			
			header.setVisibility (firstItemId != null && firstItemId.equals(currentItemId) ? View.VISIBLE : View.GONE);
			txtView = (TextView) header.findViewById(R.id.headerText);
			txtView.setText(LocaleUtil.getLongDateFormat(WWFindRecentlyAdded.this).format(recordDate));
			
			itemLayout.setVisibility(View.VISIBLE);
			itemLayout.setTag(new Tuple(id, itemId, type, name, points, isMember));
			
			txtView = (TextView) itemLayout.findViewById(R.id.descrtext);
			txtView.setText(name);
			txtView = (TextView) itemLayout.findViewById(R.id.descradditionaltext);
			// A serving of 0 hides the second line entirely.
			if (servings != 0) {
				txtView.setVisibility(View.VISIBLE);
				
				if(type != ModelType.ACTIVITY.value())
				{
					// Falls back to the plural servings label when the row has no serving size.
					if (null == servingSize) { servingSize = WWFindRecentlyAdded.this.getString(R.string.servingsplural); }
					txtView.setText (FractionUtil.getDisplayString(servings) + " " + servingSize);
				}
				else
				{
					if(servings > 0)
					{
						// The value is cast to int before dividing by 60, e.g. 1850.7 becomes
						// 1850/60 = 30 minutes. Values below zero give empty text.
						servingSize = ((int)servings/60) + " " + getString(R.string.lcaseminutes);
						txtView.setText (servingSize);
					}
					else
					{
						txtView.setText ("");
					}
				}
			}
			else {
				txtView.setText ("");
				txtView.setVisibility(View.GONE);
			}
			
			ImageView imageView = (ImageView)itemLayout.findViewById(R.id.favoriteIcon);
			imageView.setImageBitmap(favoriteIcon);
			imageView.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
			
			ImageView photoIcon = (ImageView)itemLayout.findViewById(R.id.photoIcon);
			if(hasImage)
			{
				photoIcon.setImageResource(R.drawable.photo_meal_tag);
				photoIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				photoIcon.setVisibility(View.GONE);
			}
			
			// txtView now refers to the points text, so the visibility changes in the filling
			// branch apply to the points.
			txtView = (TextView) itemLayout.findViewById(R.id.pointstext);
			txtView.setText(String.valueOf(points));
			
			ImageView specialIcon = (ImageView) itemLayout.findViewById(R.id.specialIcon);
			ImageView superFoodIcon = (ImageView) itemLayout.findViewById(R.id.sfuserimg);
			// Rows whose layout has no specialIcon skip the filling icons entirely.
			if (specialIcon != null) {
			    // 1000 marks a filling food
			    if (satisfactionIndicator == 1000) {
			        
			        // With food system 16 the points are hidden and the icon goes in sfuserimg.
			        // The US, Australia and Canada put it in specialIcon, and other locales use
			        // sfuserimg.
			        boolean isSimplyFilling = WWApplication.getMemberUser().getFoodSystem() == 16;
			        
	                if(isSimplyFilling) {
	                    txtView.setVisibility(View.INVISIBLE);
	                    superFoodIcon.setImageBitmap(fillingIcon);
	                } else if(LocaleUtil.isUS(WWFindRecentlyAdded.this) || LocaleUtil.isAustralia(WWFindRecentlyAdded.this) || LocaleUtil.isCanada(WWFindRecentlyAdded.this)){ 
	                    specialIcon.setImageBitmap(fillingIcon);
	                    superFoodIcon.setImageBitmap(null);
	                } else {
	                    specialIcon.setImageBitmap(null);
	                    superFoodIcon.setImageBitmap(fillingIcon);
	                }
			    } else {
                    // Both icons are cleared and the points shown again, because a reused row view
                    // may carry a previous row's state.
                    specialIcon.setImageBitmap (null);
                    superFoodIcon.setImageBitmap(null);
                    txtView.setVisibility (View.VISIBLE);
			    }
			}

            ImageView img = (ImageView) itemLayout.findViewById(R.id.memberFoodIcon);
            img.setImageBitmap (memberFoodIcon);
            // The flag shows only for member items with an item id above zero; INVISIBLE keeps its
            // space in the layout.
            img.setVisibility(isMember && itemId > 0 ? View.VISIBLE : View.INVISIBLE);
            
            // Multi-Add support
            boolean cb = mMultiAddBar.addCheckBox((CheckBox)wrkLayoutview.findViewById (R.id.multi_add_checkbox),
            			id, 
            			0, 
            			ModelOrigin.RECENT,
            			ModelType.getEnum(type));
            
            // When addCheckBox returns true, tapping the row clicks its checkbox instead of
            // opening a tracker screen.
            if (cb) {
            	itemLayout.setOnClickListener (new View.OnClickListener() {
    				public void onClick(View v) {
    					CheckBox chkBox = (CheckBox) v.findViewById(R.id.multi_add_checkbox);
    					chkBox.performClick();
    				}
    			});
            } else {
	            itemLayout.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				
	    				// The row data comes from the tag set earlier in bindView.
	    				Tuple tuple = (Tuple) v.getTag();
	    				
	    				ModelType trackedItemType = ModelType.getEnum(tuple.type);
	    				switch(trackedItemType) {
	    				    // Foods open by the row's _id, while recipes, meals and activities
	    				    // open by item_id. Every route uses request code 10004, which
	    				    // onActivityResult checks.
	    				    case FOOD:
	    				    	WWAddTrackerFood.startWithRecent (WWFindRecentlyAdded.this, tuple.id, mIsInIngredientMode, 10004, Omniture.PathTakenToTrack.RECENTLY_ADDED, Omniture.TabSelectionType.NA);
	    				    	break;  				     
	    				    case RECIPE:
	    				    	WWAddTrackerRecipe.startForResult (WWFindRecentlyAdded.this, tuple.itemId, mIsInIngredientMode, 10004, Omniture.PathTakenToTrack.RECENTLY_ADDED, Omniture.TabSelectionType.NA);
	    					
	    				    	break;
	    				    case MEAL:
	    				    	WWAddTrackerMeal.startForResult(WWFindRecentlyAdded.this, tuple.itemId, 0, mIsInIngredientMode, 10004, Omniture.PathTakenToTrack.RECENTLY_ADDED, Omniture.TabSelectionType.NA);
	    					
	    				    	break;
	    				    case ACTIVITY:
	    				    	// Member activities open quick add prefilled with the row's name
	    				    	// and points; other activities open the activity tracker by item
	    				    	// id.
	    				    	if(tuple.isMember)
	    				    	{
	    				    		Intent intent = new Intent(WWFindRecentlyAdded.this, WWAddTrackerQuickAdd.class);
	    							intent.putExtra("ingredient", mIsInIngredientMode);
	    							intent.putExtra(getPackageName() + ".quickaddname", tuple.name);
	    							intent.putExtra(getPackageName() + ".quickaddtype", "activity");
	    							intent.putExtra(getPackageName() + ".quickaddpoints", tuple.points);
	    							intent.putExtra("PathTakenToTrack", Omniture.PathTakenToTrack.RECENTLY_ADDED);
	    							startActivityForResult(intent, 10004);
	    				    	}
	    				    	else
	    				    	{
	    							WWAddTrackerActivity.startForResult (WWFindRecentlyAdded.this, tuple.itemId, mIsInIngredientMode, 10004,
	    									Omniture.PathTakenToTrack.RECENTLY_ADDED, Omniture.TabSelectionType.NA);  
	    							}
	    					
	    				    	break;
	    				    default:
	    				    	break;
	    				}
	    			}
	    		});
            }
        }

        /**
         * Immutable snapshot of one row's values, stored as the item view's tag for the click
         * listener.
         */
        private class Tuple {
        	private final long id;
        	private final long itemId;
        	private final int type;
        	private final String name;
        	private final int points;
        	private final boolean isMember;
        	
        	public Tuple(long id, long itemId, int type, String name, int points, boolean isMember) {
        		super();
				this.id = id;
        		this.itemId = itemId;
				this.type = type;
				this.name = name;
				this.points = points;
				this.isMember = isMember;
			}
		}
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
        	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// A fresh RelativeLayout wraps each inflated row, and the row is bound at once.
        	RelativeLayout wrkLayoutview = new RelativeLayout (WWFindRecentlyAdded.this);
        	
        	vi.inflate (layout, wrkLayoutview, true);
        	
			bindView (wrkLayoutview, context, cursor);
			
			return wrkLayoutview;
        }
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch(requestCode)
		{
			// Only request 10004 is handled. Result codes 9999 and 6060 are passed on to this
			// screen's caller and close it, and any other result leaves it open.
			case 10004:
				switch (resultCode)
				{
					case 9999:
					    setResult(resultCode);
					    finish();
					    break;
					case 6060:
                        setResult(resultCode);
                        finish();
                        break;				
					 default:
				         break;
				}
		}   
    }
}
