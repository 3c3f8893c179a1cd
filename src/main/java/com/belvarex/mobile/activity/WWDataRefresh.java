/*
 * Runs a list of refresh commands one after another on worker threads behind a progress dialog the
 * user cannot cancel, and stores a timestamp that decides whether cached data may still be used.
 * onResume starts the first command, and TaskHandler gets each result on the main thread, moves
 * the shared index current forward and sends the next request. The last command, a fatal error,
 * lost connectivity or a pause ends the run through finish(long), which writes lastDataRefresh and
 * closes the dialog. isWindowClosed reads that time back so callers can tell whether a refresh is
 * needed.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.model.DataRefresh;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WebServiceRequest;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.RefreshEntry;
import com.belvarex.mobile.nlnl.R;

import java.util.List;

public class WWDataRefresh extends Activity  {

	/**
	 * Commands taken from the launching intent; doTasks reads index 0, so the list must not be
	 * empty.
	 */
	private List<RefreshEntry> cmds;
	private TaskHandler handler;
	/**
	 * Id the executor returned for the request in flight; only the reply carrying this id moves
	 * the sequence on.
	 */
	private int currentTaskId;
	/**
	 * Index into cmds of the command in flight; doTasks resets it to 0 and the handler increments
	 * it.
	 */
	private int current;
	/**
	 * While this is null or hidden the handler drops every reply, so cancelling it also stops the
	 * sequence.
	 */
	private ProgressDialog lastDialog;
	private AlertDialog.Builder upgradeDlg;
	private AlertDialog.Builder notSupportedDlg;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
	   	
    	super.onCreate(savedInstanceState);
    	
     	
    	setContentView(R.layout.datarefresh);
    	
    	/*
         * Pull the list of data refresh commands to issue from the
         * intent that launched this activity.
         */
        Intent intent = getIntent();
        // getSerializableExtra returns null when the extra is absent, and the next line would then
        // throw.
        DataRefresh df = (DataRefresh) intent.getSerializableExtra(getPackageName() + ".tasks");
        cmds = df.getCommands();
        

        // Both builders end the activity through killApp; show() on a builder creates a new dialog
        // each time.
        notSupportedDlg = new AlertDialog.Builder(this);
        notSupportedDlg.setTitle(getString(R.string.upgradeDialogTextTitle));
        notSupportedDlg.setMessage(getString(R.string.upgradeDialogTextMessage));
        notSupportedDlg.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
       	    public void onClick(DialogInterface dialog, int which) {
    			killApp(2);
       	    }
   		 });
		     
        upgradeDlg = new AlertDialog.Builder(this);
        upgradeDlg.setTitle(getString(R.string.mobileUpgrade));
        upgradeDlg.setMessage(getString(R.string.upgradeDialogText));
        upgradeDlg.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
       	    public void onClick(DialogInterface dialog, int which) {
    			killApp(2);
       	    }
   		 });
   		        
     }
	
	@Override
	protected void onResume() {
		
		super.onResume();
	    
	    doTasks();
	    
	}
	
	private void doTasks()
	{
	
    	// Without connectivity the plain finish() is used, so no timestamp is written here, and
    	// onPause then skips its own write because isFinishing is true.
    	if(!EnvUtil.hasConnectivity(this))
    	{
    		this.finish();
    	}
    	else
    	{
    		
	    	//set current time in case they close the window the data is still good
	    	SharedPreferences prefs = this.getSharedPreferences(this.getPackageName() + ".preferences", Activity.MODE_PRIVATE);
	        SharedPreferences.Editor prefsed2 = prefs.edit();
	        // Writing the time before any request means a user who leaves mid-refresh still gets a
	        // ten-minute window from isWindowClosed.
	        prefsed2.putLong("lastDataRefresh", System.currentTimeMillis());
	        
	        prefsed2.commit();
	        
	        RefreshEntry first = cmds.get(0);
	        
			WWCommandResult wrkCommandResult = new WWCommandResult();
	    	wrkCommandResult.setDone(false);
	    	
	    	WWCommand wrkCommand = new WWCommand(first.id, wrkCommandResult);
	    	
	    	handler = new TaskHandler(cmds);
	    	
	    	wrkCommand.setHandler(handler);
	    	
	    	// Create a web service request to execute using a worker thread.
	    	wrkCommand.setParams(first.entry);
	    	// The handler was created on the main thread, so this reply waits in the main queue
	    	// until doTasks returns and current and the dialog are set.
	    	currentTaskId = WWThreadPoolExecutor.getInstance().execute(new WebServiceRequest(null, wrkCommand, first.force));
	    	
	    	
	    	current = 0;
	    	
	    	// Any earlier dialog is cancelled before it is replaced, so only one progress dialog
	    	// is tracked.
	    	if(lastDialog != null)
	    	{
    			lastDialog.cancel();
    			lastDialog  = null;
	    	}
	    	
	    	lastDialog = new WWProgressDialog(this);
	    	lastDialog.setCancelable(false);
			lastDialog.show();
	    	
    	}
    	
	}

	/**
	 * Leaving the screen ends the refresh, and the current time is saved so the data fetched so
	 * far counts as fresh.
	 */
	@Override
	public void onPause() {
		
		super.onPause();
		
		Log.d("REFRESH", "onPause");
		
		if(lastDialog != null)
		{
			lastDialog.cancel();
			lastDialog  = null;
		}
		
		if(!isFinishing())
		{
			this.finish(System.currentTimeMillis());
			Log.d("REFRESH", "onPause finishing");
		}

	}
	
	/**
	 * A ticks value of 0 makes isWindowClosed return false and forces a refresh next time, while
	 * any other value opens a ten-minute window from that moment.
	 */
	public void finish(long ticks) {

    	SharedPreferences prefs = this.getSharedPreferences(this.getPackageName() + ".preferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsed2 = prefs.edit();
        
        prefsed2.putLong("lastDataRefresh", ticks);
        
        prefsed2.commit();
		
		if(lastDialog != null)
		{
			lastDialog.cancel();
			lastDialog  = null;
		}

		super.finish();
	}
	    
	 /**
	  * failures counts errors across the whole sequence and decides the final timestamp.
	  */
	 public class TaskHandler extends Handler
	 {

		private final List<RefreshEntry> cmds;
		private int failures;
				
	 	public TaskHandler(List<RefreshEntry> cmds)
	 	{
	 		super();
	 		this.cmds = cmds;
	 		failures = 0;
	 	}
	 	
	        @Override
	        public void handleMessage(Message msg) {
	        	int tasknum = msg.getData().getInt("command");
	        	int wsCommand = msg.getData().getInt("instruction");

	        	Log.d("REFRESH", "handler called for " + wsCommand);
	        	
	        	// Replies that arrive after the dialog was cancelled by a pause or a finish are
	        	// ignored.
	        	if(lastDialog == null || !lastDialog.isShowing())
	        	{
	        		return;
	        	}
	        	
	        	try
	        	{
	        	
		        	RefreshEntry entry = cmds.get(current);
		        	
	        		// A reply for any other task id changes nothing and only reaches
	        		// super.handleMessage.
	        		if(tasknum == currentTaskId)
		        	{
		        		int errorCode =  msg.getData().getInt("errorCode");
		        		
			        	if(errorCode != 0)
			        	{
			        		Log.d("REFRESH", wsCommand + " error");
			        		failures++;
			        		// For instruction 7 with error code 1 or 2, the upgrade or the not
			        		// supported dialog is shown and the sequence stops; only its OK button,
			        		// through killApp, ends the activity.
			        		if(wsCommand == 7 && (errorCode == 1 || errorCode == 2))
			            	{
			            		if(errorCode == 2)
			                	{
			                		notSupportedDlg.show();
			                		return;
			                	}
			            		else
			            		{
			                		String wsMessage = msg.getData().getString("errorMsg");
			                		
			                		// An empty server message falls back to the default upgrade
			                		// text, and the builder keeps whichever message was set for
			                		// later shows.
			                		if(wsMessage.length() == 0)
			                		{
			                			wsMessage = getString(R.string.upgradeDialogText);
			                		}
			                		
			                		upgradeDlg.setMessage(wsMessage);
			                		
				            		upgradeDlg.show();
				            		
				            		return;
			                	}
			            	}
			        		else if(entry.fatal)
			        		{
			    	 			// Only a fatal entry stops the run here, while errors on other
			    	 			// entries fall through and the next command still runs.
			    	 			finish(System.currentTimeMillis());
			    	 			return;
	    	 				}
	        	         }
	        	         
	        	         // For example, with three commands the run ends when current is 2;
	        	         // otherwise the next index is started.
	        	         if(current == cmds.size() - 1)
	        	         {    	        	 
	        	        	if(failures > 0)
	        	        	{
	        	        		//we had some failures so write the time stamp
	        	        		WWDataRefresh.this.finish(System.currentTimeMillis());
	        	        	}
	        	        	else
	        	        	{
	        	        		//we had no failures, go ahead and set the time stamp too far in the past so we never use cached data
	        	        		WWDataRefresh.this.finish(0);
	        	        	}
	        	         }
	        	         else
	        	         {
	        	        	// Connectivity is checked again before each further command, and
	        	        	// losing it ends the run with the current time.
	        	        	if(!EnvUtil.hasConnectivity(WWDataRefresh.this))
	        	        	{
	        	 	        	WWDataRefresh.this.finish(System.currentTimeMillis());
	        		    		
	        	        	}
	        	        	else
	        	        	{
	        	        		current++;
	        	        		
	        			        entry = cmds.get(current);
	
	        			        WWCommandResult wrkCommandResult = new WWCommandResult();
	        			    	wrkCommandResult.setDone(false);
	        			    	
	        			    	WWCommand command = new WWCommand(entry.id, wrkCommandResult);
	        			    	
		
	        			    	command.setParams(entry.entry);
	        			    	
	        			    	// The cast requires the params to be an ItemEntry; any other type
	        			    	// throws, and the catch below ends the activity.
	        			    	ItemEntry item = (ItemEntry) command.getParams();
	        			    	
	        			    	if(item != null)
	        			    	{
		        			    	item.Referrer = "REFRESH";
	        			    	}
	        			    	
	        			    	command.setHandler(handler);
	        			    	
		
	        			    	// The new id replaces currentTaskId, so a late reply to the
	        			    	// previous request no longer matches.
	        			    	currentTaskId = WWThreadPoolExecutor.getInstance().execute(new WebServiceRequest(null, command, entry.force));
	        			    	
	        			    	// The dialog text follows the command that is now running.
	        			    	lastDialog.setMessage(entry.dialogMessage);
	        	        	}
	        	         }
	        		 }
	        	}
	        	catch (Exception ex)
	        	{
        			// Any exception stops the sequence and stores the current time, so the window
        			// opens even though the refresh is incomplete.
        			Log.e("REFRESH", "dataRefreshHandler", ex);
		    		finish(System.currentTimeMillis());

	        	}

        		// This runs for every message that gets past the dialog check, including those
        		// with ids that do not match.
        		super.handleMessage(msg);
	        }
	 }
	 
	 /**
	  * Sets result code 8888 for the launching activity and marks the application state as
	  * finishing, then ends with the current time.
	  */
	 public void killApp(int errorCode)
	 {
		 this.setResult(8888);
		 WWApplication.getAppState().setFinishing(true);
	 	 this.finish(System.currentTimeMillis());
	 }

	 /**
	  * Returns true when no refresh is needed; it is static and synchronized, so calls lock on the
	  * class.
	  */
	 public static synchronized boolean isWindowClosed(Context ctx)  {
			   
		  long last = ctx.getSharedPreferences(ctx.getPackageName() + ".preferences", Activity.MODE_PRIVATE).getLong("lastDataRefresh", 0);
		  Log.d("REFRESH", "isWindowClosed called last=" + last);
		  
		  boolean closed = false;
	  
		  // A stored 0, whether never written or written by a fully successful run, always means a
		  // refresh is needed, whatever the connectivity.
		  if(last == 0)
		  {
			  closed = false;
		  }
		  else if(!EnvUtil.hasConnectivity(ctx))
		  {
			  //offline, so treat the window as closed and keep using the stored data
			  closed = true;
		  }
		  else
		  {
			 long ddiff = System.currentTimeMillis() - last;
				  
			 Log.d("REFRESH", "isWindowClosed called diff=" + ddiff);
				  
			  // For example, a run saved 300000 ms ago gives a diff below 600000 and returns true,
			  // while 660000 ms (eleven minutes) returns false.
			  if(ddiff < 600000)
			  {
			    //10 minutes
				Log.d("REFRESH", "window is closed: " + System.currentTimeMillis() + " - " + last + " < 600000");

			    closed = true;
			  }
		  }
		  
		  return closed;

	  }

}
