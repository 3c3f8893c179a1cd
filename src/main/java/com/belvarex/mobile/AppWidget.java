/*
 * Rebuilds the home-screen widget's views each time the system requests an update. When there is
 * no member user, or the user is a visitor or only registered, all three badge sections are
 * hidden. Otherwise the weigh-in section shows when its badge preference is non-empty. The
 * untracked section shows text built from its per-username preference, and the combined section
 * shows if either of the other two did. Tapping the icon launches the splash screen activity in a
 * new task.
 */
package com.belvarex.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.belvarex.mobile.nlnl.R;

public class AppWidget extends AppWidgetProvider {

	@Override 
	public void onUpdate(Context ctx, AppWidgetManager mgr, int[] appWidgetIds) { 
		// Updating through the ComponentName pushes these views to every instance of this widget,
		// not only to appWidgetIds.
		ComponentName me = new ComponentName(ctx, AppWidget.class);
		
		RemoteViews updateViews = new RemoteViews(ctx.getPackageName() + "", R.layout.widget); 
		
		if (WWApplication.getMemberUser() == null || WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) {
			// 4 is View.INVISIBLE and 0 is View.VISIBLE, so hidden sections still keep their
			// layout space.
			updateViews.setViewVisibility(R.id.wtlayout, 4);
			updateViews.setViewVisibility(R.id.utlayout, 4);
			updateViews.setViewVisibility(R.id.bothlayout, 4);
		} else {

	        boolean viewBoth = false;

	        String wrkstr;
	        
	        // Get weigh-in info from widget to display
	        SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName() + ".preferences", Context.MODE_PRIVATE);
	        SharedPreferences mspreferences = ctx.getSharedPreferences("WWWeightTracker", Context.MODE_PRIVATE);
	        
	        String tmpstr = mspreferences.getString("badge_preference", "");

	        if (!tmpstr.equals("")) {
	        	updateViews.setViewVisibility(R.id.wtlayout, 0);
	        	viewBoth = true;
	        } else {
	        	updateViews.setViewVisibility(R.id.wtlayout, 4);
	        }
	
	        settings = ctx.getSharedPreferences(ctx.getPackageName() + ".classes.WWUntracked",Context.MODE_PRIVATE);
	        // The key includes the username, so a badge saved under another account is not shown.
	        tmpstr = settings.getString("badge_preference_" + WWApplication.getUserState().getUsername(), "");
	
	        if (!tmpstr.equals("")) {
	        	updateViews.setViewVisibility(R.id.utlayout, 0);
	        	viewBoth = true;
	        	wrkstr = ctx.getString(R.string.itemsUntracked);
	        	// Keeps the text after the first comma, so "3,5" gives "5". With no comma, indexOf
	        	// returns -1 and the whole string is kept.
	        	tmpstr = tmpstr.substring(tmpstr.indexOf(",") + 1);
	        	wrkstr = wrkstr.replace("{val}", tmpstr);
 	        	updateViews.setTextViewText(R.id.utText, wrkstr);
	        } else {
	        	updateViews.setViewVisibility(R.id.utlayout, 4);
	        }
	

	        if (viewBoth) {
	        	updateViews.setViewVisibility(R.id.bothlayout, 0);
	        } else {
	        	updateViews.setViewVisibility(R.id.bothlayout, 4);
	        }
				
		}
		
        // Open the splash screen when the icon is tapped
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(ctx.getPackageName(), ctx.getPackageName() + ".WWSplashScreen");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent myPI = PendingIntent.getActivity(ctx, 0, intent, 0);

        updateViews.setOnClickPendingIntent(R.id.wwiconimg, myPI);
        
		// Push update for this widget to the home screen 
		mgr.updateAppWidget(me, updateViews); 
	} 
}
