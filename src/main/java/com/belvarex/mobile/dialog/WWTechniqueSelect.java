/*
 * Lets the user switch between two tracking techniques and saves the choice to the server in two
 * chained requests. The OK button checks connectivity and asks for confirmation, then posts the
 * technique command and shows a progress dialog. The inner TaskHandler receives both replies. The
 * first reply triggers a tracker refresh, and the second updates the member's food system and
 * shows the result. Command ids returned by postCommand are kept in fields so the handler can tell
 * the replies apart, and fillingSent carries the chosen technique from the send to the final
 * reply.
 */
package com.belvarex.mobile.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WWTechniqueSelect extends Activity {

	//Web Service
	TaskHandler taskhandler;
	/**
	 * One progress dialog spans both requests; it is shown when the save is posted, relabelled
	 * when the refresh is posted, and cancelled on the final reply.
	 */
	ProgressDialog lastDialog;
	/**
	 * Replaced by the id postCommand returns for the technique-save request; handleMessage
	 * compares each reply's "command" value against it.
	 */
	int SetTrackingFillingCommand = 1;
	/**
	 * Replaced by the id postCommand returns for the tracker refresh, which is posted only after
	 * the save reply arrives.
	 */
	int GetLightTrackerWeek = 2;
	/**
	 * Captured when the save is posted, so the final reply applies the technique that was sent
	 * even if the radio buttons change while waiting.
	 */
	boolean fillingSent;
	
	//Reapply the forced locale when the configuration changes.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WWApplication.forceLocale();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WWApplication.forceLocale();
		if (LocaleUtil.isFlemishBelgium(this) || LocaleUtil.isFrenchBelgium(this)) {
			this.setTitle(R.string.title_appname);
		}

		//This will display the Technique Select
		setContentView(R.layout.techniqueselect);

		//Setup Webservices Handlers futher down in this source code.
		taskhandler = new TaskHandler();
		lastDialog = new WWProgressDialog(this);

		//Setup all of the button Click handlers.
		Button wrkBtn = (Button) findViewById(R.id.cancelbtn);
		wrkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		wrkBtn = (Button) findViewById(R.id.okbtn);
		wrkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without connectivity only an information dialog is shown and nothing is sent.
				if (EnvUtil.hasConnectivity(WWTechniqueSelect.this) == false) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(WWTechniqueSelect.this); 
					dialog.setMessage(getString(R.string.noInternet));
					dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}	                	
					});
					dialog.setTitle("");
					dialog.show();					
				} else {
					//Setup Dialog
					AlertDialog.Builder dialog = new AlertDialog.Builder(WWTechniqueSelect.this); 
					dialog.setMessage(getString(R.string.areyousuretechnique));
					// The positive slot carries the Cancel label and does nothing, so dismissing
					// here leaves the stored technique untouched.
					dialog.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}	                	
					});	
	
					//This code will set the technique for the user.
					dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							// Connectivity is checked again because it may have dropped while the
							// confirmation dialog was open.
							if (EnvUtil.hasConnectivity(WWTechniqueSelect.this) == false) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(WWTechniqueSelect.this); 
								dialog.setMessage(getString(R.string.noInternet));
								dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}	                	
								});
								dialog.setTitle("");
								dialog.show();
							} else {
								//This code will save the technique for the user.
								WWCommandResult wrkCommandResult = new WWCommandResult();
								wrkCommandResult.setDone(false);
								WWCommand wrkCommand = new WWCommand(57, wrkCommandResult);
								WWWebServices.IdEntry wparams = WWApplication.getInstanceWS().new IdEntry();
								fillingSent = ((RadioButton) findViewById(R.id.fillingbtn)).isChecked();
								// Filling is sent as 16 and tracking as 8; these are the same
								// codes the handler later passes to setFoodSystem.
								if (fillingSent){
									wparams.Id = 16L;
								} else {
									wparams.Id = 8L;
								}
								//Set Date and updated
								wparams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
								wparams.Referrer = "PMTrackerController";
								//Attach parameters to command.
								wrkCommand.setParams(wparams);
								//Send Command
								wrkCommand.setHandler(taskhandler);
				    			// The id returned here, not the initial value 1, is what the
				    			// handler matches on.
				    			SetTrackingFillingCommand = WWWebServices.postCommand(wrkCommand);
				    			lastDialog.setMessage(getString(R.string.settingtechnique));
				    			lastDialog.show();
				    			
				    			// The analytics event fires when the request is sent, before any
				    			// server reply.
				    			WWApplication.getOmniture().trackTechniqueChangeEvent();
							}
						}	                	
					});
	
					dialog.setTitle("");
					dialog.show();				
				}
			}
		});
		
		//Set Selected Radio Button for Technique
		int rid = R.id.trackingbtn;
		// Tracking is the default selection, including when no member user is loaded; filling is
		// chosen only when the member reports the simply-filling technique.
		if (WWApplication.getMemberUser() != null) {
			if (WWApplication.getMemberUser().isUsingSimplyFillingTechnique()) {
				rid = R.id.fillingbtn;
			}
		}
		((RadioButton)findViewById(rid)).setChecked(true);
	}

	//Handle WebService Responses
	public class TaskHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Every reply carries the posting id under "command"; replies matching neither stored
			// id fall through to the base handler only.
			int tasknum = msg.getData().getInt("command"); 
			// Final step: the tracker refresh has answered. The food system is taken from the
			// technique as it was when the request was sent.
			if (tasknum == GetLightTrackerWeek) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(WWTechniqueSelect.this); 
				String tstr = getString(R.string.techniqueSetOK);
				// With no member user the food system is not updated and the {val} placeholder
				// stays in the message.
				if (WWApplication.getMemberUser() != null) {
					RadioButton wrkBtn = (RadioButton) findViewById(R.id.fillingbtn);
					if (fillingSent){
						WWApplication.getMemberUser().setFoodSystem(16);
						tstr = tstr.replace("{val}", getString(R.string.simplyfilling));
					} else {
						WWApplication.getMemberUser().setFoodSystem(8);
						tstr = tstr.replace("{val}", getString(R.string.trackdaily));
					}
				}
				dialog.setMessage(tstr);
				dialog.setTitle("");
				dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						dialogInterface.dismiss();
						finish();
					}	                	
				});
				// The progress dialog is cancelled before the result is shown; the isFinishing
				// check skips showing a dialog on an activity that is already closing.
				lastDialog.cancel();
                if (!isFinishing()) {
                        dialog.show();
                }
			}
			// The save reply chains the refresh command with the same date and referrer and keeps
			// the progress dialog open under a new message.
			if (tasknum == SetTrackingFillingCommand){
				Date DisplayDate = Calendar.getInstance().getTime(); 
				SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
				df1.format(DisplayDate);

				//This command will refresh the tracker data after the technique change.
				WWCommandResult wrkCommandResult = new WWCommandResult();
				wrkCommandResult.setDone(false);
				WWCommand wrkCommand = new WWCommand(18, wrkCommandResult);
				DateEntry params = new DateEntry();
				//Set Date and updated
				params.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
				params.Referrer = "PMTrackerController";
				//Attach parameters to command.
				wrkCommand.setParams(params);
				//Send Command
				wrkCommand.setHandler(taskhandler);
				// Storing the new id lets the next reply for this command reach the branch above.
				GetLightTrackerWeek = WWWebServices.postCommand(wrkCommand);
				lastDialog.setMessage(getString(R.string.updatingdata));
			}
			super.handleMessage(msg);
		}
	}	
}
