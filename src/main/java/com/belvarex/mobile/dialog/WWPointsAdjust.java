/*
 * Lets the member view and change one weekly points figure, either the weekly allowance or the
 * daily target, chosen by an intent extra. It reads the current week header and subtracts any
 * stored adjustment to recover the default value. It then offers a default radio button and an
 * adjusted one whose value comes from a number picker dialog. On confirmation it posts a command
 * that carries the adjustment as a difference from the default. When TaskHandler receives the
 * message for that command, it posts a second command to reload the tracker day, then shows a
 * success alert and closes. Field newval holds the pending absolute value shared by the click
 * handlers, the picker listener and the confirm step.
 */
package com.belvarex.mobile.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WebBrowser;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

public class WWPointsAdjust extends Activity
{
	/**
	 * Progress dialog shown while commands run; it also serves as the context for every alert
	 * builder here.
	 */
	ProgressDialog lastDialog;
	int defaultweight;
	/**
	 * The starting values are overwritten by the ids that postCommand returns, and TaskHandler
	 * matches the incoming "command" value against these fields.
	 */
	int SetPointsAdjustmentCommand = 1;
	int TrackerInfoCommand = 2;
	/**
	 * After onCreate, dpa and wpt hold the default values as decimal strings, and dpaadjust and
	 * wptadjust hold the stored adjustments.
	 */
	String dpa = "";
	String wpt = "";
	String dpaadjust = "";
	String wptadjust = "";
	/**
	 * Absolute value to apply, not a difference; the difference is computed only when the member
	 * confirms.
	 */
	String newval = "";
	boolean IsWpt = false;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WWApplication.forceLocale();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WWApplication.forceLocale();
		RelativeLayout nlayoutview = new RelativeLayout(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pointsadjust, nlayoutview, true);
        setContentView(nlayoutview);
               
		taskhandler = new TaskHandler();
		
		lastDialog = new WWProgressDialog(this);
		
		Intent intent = getIntent();
		// Any value other than "wpt" selects the daily target; the extra must be present, since
		// equals is called on it.
		String wt = intent.getStringExtra(getPackageName()+".pointsadjust");
		if (wt.equals("wpt"))
			IsWpt = true;		
		
		// Without a loaded week header there is nothing to adjust, so the activity closes before
		// any view is wired.
		if ((WWWebServices.getTodayTrackerWeek() == null) || (WWWebServices.getTodayTrackerWeek().WeekHeader == null)) {
			finish();
			return;
		}
		// These header values are treated as totals that include any stored adjustment; dpaold and
		// wptold keep the totals for the adjusted label.
		int dpaold = WWWebServices.getTodayTrackerWeek().WeekHeader.PointsTarget.getValue();
		dpa = String.valueOf(dpaold);
		int wptold = WWWebServices.getTodayTrackerWeek().WeekHeader.ProgramPointsAllowance.getValue();
		wpt = String.valueOf(wptold);
		if (IsWpt)
		{
			newval = wpt;
		}
		else
		{
			newval = dpa;
		}
		dpaadjust = String.valueOf(WWWebServices.getTodayTrackerWeek().WeekHeader.DPT_Adjustment.getValue());
		wptadjust = String.valueOf(WWWebServices.getTodayTrackerWeek().WeekHeader.WPA_Adjustment.getValue());
		
		// Example: a target of 30 with a stored adjustment of 4 gives a default of 26; a zero
		// adjustment is skipped, which equals subtracting nothing.
		if (!dpaadjust.equals("0"))
		{
			int wrk = Integer.parseInt(dpaadjust);
			defaultweight = wrk;
			int old = Integer.parseInt(dpa);
			dpa = "" + (old - wrk);
		}
		if (!wptadjust.equals("0"))
		{
			int wrk = Integer.parseInt(wptadjust);
			int old = Integer.parseInt(wpt);
			wpt = "" + (old - wrk);
		}
		
		// userAdjusted records whether the header flags a stored adjustment for the figure being
		// edited.
		boolean userAdjusted = false;
		RadioButton rbtn;
    	
    	TextView tv = (TextView) findViewById(R.id.titletext);
        if (IsWpt)
        {
        	tv.setText(R.string.wpttext);
        	rbtn = (RadioButton) findViewById(R.id.radiodefault);
        	rbtn.setText(getString(R.string.wwdefault) + " " +  wpt);
        	
        	if (WWWebServices.getTodayTrackerWeek().WeekHeader.IS_WPA_Adjusted)
        	{
        		userAdjusted = true;        		
        	}
        }
        else
        {
        	tv.setText(R.string.dpatext);
        	rbtn = (RadioButton) findViewById(R.id.radiodefault);
        	rbtn.setText(getString(R.string.wwdefault) + " " +  dpa);
        	
        	if (WWWebServices.getTodayTrackerWeek().WeekHeader.IS_DPT_Adjusted)
        	{
        		userAdjusted = true;        		
        	}
        }
        // Choosing the default resets the adjusted label to its bare text and returns newval to
        // the default.
        rbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton rbtn = (RadioButton) findViewById(R.id.radioadjusted);			
				String wrkstr = getString(R.string.adjustedamount);
				rbtn.setText(wrkstr);
				if (IsWpt)
					newval = wpt;
				else
					newval = dpa;
			}});
        
		rbtn = (RadioButton) findViewById(R.id.radioadjusted);
    	// With a stored adjustment the adjusted option starts checked and shows the total, for
    	// example 30, with newval set to that total so an unchanged submit resends the same
    	// difference.
    	if (userAdjusted)
    	{
    		rbtn.setChecked(true);
    		String wrkstr = getString(R.string.adjustedamount);
    		if (IsWpt)
    		{
    			wrkstr += " "+wptold;
            	newval = "" + wptold;
    		}
    		else
    		{
    			wrkstr += " " + dpaold;
            	newval = "" + dpaold;
    		}
    		rbtn.setText(wrkstr);
    	}
        // showDialog(0) builds the picker once through onCreateDialog and reuses it on later taps.
        rbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(0);
			}});
		boolean etools = false;
		// The roles string is searched case-insensitively for "etools" to pick the explanatory
		// text.
		if (WWApplication.getMemberUser().getRoles().toLowerCase().indexOf("etools") != -1)
			etools = true;
        TextView wrkTxt = (TextView)findViewById(R.id.usertext);
        Button wrkBtn = (Button) findViewById(R.id.learnmore);
        wrkBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String url = Host.WWW.getUrl(getString(R.string.i18n_learnmore_url));

				// In UK allowance mode the link opens in an external app; otherwise it opens in
				// the in-app WebBrowser with request code 2000.
				if (LocaleUtil.isUk(WWPointsAdjust.this) && IsWpt) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(), WebBrowser.class);
					intent.putExtra("url", url);
					startActivityForResult(intent, 2000);
				}
			}
        });
        if (etools)
        {
        	wrkTxt.setText(R.string.etoolsadjusted);
        	if (LocaleUtil.isNetherlands(this))
        	{
        		wrkBtn.setTextSize(11);
        	}
        }
        else
        	wrkTxt.setText(R.string.onlineadjusted);
        
        Button wrkBtn1 = (Button) findViewById(R.id.cancelbtn);
        wrkBtn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
					finish();
			}});
        
		Button wrkBtn2 = (Button) findViewById(R.id.okbtn);
		wrkBtn2.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When offline, only a notice is shown and nothing is posted.
				if (EnvUtil.hasConnectivity(WWPointsAdjust.this) == false)
				{
			    	AlertDialog.Builder dialog = new AlertDialog.Builder(lastDialog.getContext());
					dialog.setMessage(getString(R.string.noInternet));
					dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					dialog.setTitle("");
					dialog.show();
				}
				else
				{		    	
				    	AlertDialog.Builder dialog = new AlertDialog.Builder(lastDialog.getContext());
				    	// For French Belgium, the text from character 50 to two before its end is
				    	// italicised, so the message must be longer than 52 characters; the 1.0
				    	// scale leaves the width unchanged.
				    	if (LocaleUtil.isFrenchBelgium(WWPointsAdjust.this)){
				    		String Areyousurepointsadjust = getString(R.string.areyousurepointsadjust);
				    		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(getString(R.string.areyousurepointsadjust));
							StyleSpan span = new StyleSpan(Typeface.ITALIC);
							ScaleXSpan span1 = new ScaleXSpan(1.0f);
							ssBuilser.setSpan(span, 50, (Areyousurepointsadjust.length() - 2), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							ssBuilser.setSpan(span1, 50, (Areyousurepointsadjust.length() - 2), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				    		dialog.setMessage(ssBuilser);
				    	}
				    	else{
				    		dialog.setMessage(getString(R.string.areyousurepointsadjust));
				    	}
				    	
				    	// The positive button carries the cancel label and does nothing; only the
				    	// negative button, labelled ok, submits.
				    	dialog.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				    	
						dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
						    	// Both differences start from the stored adjustments, so the
						    	// figure not being edited is resent unchanged.
						    	WWCommandResult wrkCommandResult = new WWCommandResult();
								wrkCommandResult.setDone(false);
								WWCommand wrkCommand = new WWCommand(58, wrkCommandResult);
				                WWWebServices.PointsEntry wparams = WWApplication.getInstanceWS().new PointsEntry();
				                wparams.DPT = dpaadjust;
				                wparams.WPA = wptadjust;
				                // The edited figure is sent as newval minus the default; for
				                // example, a default of 26 and a picked 29 give "3".
				                if (IsWpt)
				                {
					                int target = Integer.parseInt(wpt);
					                int newint = Integer.parseInt(newval);
					                wparams.WPA = "" + (newint - target);
				                }
				                else
				                {
				                	int target = Integer.parseInt(dpa);
				                	int newint = Integer.parseInt(newval);
				                	wparams.DPT = "" + (newint - target);
				                }
				                RadioButton wrkBtn = (RadioButton) findViewById(R.id.radiodefault); 
								// A checked default option forces that difference to "0", which
								// clears the adjustment whatever newval holds.
								if (wrkBtn.isChecked())
								{
									if (IsWpt)
										 wparams.WPA = "0";
									else
									     wparams.DPT = "0";
								}
				                wparams.Referrer = "PMTrackerController";
								wrkCommand.setParams(wparams);
								wrkCommand.setHandler(taskhandler);
								// The returned id replaces SetPointsAdjustmentCommand so the
								// handler can recognise the reply; the progress dialog stays up
								// through the follow-up reload.
								SetPointsAdjustmentCommand = WWWebServices.postCommand(wrkCommand);
								lastDialog.setMessage(getString(R.string.settingpoints));
								lastDialog.show();
							}
						});
						dialog.setTitle("");
						dialog.show();
				}
			}});
    }

	TaskHandler taskhandler;
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Only id 0 builds a dialog; any other id returns null.
		NumberPickerDialog dialog = null;
	    switch(id) 
	    {
	        case 0:
	        	int ceil = 0;
	        	int floor = 0;
	        	int plus = 1;
	        	int minus = 1;
	        	int hardce = 0;
	        	int hardfl = 0;
	        	int dpaint = 0;
	        	int wptint = 0;
	        	int initialNumber = 0;
	        	if (IsWpt)
	        	{
	        		// The allowance picker runs from 0 to 49 and starts at the default.
	        		wptint = Integer.parseInt(wpt);
	        		ceil = 49;
	        		floor = 0;
	        		initialNumber = wptint;
	        		// When no adjustment is stored, the pending value is reset here, only when the
	        		// dialog is first built, not on every showing.
	        		if (!WWWebServices.getTodayTrackerWeek().WeekHeader.IS_WPA_Adjusted)
	        			newval = wpt;
	        	}
	        	else
	        	{
	        		// For the daily target, the step sizes and hard bounds depend on the
	        		// maintenance flag and the nursing status; statuses other than 0, 5 and 10
	        		// keep steps of 1 and zero hard bounds.
	        		if (WWApplication.getMemberUser().isIsInMaintenance())
	        		{
		        		switch (WWApplication.getMemberUser().getNursingStatus())
		        		{
		        			case 0:minus = plus = 6;hardce = 77;hardfl = 26;break;
		        			case 5:minus = plus = 6;hardce = 84;hardfl = 33;break;
		        			case 10:minus = plus = 6;hardce = 91;hardfl = 40;break;
		        		}
	        		}	        	
	        		else
	        		{
		        		switch (WWApplication.getMemberUser().getNursingStatus())
		        		{
		        			case 0:minus = plus = 3;hardce = 71;hardfl = 26;break;
		        			case 5:minus = plus = 3;hardce = 78;hardfl = 33;break;
		        			case 10:minus = plus = 3;hardce = 85;hardfl = 40;break;
		        		}
	        		}
	        		dpaint = Integer.parseInt(dpa);
	        		// Example: not in maintenance, status 0 and a default of 30 give floor 27 and
	        		// ceiling 38, both inside the bounds of 26 and 71.
	        		floor = (dpaint - minus);
	        		ceil = (dpaint + plus + 5);
        			if (ceil > hardce)
        				ceil = hardce;
	        	    if (floor < hardfl)
	        	    	floor = hardfl;
	        		initialNumber = dpaint;
	        		if (!WWWebServices.getTodayTrackerWeek().WeekHeader.IS_DPT_Adjusted)
	        			newval = dpa;
	        	}
        		// Only the allowance picker accepts typed input.
        		dialog = new NumberPickerDialog(this, new DialogSetListener(), R.string.selectvalue, floor, ceil, initialNumber).setEditable(IsWpt);
	            break;
	    }
		return dialog;
	}
	
	/**
	 * Stores the picked number as newval, checks the adjusted option and appends the number to its
	 * label.
	 */
	private class DialogSetListener implements NumberPickerDialog.OnDialogSetListener {
	    @Override
	    public void onDialogSet(int number) {
	    	newval = String.valueOf(number);
			RadioButton rbtn = (RadioButton) findViewById(R.id.radioadjusted);
			rbtn.setChecked(true);
			String wrkstr = getString(R.string.adjustedamount);
			wrkstr += " "+number;
        	rbtn.setText(wrkstr);
	    }
	}	
	
    /**
     * Each message names its command through the "command" int in its data bundle; the settings
     * reply triggers the tracker reload, and the reload reply shows the success alert.
     */
    public class TaskHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            int tasknum = msg.getData().getInt("command");
            if (tasknum == TrackerInfoCommand)
            {
            	// No alert is shown for an activity that is already finishing.
            	if (!isFinishing())
            	{
	            	AlertDialog.Builder dialog = new AlertDialog.Builder(lastDialog.getContext());
	            	String tstr = getString(R.string.pointsadjustSetOK);
	            	if (LocaleUtil.isFrenchBelgium(WWPointsAdjust.this)){
			    		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(tstr);
						StyleSpan span = new StyleSpan(Typeface.ITALIC);
						ScaleXSpan span1 = new ScaleXSpan(1.0f);
						// For French Belgium, characters 13 to 22 of the success text are
						// italicised.
						ssBuilser.setSpan(span, 13, 22, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						ssBuilser.setSpan(span1, 13, 22, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						dialog.setMessage(ssBuilser);
			    	}
			    	else{
			    		dialog.setMessage(tstr);
			    	}
					
					dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							finish();
						}
					});
					// The progress dialog is cancelled before the success alert appears, and that
					// alert's ok button closes the activity.
					lastDialog.cancel();
					dialog.show();
            	}
            }
            if (tasknum == SetPointsAdjustmentCommand)
            {
		    	WWCommandResult wrkCommandResult = new WWCommandResult();
				wrkCommandResult.setDone(false);
				// Requests the tracker for today's applicable date through the same handler; the
				// id it returns goes into TrackerInfoCommand, which the first branch watches.
				WWCommand wrkCommand = new WWCommand(18, wrkCommandResult);
                DateEntry params = new DateEntry();
                String datestr = WWWebServices.getTodayTrackerDay().ApplicableDate;
                params.Date = datestr;
                params.Referrer = "PMTrackerController";
				wrkCommand.setParams(params);				
           		wrkCommand.setHandler(taskhandler);
				TrackerInfoCommand = WWWebServices.postCommand(wrkCommand);
				lastDialog.setMessage(getString(R.string.updatingdata));
            }
            
            
            super.handleMessage(msg);
        }
    }
}
