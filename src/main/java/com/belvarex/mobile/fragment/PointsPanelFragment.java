/*
 * Shows today's remaining points and the week's points balance in a panel, each with a flag for an
 * adjusted value. onResume reads the week cached by WWWebServices. If none is cached, it posts
 * command 18 with today's date and shows a progress dialog. TaskHandler then reads the cache again
 * when the response arrives, fills the panel and cancels the dialog. onResume also hides the daily
 * figure and its separator and switches the technique label when the member's food system is 16.
 */
package com.belvarex.mobile.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.model.WWTaskHandler;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.model.LightTrackerWeek;
import com.belvarex.mobile.nlnl.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Displays the user's remaining points in a top panel
 */
public class PointsPanelFragment extends WWFragment {

	private static final String TAG = PointsPanelFragment.class.getName();
	/**
	 * Formats today's date, which is the key for getDay and the Date parameter of the request.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
		
	private ProgressDialog dialog;
    private TextView dailyRemaining;
    private TextView weeklyRemaining;
    private TextView technique;
    private View dailyRemainingLayout;
    private View weeklyRemainingFlag;
    private View dailyRemainingFlag;
    private View separator1;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View panel = inflater.inflate(R.layout.pointspanel, container, false);
        // The progress dialog is created with the view and is dismissed and cleared in
        // onDestroyView.
        dialog = new WWProgressDialog(getActivity());
		dialog.setMessage(getText(R.string.refreshData));

        dailyRemaining = (TextView) panel.findViewById(R.id.daily_remaining_pointsplus);
        weeklyRemaining = (TextView) panel.findViewById(R.id.weekly_remaining_pointsplus);
        technique = (TextView) panel.findViewById(R.id.technique);

        dailyRemainingLayout = panel.findViewById(R.id.daily_remaining_layout);

        dailyRemainingFlag = panel.findViewById(R.id.daily_remaining_pointsplus_flag);
        weeklyRemainingFlag = panel.findViewById(R.id.weekly_remaining_pointsplus_flag);

        separator1 = panel.findViewById(R.id.separator1);

		return panel;
	}
	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		LightTrackerWeek week = WWWebServices.getTodayTrackerWeek();
		String todayDate = DATE_FORMAT.format(Calendar.getInstance().getTime());

		// With no cached week, the figures keep their layout values until TaskHandler fills them.
		if(week == null){
			WWCommandResult wrkCommandResult = new WWCommandResult();
			wrkCommandResult.setDone(false);

			DateEntry params = new DateEntry();
			params.Date = todayDate;

			params.Referrer = TAG;

			// The command carries its own result object, marked not done, and TaskHandler is set
			// as its handler.
			WWCommand wrkCommand = new WWCommand(18, wrkCommandResult);
			wrkCommand.setParams(params);
			wrkCommand.setHandler(new TaskHandler());
			
			WWWebServices.postCommand(wrkCommand);
            dialog.show();
		}else{

			// The daily figure is the remaining points of today's day in the week. The weekly
			// figure is the week header's points balance.
			String dailyPoints = String.valueOf(week.LightDays.getDay(todayDate).PointsRemaining.getValue());
			String weeklyPoints = String.valueOf(week.WeekHeader.PointsBalance.getValue());
			setRemainingPoints(dailyPoints, weeklyPoints, week.WeekHeader.IS_DPT_Adjusted,
                    week.WeekHeader.IS_WPA_Adjusted);
		}

        // Both branches set the layout and the label on every resume, so the panel always matches
        // the member's current food system.
        if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getFoodSystem() == 16) {
            dailyRemainingLayout.setVisibility(View.GONE);
            separator1.setVisibility(View.GONE);
            technique.setText(R.string.simplyfilling);
        } else {
            dailyRemainingLayout.setVisibility(View.VISIBLE);
            separator1.setVisibility(View.VISIBLE);
            technique.setText(R.string.tracking);
        }

	}
	
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing dialog lets TaskHandler's null check skip the cancel when a response arrives
        // after the view is gone.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }
    
	private class TaskHandler extends WWTaskHandler {
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// Reads the cache rather than the message. If the response left no week, the figures
			// stay unchanged but the dialog is still cancelled.
			LightTrackerWeek week = WWWebServices.getTodayTrackerWeek();
	        String todayDate = DATE_FORMAT.format(Calendar.getInstance().getTime());
			if(week != null){				
		        String dailyPoints = String.valueOf(week.LightDays.getDay(todayDate).PointsRemaining.getValue());
		        String weeklyPoints = String.valueOf(week.WeekHeader.PointsBalance.getValue());
				setRemainingPoints(dailyPoints, weeklyPoints, week.WeekHeader.IS_DPT_Adjusted,
                        week.WeekHeader.IS_WPA_Adjusted);
			} 
			if(dialog != null && dialog.isShowing())
				dialog.cancel();
			super.handleMessage(msg);
		}
	}
	
	
	/**
	 * Sets the remaining points display on the panel
	 * 
	 * @param dailyPoints the daily points
	 * @param weeklyPoints the weekly points
	 * @param isDailyAdjusted whether to show the daily adjusted flag
	 * @param isWeeklyAdjusted whether to show the weekly adjusted flag
	 */
    public void setRemainingPoints(String dailyPoints, String weeklyPoints, boolean isDailyAdjusted, boolean isWeeklyAdjusted) {
        dailyRemaining.setText(dailyPoints);
        // Each flag is shown only when its value is marked as adjusted and is removed from the
        // layout otherwise.
        dailyRemainingFlag.setVisibility(isDailyAdjusted ? View.VISIBLE : View.GONE);
        weeklyRemaining.setText(weeklyPoints);
        weeklyRemainingFlag.setVisibility(isWeeklyAdjusted ? View.VISIBLE : View.GONE);
	}

}
