/*
 * Shows one day of healthy-habit rows, each a run of up to eight dots; the user taps dots to set a
 * count for each row, and the counts are saved to a web service. The int array checks holds one
 * count per row, at index row type - 1. loadChecks fills it from the cached tracker day,
 * loadCheckLayout paints each row from it, and setCheck changes it on taps and marks the screen
 * dirty. The arrows move the displayed date, fetching the day with command 18 unless
 * updateTrackerDay can use a cached one. Saves post command 23, and TaskHandler compares each
 * reply's number with the ids that postCommand returned to decide whether to reload, move the date
 * or close. refreshBadge compares the counts with each row's target and stores a badge string in
 * shared preferences.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.model.WWTaskHandler;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.model.HealthCheckEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Unsaved taps exist only in checks and Dirty. Every save path clears Dirty right after posting,
 * so the screen counts as clean while the save is still in flight.
 */
public class WWHealthyChecks extends WWActivity {
	/**
	 * Shown instead of any save or date change when there is no connectivity; its OK button only
	 * closes it.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Shown instead of saving when DisplayDate lies after the current time.
	 */
	private AlertDialog.Builder futurebuilder;
	/**
	 * DisplayDate in yyyy-MM-dd form. It is sent as the date of day fetches, passed to
	 * updateTrackerDay, and used as the save date when no tracker day is loaded.
	 */
	private String DisplayDateText = "";
	/**
	 * Null until onCreate sets it. PreviousDate, NextDate and the save replies then change it in
	 * place.
	 */
	private Date DisplayDate = null;
	/**
	 * Default locale array with ten row types. loadChecks resets every entry except the -1 ones,
	 * so indices 4 and 5 stay -1 unless the web service supplies values for them.
	 */
	private int[] checks = {0,0,0,0,-1,-1,0,0,0,0};
	/**
	 * Spain's array, where only index 4 starts at -1. It is assigned to checks by reference, so
	 * loads and taps write into this final array itself.
	 */
	private final int[] checkses = {0,0,0,0,-1,0,0,0,0,0};
	/**
	 * Australia's array has eleven entries, so row type 11 maps to index 10.
	 */
	private final int[] checksau = {0,0,0,0,0,0,0,0,0,0,0};

	/**
	 * Row layouts found by LoadHealthChecks. Which hcrow id each one holds depends on the locale
	 * branch taken, and the country visibility rules at the end of that method act on these
	 * fields.
	 */
	private RelativeLayout wrkLayoutWater;
	private RelativeLayout wrkLayoutVitamin;
	private RelativeLayout wrkLayoutVeggi;
	private RelativeLayout wrkLayoutVeggies;
	private RelativeLayout wrkLayoutMilk;
	private RelativeLayout wrkLayoutOil;
	private RelativeLayout wrkLayoutActivity;
   
    
	/**
	 * The ids returned by postCommand for each kind of save. TaskHandler compares a reply's
	 * command number with them to tell the toolbar save, the arrow saves and the leaving save
	 * apart. All start at 0, and refreshAfterDateSwitch treats a nonzero SaveDataLeaving as a
	 * pending exit.
	 */
	private int SaveData;

	private int SaveDataPrev;
	private int SaveDataNext;
	private int SaveDataLeaving;
	
	/**
	 * The last save command and its result. Day fetches use local variables instead.
	 */
	private WWCommand wrkCommand;
	private WWCommandResult wrkCommandResult;
	int GetLightTrackerDay = 1;
	/**
	 * Overwritten with the id of each day fetch posted by PreviousDate, NextDate and Refresh.
	 * TaskHandler treats a reply with this id as a finished fetch.
	 */
	int GetLightTrackerWeek = 2;
	/**
	 * Set by any dot tap and cleared by every save attempt or declined save. While it is true, the
	 * arrows and the back key ask before leaving the day, and onResume does not reload.
	 */
	private boolean Dirty = false;
	/**
	 * Set once an arrow save has moved DisplayDate. The next fetch reply then fetches the new date
	 * if it is not cached.
	 */
	private boolean FetchNewDate = false;
	/**
	 * Custom action-bar view holding the arrows and the title. The setTitle overrides write into
	 * it, so it must be inflated before LoadHealthChecks runs.
	 */
	View customActionBarView;
	/**
	 * One progress dialog, reused for the saving, changing-day and updating messages.
	 */
	ProgressDialog lastDialog;
	
	/**
	 * Titles the screen with DisplayDate, picks the locale's count array, fills it and binds each
	 * row layout to a row type. Every loadCheckLayout call reads checks, so loadChecks must run
	 * before any of them.
	 */
	public void LoadHealthChecks()
	{
        SimpleDateFormat df1 = LocaleUtil.getLongDateFormat(this);
		String tmpstr = ""+df1.format(DisplayDate);
		setTitle(tmpstr);
		
		// The array is swapped before loadChecks, so the reset and the fill act on the locale
		// array. In other locales the array assigned earlier stays in place.
		if (LocaleUtil.isAustralia(getApplicationContext())) {
			checks = checksau;
		} else if (LocaleUtil.isSpain(getApplicationContext())) {
			checks = checkses;
		}

		// populate check values as read from the entry
		loadChecks(checks);

		// The type passed to loadCheckLayout decides both the checks index and the tip shown, so
		// in this branch hcrow5 reads checks[5] as type 6 and hcrow11 reads checks[10] as type 11.
		if ( LocaleUtil.isAustralia( getBaseContext() ) ) {
			wrkLayoutVeggies = (RelativeLayout) findViewById(R.id.hcrow2);
			loadCheckLayout(wrkLayoutVeggies, 2);

			wrkLayoutVeggi = (RelativeLayout) findViewById(R.id.hcrow3);
			loadCheckLayout(wrkLayoutVeggi, 3);
			
			wrkLayoutWater = (RelativeLayout) findViewById(R.id.hcrow4);
			loadCheckLayout(wrkLayoutWater, 4);
			
			wrkLayoutMilk	= (RelativeLayout) findViewById(R.id.hcrow5);
			loadCheckLayout(wrkLayoutMilk, 6);

			wrkLayoutOil = (RelativeLayout) findViewById(R.id.hcrow7);
			loadCheckLayout(wrkLayoutOil, 7);
			
			wrkLayoutActivity = (RelativeLayout) findViewById(R.id.hcrow8);
			loadCheckLayout(wrkLayoutActivity, 8);
			
			wrkLayoutVitamin	= (RelativeLayout) findViewById(R.id.hcrow11);
			loadCheckLayout(wrkLayoutVitamin, 11);
		} else if (LocaleUtil.isSpain(getBaseContext())) {	   
		    wrkLayoutMilk	= (RelativeLayout) findViewById(R.id.hcrow2);
		    loadCheckLayout(wrkLayoutMilk, 2);

		    wrkLayoutVeggies = (RelativeLayout) findViewById(R.id.hcrow3);
		    loadCheckLayout(wrkLayoutVeggies, 3);
		    
		    wrkLayoutWater = (RelativeLayout) findViewById(R.id.hcrow4);
		    loadCheckLayout(wrkLayoutWater, 6);

		    wrkLayoutOil = (RelativeLayout) findViewById(R.id.hcrow7);
		    loadCheckLayout(wrkLayoutOil, 7);	   		   
		} else {
			// Default branch for every other locale. hcrow1 and hcrow4 are always bound, and rows
			// 9 and 10 are collapsed at the end.
			wrkLayoutWater = (RelativeLayout) findViewById(R.id.hcrow1);
			loadCheckLayout(wrkLayoutWater, 1);
			
			wrkLayoutVitamin	= (RelativeLayout) findViewById(R.id.hcrow4);
			loadCheckLayout(wrkLayoutVitamin, 4);

			// For both Belgian locales, rows hcrow4 and hcrow8 are collapsed. INVISIBLE alone
			// would keep their space, so the height is forced to 0 and the dividers are set to
			// GONE.
			if ( LocaleUtil.isFrenchBelgium(getBaseContext()) || LocaleUtil.isFlemishBelgium( getBaseContext()) ) {
				wrkLayoutVitamin = (RelativeLayout) findViewById(R.id.hcrow4);
				wrkLayoutVitamin.setVisibility(View.INVISIBLE);
				wrkLayoutVitamin.getLayoutParams().height = 0;
				findViewById( R.id.hcrow4_divider ).setVisibility(View.GONE);

				wrkLayoutActivity = (RelativeLayout) findViewById(R.id.hcrow8);
				wrkLayoutActivity.setVisibility(View.INVISIBLE);
				wrkLayoutActivity.getLayoutParams().height = 0;
				findViewById( R.id.hcrow8_divider ).setVisibility(View.GONE);
			} else {
				wrkLayoutMilk	= (RelativeLayout) findViewById(R.id.hcrow2);
				loadCheckLayout(wrkLayoutMilk, 2);
			
				wrkLayoutActivity = (RelativeLayout) findViewById(R.id.hcrow8);
				loadCheckLayout(wrkLayoutActivity, 8);
			}

			// hcrow2 and hcrow3 are bound here for every locale in this branch, so outside Belgium
			// hcrow2 is bound a second time. That only re-tags and repaints it from the same
			// checks.
			wrkLayoutMilk	= (RelativeLayout) findViewById(R.id.hcrow2);
			wrkLayoutVeggies = (RelativeLayout) findViewById(R.id.hcrow3);
			loadCheckLayout(wrkLayoutVeggies, 3);
			loadCheckLayout(wrkLayoutMilk, 2);
			
			wrkLayoutOil = (RelativeLayout) findViewById(R.id.hcrow7);
			loadCheckLayout(wrkLayoutOil, 7);
			
			// Rows 9 and 10 get zero height in this branch, so they take no room below the other
			// rows.
			RelativeLayout wrkLayout = (RelativeLayout) findViewById(R.id.hcrow9);
			wrkLayout.setVisibility(View.INVISIBLE);
			wrkLayout.getLayoutParams().height = 0;

			RelativeLayout wrkLayout1 = (RelativeLayout) findViewById(R.id.hcrow10);
			wrkLayout1.setVisibility(View.INVISIBLE);
			wrkLayout1.getLayoutParams().height = 0;
	   }

		/**
		 * Disable show Vitamins for DE market
		 */
		if (LocaleUtil.isGermany(getBaseContext())) {
			// The country rules below run after the branch above and use the fields it set. GONE,
			// unlike INVISIBLE, also frees the row's space.
			wrkLayoutVitamin.setVisibility(View.GONE);
			wrkLayoutActivity.setVisibility(View.GONE);
			}
		else if (LocaleUtil.isFrance(getBaseContext())) {
			// Only the third dot of the oil row is hidden. INVISIBLE keeps its space, so the dots
			// after it do not shift.
			RelativeLayout wrkLayout = (RelativeLayout) findViewById(R.id.hcrow7);
			wrkLayout.findViewById(R.id.hchk3).setVisibility(View.INVISIBLE);
			wrkLayoutVitamin.setVisibility(View.GONE);
			wrkLayoutActivity.setVisibility(View.GONE);
			wrkLayoutOil.setVisibility(View.VISIBLE);
		}
		else if (LocaleUtil.isUk(getBaseContext())) {
			// For the UK the activity and vitamin rows are removed and the oil row is kept
			// visible.
			wrkLayoutActivity.setVisibility(View.GONE);
			wrkLayoutVitamin.setVisibility(View.GONE);
			wrkLayoutOil.setVisibility(View.VISIBLE);
		}
		else if (LocaleUtil.isCanada(getBaseContext())) {
			((RelativeLayout) findViewById(R.id.hcrow1)).findViewById(R.id.hchk7).setVisibility(View.INVISIBLE);
			((RelativeLayout) findViewById(R.id.hcrow1)).findViewById(R.id.hchk8).setVisibility(View.INVISIBLE);
			((RelativeLayout) findViewById(R.id.hcrow3)).findViewById(R.id.hchk6).setVisibility(View.INVISIBLE);
			((RelativeLayout) findViewById(R.id.hcrow3)).findViewById(R.id.hchk7).setVisibility(View.INVISIBLE);
			((RelativeLayout) findViewById(R.id.hcrow3)).findViewById(R.id.hchk8).setVisibility(View.INVISIBLE);
			((RelativeLayout) findViewById(R.id.hcrow7)).findViewById(R.id.hchk3).setVisibility(View.INVISIBLE);

			// After the dots of rows 1, 3 and 7 are hidden above, Canada keeps the oil and vitamin
			// rows and removes the activity row.
			wrkLayoutActivity.setVisibility(View.GONE);
			wrkLayoutOil.setVisibility(View.VISIBLE);
			wrkLayoutVitamin.setVisibility(View.VISIBLE);
		}
		else if (LocaleUtil.isNetherlands(getBaseContext())) {
			// For the Netherlands the milk and oil rows are kept and the vitamin and activity rows
			// are removed.
			wrkLayoutMilk.setVisibility(View.VISIBLE);
			wrkLayoutVitamin.setVisibility(View.GONE);
			wrkLayoutOil.setVisibility(View.VISIBLE);
			wrkLayoutActivity.setVisibility(View.GONE);
		}
		else if (LocaleUtil.isSweden(getBaseContext())) {
			// For Sweden the oil row loses only its third dot, as for France, and the vitamin and
			// activity rows are removed.
			wrkLayoutMilk.setVisibility(View.VISIBLE);
			wrkLayoutVitamin.setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.hcrow7)).findViewById(R.id.hchk3).setVisibility(View.INVISIBLE);
			wrkLayoutOil.setVisibility(View.VISIBLE);
			wrkLayoutActivity.setVisibility(View.GONE);
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.healthychecks);
        
        // Receives the replies to every command posted from this screen.
        taskHandler = new WWHealthyChecks.TaskHandler();
        lastDialog = new WWProgressDialog(this);

        // The close button hides the tip panel that showTip, showTipAU and showTipES make visible.
        ImageView wrkImg = (ImageView) findViewById(R.id.btnClose);
        if (wrkImg != null) {
        	wrkImg.setImageResource(R.drawable.btn_close_normal);
    		wrkImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
			       	((RelativeLayout) findViewById(R.id.HCTipsLayout)).setVisibility(View.INVISIBLE);
				}
			});
        }
        
        
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.HCNeedInternet));
        builder.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
        });
        
        futurebuilder = new AlertDialog.Builder(this);
        futurebuilder.setMessage(getString(R.string.HCFuture));
        futurebuilder.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
        });
        
        // Shown when the left arrow is tapped with unsaved taps. OK saves the current day, and the
        // date moves back only when TaskHandler gets the SaveDataPrev reply. No drops the taps and
        // moves back at once.
        final AlertDialog.Builder prevbuilder = new AlertDialog.Builder(this);
        prevbuilder.setTitle(getString(R.string.HCUnsavedTitle));
        prevbuilder.setMessage(getString(R.string.HCUnsavedMessage));
    	prevbuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
	    		Date theDate = new Date();
    			// Only a date on or before now can be saved. A date parsed from yyyy-MM-dd is
    			// midnight of that day, so the current day qualifies. A later date shows
    			// futurebuilder and clears Dirty without saving.
    			int tmpint = DisplayDate.compareTo(theDate);
    			if (tmpint <= 0) {
		    	    wrkCommandResult = new WWCommandResult();
			        wrkCommandResult.setDone(false);
			        wrkCommand = new WWCommand(23, wrkCommandResult);
			        WWWebServices.HealthChecksEntry params = WWApplication.getInstanceWS().new HealthChecksEntry();
			        // The save is sent for the tracker day's ApplicableDate, or DisplayDateText when none is loaded.
			        // The two agree only while the loaded tracker day is the displayed one.
			        params.Date = WWWebServices.getTodayTrackerDay() != null ? WWWebServices.getTodayTrackerDay().ApplicableDate : DisplayDateText;
			        params.checks	= checks;
			    	params.Referrer = "PMHealthChecksController";
			        wrkCommand.setHandler(taskHandler);
			        wrkCommand.setParams(params);
			        // The returned id is kept so TaskHandler can tell this save's reply apart from
			        // the others.
			        SaveDataPrev = WWWebServices.postCommand(wrkCommand);
			        lastDialog.setMessage( getString( R.string.savingHC ) );
			        lastDialog.show();
			    	setDirty(false);
				}
				else {
			    	setDirty(false);
			    	futurebuilder.show();
				}
			}
        });
    	prevbuilder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
		    	// Dirty is cleared before PreviousDate, so the discarded taps cause no further
		    	// prompt.
		    	setDirty(false);
		    	PreviousDate();
			}
        });

        // Same flow as prevbuilder but for the right arrow. Its save id goes into SaveDataNext,
        // and No calls NextDate.
        final AlertDialog.Builder nextbuilder = new AlertDialog.Builder(this);
        nextbuilder.setTitle(getString(R.string.HCUnsavedTitle));
        nextbuilder.setMessage(getString(R.string.HCUnsavedMessage));
    	nextbuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
	    		Date theDate = new Date();
    			int tmpint = DisplayDate.compareTo(theDate);
    			if (tmpint <= 0) {
		    	    wrkCommandResult = new WWCommandResult();
			        wrkCommandResult.setDone(false);
			        wrkCommand = new WWCommand(23, wrkCommandResult);
			        WWWebServices.HealthChecksEntry params = WWApplication.getInstanceWS().new HealthChecksEntry();
			        params.Date = WWWebServices.getTodayTrackerDay() != null ? WWWebServices.getTodayTrackerDay().ApplicableDate : DisplayDateText;
			        params.checks	= checks;
			    	params.Referrer = "PMHealthChecksController";
			        wrkCommand.setHandler(taskHandler);
			        wrkCommand.setParams(params);
			        SaveDataNext = WWWebServices.postCommand(wrkCommand);
			        lastDialog.setMessage( getString( R.string.savingHC ) );
			        lastDialog.show();
			    	setDirty(false);
				}
				else {
			    	setDirty(false);
			    	futurebuilder.show();
				}
			}
        });
    	nextbuilder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
		    	setDirty(false);
		    	NextDate();
			}
        });

	    // DisplayDate is chosen only once per instance. A cached tracker day with a non-empty
	    // ApplicableDate takes priority, otherwise the current time is used. This parse overload
	    // stops after the yyyy-MM-dd part, so any trailing text is ignored, and DisplayDateText is
	    // rebuilt from the parsed date.
	    if (DisplayDate == null)
	    {
		    if (WWWebServices.getTodayTrackerDay() != null && !WWWebServices.getTodayTrackerDay().ApplicableDate.equals("")) {
		    	ParsePosition pos = new ParsePosition(0);
		        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		        DisplayDate = formatter.parse(WWWebServices.getTodayTrackerDay().ApplicableDate, pos);
		        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
				DisplayDateText = ""+df1.format(DisplayDate);
				}
		    else {
				DisplayDate = Calendar.getInstance().getTime();
		        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
				DisplayDateText = ""+df1.format(DisplayDate);
			}
	    }

    	// The custom view replaces the built-in title, which is why both setTitle overrides copy
    	// text into its android.R.id.title view.
    	customActionBarView = getLayoutInflater().inflate( R.layout.custom_date_actionbar, null );
    	getSupportActionBar().setCustomView( customActionBarView, new ActionBar.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER ) );
    	getSupportActionBar().setDisplayShowCustomEnabled( true );
    	getSupportActionBar().setDisplayShowTitleEnabled( false );

    	wrkImg = (ImageView)customActionBarView.findViewById( R.id.leftArrow );        	
	    // Offline, a tap only shows builder. Online with no unsaved taps, the date moves back
	    // after a short vibration. Otherwise prevbuilder asks first.
	    wrkImg.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	// Previous day (normally)
				if (EnvUtil.hasConnectivity(WWHealthyChecks.this)) {
			    	if (!Dirty) {
						UIUtil.vibrate(WWHealthyChecks.this, 50);
			    		PreviousDate();
			    	}
			    	else {
			    		prevbuilder.show();
			    	}
				}
				else {
					builder.show();
				}
			}
	    });
        	
    	wrkImg = (ImageView)customActionBarView.findViewById( R.id.rightArrow );        	
	    // Same gate as the left arrow, but it moves forward through NextDate or nextbuilder.
	    wrkImg.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	// Next day (normally)
				if (EnvUtil.hasConnectivity(WWHealthyChecks.this)) {
			    	if (!Dirty) {
						UIUtil.vibrate(WWHealthyChecks.this, 50);
			    		NextDate();
			    	}
			    	else {
			    		nextbuilder.show();
			    	}
				}
				else {
			    	builder.show();
				}
			}
	    });

	    LoadHealthChecks();
    }
    
    @Override
    public void setTitle(int titleId) {
    	// Copies the resolved string into the custom action bar so the visible title matches.
    	super.setTitle(titleId);
    	setViewText(customActionBarView, android.R.id.title, getString(titleId));
    }

	@Override
	public void setTitle(CharSequence title) {
		// Called by LoadHealthChecks with the formatted date and mirrored into the custom action
		// bar.
		super.setTitle(title);
		setViewText(customActionBarView, android.R.id.title, title.toString());
	}

	/**
	 * Resets every entry other than -1 to 0, then copies each HealthCheckEntry value to index Id -
	 * 1. For example, Id 3 with Value 5 sets checks[2] = 5, and Id 11 is skipped for a ten-entry
	 * array. With no tracker day, HealthyItems or entry list, the array keeps only zeros and its
	 * -1 entries. The method is static and fills the array in place, so refreshBadge can pass its
	 * own array.
	 */
	public static void  loadChecks(int[] checks) {
		// set all the not-used-to-zero
		for (int i = 0; i < checks.length; i++) {
			if (checks[i] != -1) {
				checks[i] = 0;
			}
		}
		
		// load the entry with data from webservice (if exists)
		if (WWWebServices.getTodayTrackerDay() != null && 
				WWWebServices.getTodayTrackerDay().HealthyItems != null && 
				WWWebServices.getTodayTrackerDay().HealthyItems.HealthCheckEntry != null) {
			for (HealthCheckEntry entry: WWWebServices.getTodayTrackerDay().HealthyItems.HealthCheckEntry) {
				int id = entry.Id;
				int val = entry.Value;
				if (id <= checks.length) {
					checks[id - 1] = val;
				}
			}
		}
	}

	/**
	 * Maps dot column 1 to 8 to its view id. Any other column returns -1.
	 */
	public int getColImgId(int col) {
		int result = -1;
		switch (col) {
		case 1:
			result = R.id.hchk1;
			break;
		case 2:
			result = R.id.hchk2;
			break;
		case 3:
			result = R.id.hchk3;
			break;
		case 4:
			result = R.id.hchk4;
			break;
		case 5:
			result = R.id.hchk5;
			break;
		case 6:
			result = R.id.hchk6;
			break;
		case 7:
			result = R.id.hchk7;
			break;
		case 8:
			result = R.id.hchk8;
			break;
		}
		return result;
	}
	
	// toggle on/off the dot at position (col) in the row layout
	public void setCheck(View v) {
		// If the user hits a check box, mark the form as dirty
		setDirty(true);
		// The tapped dot's tag is its column, and its parent row's tag is the row type set by
		// loadCheckLayout, so chkRow is type - 1, an index into checks.
		RelativeLayout mParent   = (RelativeLayout) v.getParent();
		ImageView mImg = (ImageView) v;
		int chkRow = ((Integer) mParent.getTag()).intValue() - 1;
		int chkCol = ((Integer) v.getTag()).intValue();
		ImageView wrkImg;
		
		// Tapping the first dot when the count is already 1 clears the row to 0, so dot 1 works as
		// a toggle, and the end image is hidden.
		if (chkCol == 1 && checks[chkRow] == 1) {
			// special case
			checks[chkRow] = 0;
			mImg.setImageResource(R.drawable.white_dot);
	        wrkImg = (ImageView) mParent.findViewById(R.id.imageon);
	        wrkImg.setVisibility(ImageView.INVISIBLE);
		}
		else {
			// Only the dots between the old and the new count are repainted. For example, count 5
			// and a tap on column 2 turns dots 3 to 5 white. Count 2 and a tap on column 5 turns
			// dots 3 to 5 blue.
			if (checks[chkRow] > chkCol) {
				// less items are now marked as dots
				// paint them white
				for (int i=chkCol+1; i<=checks[chkRow];i++) {
			        wrkImg = (ImageView) mParent.findViewById(getColImgId(i));
					wrkImg.setImageResource(R.drawable.white_dot);
				}
			}
			else if (checks[chkRow] < chkCol) {
				// more items are now marked as dots
				// paint them blue
				for (int i=checks[chkRow]+1; i<=chkCol;i++) {
			        ImageView blueImg = (ImageView) mParent.findViewById(getColImgId(i));
					blueImg.setImageResource(R.drawable.blue_dot);
				}
			}
			
			
			// set the clicked cell as current selection
			checks[chkRow] = chkCol;
			
		    
	        wrkImg = (ImageView) mParent.findViewById(R.id.imageon);
		    // i18n_smiles holds each row's target at the same index. Reaching or passing it shows
		    // the imageon view. With target 6, a tap on column 6 shows it and a tap on column 5
		    // hides it.
		    int[] smiles = getResources().getIntArray(R.array.i18n_smiles);
		    if (chkCol >= smiles[chkRow]) {
		        // row changes to 'smileys'
		        wrkImg.setVisibility(ImageView.VISIBLE);
		    }
		    else {
		        wrkImg.setVisibility(ImageView.INVISIBLE);
		    }
		}
	}

	/**
	 * Binds one row layout to row type inType. Both end images open the locale's tip for that
	 * type. Each of the eight dots gets its column as tag and a setCheck listener, and the dots
	 * are painted from checks[inType - 1]. The row's own tag carries inType so setCheck can find
	 * the index.
	 */
	public void loadCheckLayout(RelativeLayout inLayout, int inType) {
		ImageView wrkImg = (ImageView) inLayout.findViewById(R.id.imageoff);
		wrkImg.setTag(Integer.valueOf(inType));
	    wrkImg.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
				if ( LocaleUtil.isAustralia( getApplicationContext() ) ) {
					showTipAU(v);
				} else if ( LocaleUtil.isSpain( getApplicationContext() ) ) {
					showTipES(v);
				} else {
			    	showTip(v);
				}
			}
	    });

		wrkImg = (ImageView) inLayout.findViewById(R.id.imageon);
		wrkImg.setTag(Integer.valueOf(inType));
	    wrkImg.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
				if ( LocaleUtil.isAustralia( getApplicationContext() ) ) {
					showTipAU(v);
				} else if ( LocaleUtil.isSpain( getApplicationContext() ) ) {
					showTipES(v);
				} else {
			    	showTip(v);
				}
			}
	    });
	    
	    // assign a tag to the toggle row (used below)
	    inLayout.setTag(Integer.valueOf(inType));
	    
	    // loop through all sub items of this layout
	    int i;
	    int topon = 0;
	    // Every column 1 to 8 must exist in the row, since each is looked up, tagged and given a
	    // listener.
	    for (i=1; i<=8; i++) {
	    	ImageView toggleImg = (ImageView) inLayout.findViewById(getColImgId(i));
	    	toggleImg.setTag(Integer.valueOf(i));
	    	toggleImg.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	setCheck(v);
				}
			});
	    	
	    	// topon ends as the highest column within the count. Count 3 paints dots 1 to 3 blue
	    	// and leaves topon at 3, so the next loop whitens dots 4 to 8. A count of 0 or -1
	    	// paints no dot blue, and all eight turn white.
	    	if (checks[inType-1] > 0 && checks[inType-1] >= i) {
	    		// store and from here on, set only dots white
	    		topon = i;
	    		toggleImg.setImageResource(R.drawable.blue_dot);
	    	}
	    }
	    
	    // rest of the dot are white
	    for (i=topon+1; i<=8; i++) {
	    	ImageView toggleImg = (ImageView) inLayout.findViewById(getColImgId(i));
    		toggleImg.setImageResource(R.drawable.white_dot);
	    }
	    
	    // show smile on right?
        wrkImg = (ImageView) inLayout.findViewById(R.id.imageon);
	    
	    int[] smiles = getResources().getIntArray(R.array.i18n_smiles);

	    // Same target test as in setCheck, applied here to the loaded count.
	    if (checks[inType-1] >= smiles[inType-1]) {
	        // row changes to 'smileys'
	        wrkImg.setVisibility(ImageView.VISIBLE);
	    }
	    else {
	        wrkImg.setVisibility(ImageView.INVISIBLE);
	    }
	}

	/**
	 * Fills and shows the shared tip panel for the row type in the tapped image's tag. A type
	 * without a case, such as 5 or 6, still shows the panel with whatever it held before.
	 */
	public void showTip(View v) {
    	ImageView wrkIcon	= (ImageView)findViewById(R.id.HCIcon);    	
    	TextView wrkTitle	= (TextView)findViewById(R.id.HCTitle);
    	TextView wrkTip	= (TextView)findViewById(R.id.HCTips);
       	RelativeLayout wrkLayout	= (RelativeLayout)findViewById(R.id.HCTipsLayout);
       	wrkLayout.setVisibility(View.VISIBLE);

       	int tip = ((Integer) v.getTag()).intValue();
	    switch (tip) {
	    case 1:
	    	// water
	    	wrkIcon.setImageResource(R.drawable.hc_water);
	    	wrkTitle.setText(R.string.HCTip1Title);
        	wrkTip.setText(R.string.HCTip1);
	    	break;
	    case 2:
	    	// milk
	    	wrkIcon.setImageResource(R.drawable.hc_milk);
	    	wrkTitle.setText(R.string.HCTip2Title);
        	wrkTip.setText(R.string.HCTip2);
	    	break;
	    case 3:
	    	// produce
	    	wrkIcon.setImageResource(R.drawable.hc_fruits_veggies);
	    	wrkTitle.setText(R.string.HCTip3Title);
        	wrkTip.setText(R.string.HCTip3);
	    	break;
	    case 4:
	    	// vitamin
	    	wrkIcon.setImageResource(R.drawable.hc_vitamin);
	    	wrkTitle.setText(R.string.HCTip4Title);
        	wrkTip.setText(R.string.HCTip4);
	    	break;
	    case 7:
	    	// oil
	    	wrkIcon.setImageResource(R.drawable.hc_oil);
	    	wrkTitle.setText(R.string.HCTip7Title);
        	wrkTip.setText(R.string.HCTip7);
	    	break;
	    case 8:
	    	// exercise
	    	wrkIcon.setImageResource(R.drawable.hc_activity);
	    	wrkTitle.setText(R.string.HCTip8Title);
        	wrkTip.setText(R.string.HCTip8);
	    	break;
	    }
	}
	
	/**
	 * Australian mapping of row types to tips. Type 6 uses the first tip set, type 4 the fifth and
	 * type 11 the fourth, matching the types bound in LoadHealthChecks.
	 */
	public void showTipAU(View v) {
    	ImageView wrkIcon	= (ImageView)findViewById(R.id.HCIcon);    	
    	TextView wrkTitle	= (TextView)findViewById(R.id.HCTitle);
    	TextView wrkTip	= (TextView)findViewById(R.id.HCTips);
       	RelativeLayout wrkLayout	= (RelativeLayout)findViewById(R.id.HCTipsLayout);
       	wrkLayout.setVisibility(View.VISIBLE);

       	int tip = ((Integer) v.getTag()).intValue();
	    switch (tip) {
	    case 6:
	    	// water
	    	wrkIcon.setImageResource(R.drawable.hc_water);
	    	wrkTitle.setText(R.string.HCTip1Title);
        	wrkTip.setText(R.string.HCTip1);
	    	break;
	    case 2:
	    	// milk
	    	wrkIcon.setImageResource(R.drawable.hc_milk);
	    	wrkTitle.setText(R.string.HCTip2Title);
        	wrkTip.setText(R.string.HCTip2);
	    	break;
	    case 3:
	    	// fruits
	    	wrkIcon.setImageResource(R.drawable.hc_fruits_veggies);
	    	wrkTitle.setText(R.string.HCTip3Title);
	    	wrkTip.setText(R.string.HCTip3);
	    	break;
	    case 4:
		    //vegetables
		    wrkIcon.setImageResource(R.drawable.hc_veggies);
		    wrkTitle.setText(R.string.HCTip5Title);
		    wrkTip.setText(R.string.HCTip5);
		    break;
	    case 7:
	    	// oil
	    	wrkIcon.setImageResource(R.drawable.hc_oil);
	    	wrkTitle.setText(R.string.HCTip7Title);
        	wrkTip.setText(R.string.HCTip7);
	    	break;
	    case 8:
	    	// exercise
	    	wrkIcon.setImageResource(R.drawable.hc_activity);
	    	wrkTitle.setText(R.string.HCTip8Title);
        	wrkTip.setText(R.string.HCTip8);
	    	break;
	    case 11:
	    	// vitamin
	    	wrkIcon.setImageResource(R.drawable.hc_vitamin);
	    	wrkTitle.setText(R.string.HCTip4Title);
        	wrkTip.setText(R.string.HCTip4);
	    	break;
	    }	
	}

	/**
	 * Spanish mapping, covering types 2, 3, 6 and 7, the four types bound for Spain.
	 */
	public void showTipES(View v) {
    	ImageView wrkIcon	= (ImageView)findViewById(R.id.HCIcon);    	
    	TextView wrkTitle	= (TextView)findViewById(R.id.HCTitle);
    	TextView wrkTip	= (TextView)findViewById(R.id.HCTips);
       	RelativeLayout wrkLayout	= (RelativeLayout)findViewById(R.id.HCTipsLayout);
       	wrkLayout.setVisibility(View.VISIBLE);

       	int tip = ((Integer) v.getTag()).intValue();
	    switch (tip) {
	    case 6:
	    	// agua
		    	wrkIcon.setImageResource(R.drawable.hc_water);
		    	wrkTitle.setText(R.string.HCTip1Title);
	        	wrkTip.setText(R.string.HCTip1);
		    	break;
	    case 2:
	    	// milk
	    	wrkIcon.setImageResource(R.drawable.hc_milk);
	    	wrkTitle.setText(R.string.HCTip2Title);
        	wrkTip.setText(R.string.HCTip2);
	    	break;
	    case 3:
	    	// fruits and veggies
	    	wrkIcon.setImageResource(R.drawable.hc_fruits_veggies);
	    	wrkTitle.setText(R.string.HCTip3Title);
        	wrkTip.setText(R.string.HCTip3);
	    	break;
	    case 7:
	    	// oil
	    	wrkIcon.setImageResource(R.drawable.hc_oil);
	    	wrkTitle.setText(R.string.HCTip7Title);
        	wrkTip.setText(R.string.HCTip7);
	    	break;
	    }
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.healthychecks, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The save item takes the same connectivity, date and post steps as the unsaved-changes
		// dialogs. It stores its id in SaveData, so the reply only refetches the same day, and it
		// also records a save tracking event. Other items go straight to the superclass.
		switch(item.getItemId()) {
		case R.id.save:
			if (EnvUtil.hasConnectivity(this)) {
		    	Date theDate = new Date();
	    		int tmpint = DisplayDate.compareTo(theDate);
	    		if (tmpint <= 0) {
			    	wrkCommandResult = new WWCommandResult();
			        wrkCommandResult.setDone(false);
			        wrkCommand = new WWCommand(23, wrkCommandResult);
			        WWWebServices.HealthChecksEntry params = WWApplication.getInstanceWS().new HealthChecksEntry();
			        params.Date = WWWebServices.getTodayTrackerDay() != null ? WWWebServices.getTodayTrackerDay().ApplicableDate : DisplayDateText;
			        params.checks	= checks;
			        params.Referrer = "PMHealthChecksController";
			        wrkCommand.setHandler(taskHandler);
			        wrkCommand.setParams(params);
			        SaveData = WWWebServices.postCommand(wrkCommand);
			        lastDialog.setMessage( getString( R.string.savingHC ) );
			        lastDialog.show();
			    	setDirty(false);
			        WWApplication.getOmniture().trackHealthyChecksSaveEvent();
			    }
			    else {
		    		setDirty(false);
			    	futurebuilder.show();
			    }
			}
			else
			{
				builder.show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Receives command replies and routes them by the command number in the message data.
     */
    public class TaskHandler extends WWTaskHandler
    {
        @Override
        public void handleMessage(Message msg)
        {
        	// Once the screen is dismissed or finishing, a reply only closes the progress dialog
        	// and skips the superclass handling.
        	if ((isDismissed()) || isFinishing()) {
		        if ( (null != lastDialog) && lastDialog.isShowing() )
		        {
		        	lastDialog.dismiss();
		        }
        	}
        	else {
				int tasknum = msg.getData().getInt("command");
	            if (tasknum == GetLightTrackerWeek)
	            {
	            	// The reply to a day fetch makes that day current. The screen then reloads or,
	            	// after a leaving save, closes. After an arrow save the fetch was for the saved
	            	// day, so the new date is fetched next when it is not cached.
	            	if (!WWWebServices.updateTrackerDay(DisplayDateText) && FetchNewDate) {
	            		// The flag is cleared before Refresh, so the reply to this second fetch
	            		// goes to refreshAfterDateSwitch instead of chaining again.
	            		FetchNewDate = false;
	            		Refresh();
	            	} else {
	            		FetchNewDate = false;
	            		refreshAfterDateSwitch();
	            	}
	            } else if (tasknum == SaveData) {
	            	// A toolbar save keeps the date and refetches that same day.
	            	lastDialog.cancel();
	            	Refresh();
	            } else if (tasknum == SaveDataPrev) {
	            	// Refresh refetches the saved day before the date moves back. The fetch's
	            	// completion makes the new date current, fetching it when it is not cached.
	            	lastDialog.cancel();
	            	Refresh();
	            	
			    	// Refresh has just posted the fetch for the saved day, so by the time its
			    	// reply arrives DisplayDateText already names the day before.
			    	int gday = DisplayDate.getDate();
			    	// day 0 rolls back to the last day of the previous month
			    	DisplayDate.setDate(gday-1);
			        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
					DisplayDateText = ""+df1.format(DisplayDate);
					FetchNewDate = true;
	            } else if (tasknum == SaveDataLeaving) {
	            	// The leaving save refetches the day. FetchNewDate is false here, so that
	            	// fetch's reply reaches refreshAfterDateSwitch, which finishes the activity
	            	// because SaveDataLeaving is now nonzero.
	            	lastDialog.cancel();
	            	Refresh();
	            } else if (tasknum == SaveDataNext) {
	            	// Mirror of the SaveDataPrev case, moving one day forward instead.
	            	lastDialog.cancel();
	            	Refresh();

			    	int gday = DisplayDate.getDate();
					if (gday == 365) {
						DisplayDate.setYear(DisplayDate.getYear()+1);
						DisplayDate.setDate(1);
			    	}
			    	else {
			    		DisplayDate.setDate(gday+1);
			    	}
			        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
					DisplayDateText = ""+df1.format(DisplayDate);
					FetchNewDate = true;
	            }
	            // Every routed reply is then passed on to WWTaskHandler's own handling.
	            super.handleMessage(msg);
        	}
        }
    } 

	/**
	 * Moves DisplayDate back one day in place. It then either loads the cached day at once or
	 * posts a command 18 fetch and shows the changing-days dialog until TaskHandler gets the
	 * reply.
	 */
	public void PreviousDate() {
    	int gday = DisplayDate.getDate();
    	// day 0 rolls back to the last day of the previous month
    	DisplayDate.setDate(gday-1);
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
		DisplayDateText = ""+df1.format(DisplayDate);
		// A true result skips the request and reloads straight away. False posts a fetch for
		// DisplayDateText.
		if (!WWWebServices.updateTrackerDay(DisplayDateText)) {
	        WWCommandResult wrkCommandResult = new WWCommandResult();
	        wrkCommandResult.setDone(false);
	    	WWCommand wrkCommand = new WWCommand(18, wrkCommandResult);
	    	DateEntry params = new DateEntry();
			params.Date = DisplayDateText;
	    	wrkCommand.setParams(params);
	        wrkCommand.setHandler(taskHandler);
	        GetLightTrackerWeek = WWWebServices.postCommand(wrkCommand);
	        // Crash protection.
	        if ( !isFinishing() )
	        {
	        	lastDialog.setMessage( getString( R.string.healthychecks_changing_days ));
	        	lastDialog.show();
	        }
    	}
		else {
			refreshAfterDateSwitch();
		}
	}
	
	/**
	 * Moves DisplayDate forward one day in place. setDate past the month's end rolls into the next
	 * month, so day 31 + 1 in a 31-day month becomes day 1 of the following month. The rest
	 * matches PreviousDate.
	 */
	public void NextDate() {
    	int gday = DisplayDate.getDate();
		if (gday == 365) {
			DisplayDate.setYear(DisplayDate.getYear()+1);
			DisplayDate.setDate(1);
    	}
    	else {
    		DisplayDate.setDate(gday+1);
    	}
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
		DisplayDateText = ""+df1.format(DisplayDate);
		if (!WWWebServices.updateTrackerDay(DisplayDateText)) {
	        WWCommandResult wrkCommandResult = new WWCommandResult();
	        wrkCommandResult.setDone(false);
	    	WWCommand wrkCommand = new WWCommand(18, wrkCommandResult);
	    	DateEntry params = new DateEntry();
			params.Date = DisplayDateText;
	    	wrkCommand.setParams(params);
	        wrkCommand.setHandler(taskHandler);
	        GetLightTrackerWeek = WWWebServices.postCommand(wrkCommand);
	        // Crash protection.
	        if ( !isFinishing() )
	        {
	        	lastDialog.setMessage( getString( R.string.healthychecks_changing_days ));
	        	lastDialog.show();
	        }
    	}
		else {
			refreshAfterDateSwitch();
		}
	}
	
	/**
	 * Always refetches the displayed day, unlike the date moves, which try the cache first. The
	 * reply reloads the screen through TaskHandler.
	 */
	public void Refresh() {
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
		DisplayDateText = ""+df1.format(DisplayDate);
        WWCommandResult wrkCommandResult = new WWCommandResult();
        wrkCommandResult.setDone(false);
    	WWCommand wrkCommand = new WWCommand(18, wrkCommandResult);
    	DateEntry params = new DateEntry();
		params.Date = DisplayDateText;
    	wrkCommand.setParams(params);
        wrkCommand.setHandler(taskHandler);
        GetLightTrackerWeek = WWWebServices.postCommand(wrkCommand);
        // Crash protection.
        if ( !isFinishing() )
        {
        	lastDialog.setMessage( getString( R.string.updatingHC ));
        	lastDialog.show();
        }
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	if (!Dirty && WWWebServices.getTodayTrackerDay() != null) {
    		// Reload page when user navigates back to it
    		LoadHealthChecks();
    	}
    }

    /**
     * Runs once the displayed day is current. A nonzero SaveDataLeaving means a leaving save has
     * completed, so the activity closes. Otherwise the rows are repainted before the progress
     * dialog is cancelled.
     */
    public void refreshAfterDateSwitch() {
    	// Check if we want to refresh the page, or we want to finish() it
    	
    	// Check if we are here because we wanted to leave
    		if (SaveDataLeaving != 0) {
    			// End of the line! We are unloading this page
                if ( !isFinishing() && (null != lastDialog) && lastDialog.isShowing() )
                {
                	lastDialog.cancel();
                }
                finish();
    		}
    		else {
    			LoadHealthChecks();
                if ( !isFinishing() && (null != lastDialog) && lastDialog.isShowing() )
                {
                	lastDialog.cancel();
                }
    		}
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
			switch ( event.getKeyCode() ) {
			case KeyEvent.KEYCODE_BACK:
				if ( !event.isCanceled() ) {
					// With unsaved taps, No finishes without saving. Yes saves with
					// SaveDataLeaving as the id, so the activity closes once the refetch after the
					// save completes. A future date only shows futurebuilder and stays open.
					if (Dirty) {
				        final AlertDialog.Builder prevbuilder = new AlertDialog.Builder(this);
				        prevbuilder.setTitle(R.string.HCUnsavedTitle);
				        prevbuilder.setMessage(R.string.HCUnsavedMessage);
				        prevbuilder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
				        });
				        prevbuilder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (EnvUtil.hasConnectivity(WWHealthyChecks.this)) {
							    	Date theDate = new Date();
						    		int tmpint = DisplayDate.compareTo(theDate);
						    		if (tmpint <= 0) {
								    	wrkCommandResult = new WWCommandResult();
								        wrkCommandResult.setDone(false);
								        wrkCommand = new WWCommand(23, wrkCommandResult);
								        WWWebServices.HealthChecksEntry params = WWApplication.getInstanceWS().new HealthChecksEntry();
								        params.Date = WWWebServices.getTodayTrackerDay() != null ? WWWebServices.getTodayTrackerDay().ApplicableDate : DisplayDateText;
								        params.checks	= checks;
								        params.Referrer = "PMHealthChecksController";
								        wrkCommand.setHandler(taskHandler);
								        wrkCommand.setParams(params);
								        SaveDataLeaving = WWWebServices.postCommand(wrkCommand);
								        lastDialog.setMessage( getString( R.string.savingHC ) );
								        lastDialog.show();
								    	setDirty(false);
								    }
								    else {
								    	setDirty(false);
								    	futurebuilder.show();
								    }
								}
								else {
							        // A local builder with the noInternet message is used here,
							        // not the builder field.
							        AlertDialog.Builder builder = new AlertDialog.Builder(WWHealthyChecks.this);
							        builder.setMessage(getString(R.string.noInternet));
							        builder.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
										}
							        });
							        builder.show();
								}
					        }
				        });
						prevbuilder.show();
					}
					else {
						finish();
					}
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

    private void setDirty(boolean val) {
    	Dirty = val;
    }
    
	/**
	 * Builds a fresh default array, so the badge is worked out without touching any screen's
	 * checks.
	 */
	public static boolean refreshBadge(Context context) {
		final int[] checks = {0,0,0,0,-1,-1,0,0,0,0}; 
		WWHealthyChecks.loadChecks(checks);
		return refreshBadge(context, checks);
	}

	/**
	 * The badge is shown only when every considered row whose count is not -1 has reached its
	 * target. The last two entries are never checked, so a ten-entry array tests indices 0 to 7.
	 * The result is also returned.
	 */
	public static boolean refreshBadge(Context context, final int[] checks) {
		boolean showBadge = true;
		
	    int[] smiles = context.getResources().getIntArray(R.array.i18n_smiles);

	    for (int i=0; i < checks.length-2; i++) {
	    	if (checks[i] != -1) {
	    		if (checks[i] < smiles[i]) {
	    			showBadge = false;
	    		}
	    	}
	    }
	    if (showBadge) {
	        // Preferences named after this class hold the fixed marker string while the badge
	        // shows. commit writes synchronously before returning.
	        final SharedPreferences.Editor editor = context.getSharedPreferences(WWHealthyChecks.class.getName(), Context.MODE_PRIVATE).edit();
	        editor.putString("badge_preference", "red,&#10004;");
	        editor.commit();
	    	return true;
	    }
	    else {
	        // An empty badge_preference is stored when any considered row is below its target.
	        final SharedPreferences.Editor editor = context.getSharedPreferences(WWHealthyChecks.class.getName(), Context.MODE_PRIVATE).edit();
	        editor.putString("badge_preference", "");
	        editor.commit();
	    	return false;
	    }
	}
}
