/*
 * Lets a member add, change or delete one weight entry within a weigh-in week, with its day,
 * location and note, then reloads tracker data before closing. onCreate fills the form from intent
 * extras and wires the save, delete, weight, location and day controls. Save and delete each post
 * a SetWeightEntry command built with 33 and keep the id that postCommand returns, so TaskHandler
 * can tell which one finished. TaskHandler then sets the activity result and calls
 * targetedInfoCheckUpdate, which either opens a targeted-message screen or posts a command built
 * with 15; onActivityResult also ends by posting one. On a message with instruction 15,
 * TaskHandler closes the progress dialog and either shows the points-target dialog, whose OK
 * finishes, or finishes at once.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.dialog.WeightPickerDialog;
import com.belvarex.mobile.dialog.WeightPickerStonesDialog;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WeightUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WWEnterWeight extends WWActivity {

	String[] dayArray = new String[7];
	AlertDialog.Builder builder;
	AlertDialog.Builder builderToo;
	ProgressDialog lastDialog;
	TaskHandler taskhandler;
	double startWeight;
	String mainDate;
	String dateentered;
	String startDate;
	double setWeight;
	String strWeight;
	boolean otherentries=false;
	/**
	 * DeleteWeightCommand and SavingWeightCommand are replaced by the ids returned from
	 * WWWebServices.postCommand. TaskHandler compares each message's "command" value with all
	 * three of these fields.
	 */
	int DeleteWeightCommand = 1;
	int SavingWeightCommand = 2;
	int DeleteWeightDialogCommand = 3;
	boolean deleteDialogFlag = false;

	View lastDeleteView = null;
	/**
	 * True when the user role is "etools". It decides whether the location row is shown and
	 * whether the chosen location is sent; otherwise Location is always sent as "0".
	 */
	boolean IseTools = false;
	/**
	 * Holds the PointsAllowance XML element copied from tracker weight data in
	 * targetedInfoCheckUpdate. An empty value means there is no points change to show; its
	 * DailyPointsTarget and HasChanged values drive dialog 1.
	 */
	String PointsAllowance = "";
	boolean firstFocus = true;
	/**
	 * Set when the location extra is "40". Weight, location and day then can't be changed, and
	 * save sends the original rounded weight string, so in practice only the note is edited.
	 */
	private boolean CHAMP = false;

	/**
	 * Caps the note at 480 characters: pasting up to 500 leaves the first 480. The delete fires
	 * the watcher again, but then the length is 480 and delete(480, 480) removes nothing, so it
	 * does not loop.
	 */
	private final TextWatcher notesTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			if (s.length() >= 480) {
				s.delete(480, s.length());
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	RelativeLayout nlayoutview;
	Date weekdate;
	/**
	 * Offset in days from calDate to the entry's date, from 0 to 6; it is also the selected row of
	 * the day list.
	 */
	int weekday;
	TextView day;
	/**
	 * 0 is another location, 1 is at a meeting, 2 is a CHAMP entry; save and delete map these to
	 * Location "0", "34" and "40".
	 */
	int place;
	String note;
	EditText location;
	EditText weight;
	String date;
	/**
	 * The weigh-in day of the week that holds mainDate; the day list and the sent DateEntered are
	 * built from it and weekday.
	 */
	Calendar calDate;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Android builds a dialog in onCreateDialog only once per id and reuses it, so case 1
		// refreshes the message here with the current DailyPointsTarget each time it is shown.
		switch (id) {
		case 1:
			// Manipulate the dialog.
			String wrkstrdt;
			String tmpstr = Utils.getXMLElementValue(PointsAllowance, "DailyPointsTarget");
			wrkstrdt = getString(R.string.dailypointstarget).replace("{val}", tmpstr);
			AlertDialog wrkAlert = (AlertDialog) dialog;
			wrkAlert.setMessage(wrkstrdt);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		nlayoutview = new RelativeLayout(this);
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.enterweight, nlayoutview, true);
		taskhandler = new TaskHandler();
		setContentView(nlayoutview);

		if ("etools".equals(WWApplication.getUserState().getUserRole())) {
			IseTools = true;
		} else {
			IseTools = false;
		}

		lastDialog = new WWProgressDialog(this);

		builder = new AlertDialog.Builder(this);
		builderToo = new AlertDialog.Builder(this);

		weight = (EditText) findViewById(R.id.weighttext);
		weight.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);


		//Getting the intent values
		Intent intent = getIntent();
		String tempWeight = intent.getStringExtra(this.getPackageName() + ".weight");
		// The weight extra is a string. When it is missing or empty, -1 marks it absent and the
		// member's calculated weight is used instead.
		setWeight = (!StringUtil.isEmpty(tempWeight)) ? Double.parseDouble(tempWeight) : -1;

		if (setWeight == -1) {
			setWeight = WWApplication.getMemberUser().getCalculatedWeight();
		}
		// strWeight keeps the rounded starting weight; only the CHAMP save sends it, since the
		// weight field is then disabled.
		strWeight = WeightUtil.roundWeight(setWeight, true);
		weight.setText(WeightUtil.getLocalizedWeightString(setWeight, true, false, false));


		// startWeight is only passed on to the targeted-message screen and used for the 6666
		// result in onActivityResult.
		startWeight = intent.getDoubleExtra(this.getPackageName() + ".weight_start",
				0);

		mainDate = intent.getStringExtra(this.getPackageName() + ".weight_date");
		dateentered = intent.getStringExtra(this.getPackageName() + ".weight_dateentered");
		startDate = intent.getStringExtra(this.getPackageName() + ".weight_startdate");

		otherentries = intent.getBooleanExtra(this.getPackageName() + ".weight_otherweights",
                                              false);

        // Keep only the date part of the start date
        startDate = startDate.substring(0, startDate.indexOf("T"));

		// df1 parses only strings that end with the literal T00:00:00; any other time throws
		// ParseException, caught below. The start-date extra, cut at its "T" just above, must be
		// present and contain a "T", or substring throws.
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");

		if (mainDate != null) {
			calDate = Calendar.getInstance();

			try {
				Date tmpDate = df1.parse(mainDate);
				calDate.setTime(tmpDate);

				// 0-based day of the week of the given date
				int dy = calDate.get(Calendar.DAY_OF_WEEK) - 1;
                // move the calendar to the member's weigh-in day of that week
                calDate.add(Calendar.DAY_OF_YEAR,
                        -((dy - WWApplication.getMemberUser().getWeighInDay() + 7) % 7));
                
				// calDate now sits on the weigh-in day. With dy 3 (Wednesday) and a weigh-in day
				// of 1, the shift is (3-1+7)%7 = 2 days back; with a weigh-in day of 5 it is
				// (3-5+7)%7 = 5 days back, into the previous week. Adding 7 keeps the % operand
				// non-negative, so the calendar never moves forward.
				weekdate = calDate.getTime();

				TextView weekText = (TextView) findViewById(R.id.weektext);

				SimpleDateFormat df2 = LocaleUtil.getWeekOfDateFormat(this);

				weekText.setText(df2.format(weekdate));

				if (dateentered != null) {
					tmpDate = df1.parse(dateentered);
					df2 = LocaleUtil.getSuperLongDateFormat(this);
					// date is the label shown in the day field. In the offset below, dividing by
					// 86400000.0 and rounding absorbs a daylight-saving hour: a 23-hour gap of
					// about 0.958 days still gives 1.
					date = StringUtil.capitalize(df2.format(tmpDate));
					// weekday is the number of days from calDate to the entry's own date, added to
					// calDate when saving or deleting. It is also the preselected row of the day
					// list, and 0 means the weigh-in day itself.
					weekday = (int) Math.round((tmpDate.getTime() - calDate.getTimeInMillis()) / 86400000.0);
				} else {
					// Without dateentered this is a new entry, which defaults to the weigh-in day
					// itself.
					SimpleDateFormat df21 = LocaleUtil.getSuperLongDateFormat(this);
					date = StringUtil.capitalize(df21.format(calDate.getTime()));
					weekday = 0;
				}

			} catch (ParseException e) {
				// On a parse failure the trace is printed and the form goes on with whatever
				// fields were already set; calDate then stays at the current time.
				e.printStackTrace();
			}
		}

		location = (EditText) findViewById(R.id.locationtext);
		location.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		String tmpstr = intent.getStringExtra(this.getPackageName()
				+ ".weight_location");
		// The location extra selects the mode: "0" or no extra gives another location, "40" gives
		// the locked CHAMP mode, and any other value counts as at a meeting.
		if (tmpstr != null) {
			if (tmpstr.equals("0")) {
				place = 0;
				location.setText(getString(R.string.anotherlocation));
			} else if (tmpstr.equals("40")) {
				CHAMP = true;
				location.setEnabled(false);
				weight.setEnabled(false);
				place = 2;
				location.setText(getString(R.string.atmeeting));
			} else {
				place = 1;
				location.setText(getString(R.string.atmeeting));
			}
		} else {
			place = 0;
			location.setText(getString(R.string.anotherlocation));
		}

		tmpstr = intent.getStringExtra(this.getPackageName() + ".weight_note");
		if (tmpstr != null) {
			note = Utils.stripCDATA(tmpstr);
		} else {
			note = "";
		}


		EditText notes = (EditText) findViewById(R.id.notestext);
		notes.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		notes.setText(note);
		notes.addTextChangedListener(notesTextWatcher);
		notes.getBackground().setColorFilter(getResources().getColor(R.color.lightgray), PorterDuff.Mode.MULTIPLY);

		day = (TextView) findViewById(R.id.daytext);

		day.setText(date);

		// the location is only shown to eTools users
		findViewById(R.id.locationcontainer).setVisibility(IseTools?View.VISIBLE:View.GONE);

		TextView tv = (TextView) findViewById(R.id.savebutton);

		// In CHAMP mode the save button saves notes, the weighed-at labels swap, and the location
		// text is cleared.
		if (CHAMP) {

			tv.setText(R.string.savenotes);

			TextView tv1 = (TextView) findViewById(R.id.weighedat);
			tv1.setVisibility(View.INVISIBLE);

			TextView tv2 = (TextView) findViewById(R.id.weighedattxt);
			tv2.setVisibility(View.VISIBLE);
			
			location.setText("");

		}

			View wrkImg = findViewById(R.id.savebutton);

			wrkImg.setOnClickListener(

					//Save Button functionality is implemented here
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The weight field still showing the enterweight prompt means no
							// weight was picked. A fresh builder is made here so no message or
							// buttons set by earlier uses of builder carry over.
							if (!CHAMP && weight.getEditableText().toString().equals(getString(R.string.enterweight))) {
								builder = new AlertDialog.Builder(WWEnterWeight.this);
								builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setTitle(getString(R.string.calculator_you_must_enter_a_weight));

								builder.show();
							}
							//Check if no network available to alert the user that the item can't be saved at present
							else if (!EnvUtil.hasConnectivity(WWEnterWeight.this)) {
								builder.setMessage(getString(R.string.noInternet));
								builder.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,int arg1) {

									}
								});
								builder.setTitle("");
								builder.show();
							} else {
								//Creates one Object each time save is clicked
								WWCommandResult wrkCommandResult = new WWCommandResult();
								wrkCommandResult.setDone(false);

								// Save and delete both build the command with 33; the server call
								// is told apart by Dirty ("1" or "2" here, "3" on delete).
								WWCommand wrkCommand = new WWCommand(33,wrkCommandResult);

								WWWebServices wrkinstance = WWApplication.getInstanceWS();
								WWWebServices.SetWeightEntry wparams = wrkinstance.new SetWeightEntry();

								//Creates clone of Calendar Object
								Calendar tmpCal = (Calendar) calDate.clone();

								tmpCal.add(Calendar.DAY_OF_YEAR, weekday);
								Date tmpDate = tmpCal.getTime();

								SimpleDateFormat df2 = new SimpleDateFormat(
										"yyyy-MM-dd");

								// For example, with a Monday weigh-in day and weekday 2,
								// DateEntered is Wednesday's date as yyyy-MM-dd.
								wparams.DateEntered = df2.format(tmpDate);

								// Weight param is set here

								if (LocaleUtil.isUkAndStone(WWEnterWeight.this)) {
									wparams.Value = String.valueOf(WeightUtil.convertToKilos(setWeight, WeightUtil.WeightType.STONES));
								} else if (LocaleUtil.isCanadaAndMetric(WWEnterWeight.this)) {
									wparams.Value = String.valueOf(WeightUtil.convertToPounds(setWeight, WeightUtil.WeightType.KILOS));
								} else {
									wparams.Value = "" + setWeight;
								}

								// CHAMP entries always resend the starting weight string, ignoring
								// any conversion above.
								if (CHAMP) {
									wparams.Value = strWeight;
								}

								wparams.WholeValue = "0";
								wparams.FractionalValue = "0";

								wparams.Location = "0";

								// place --> In case of another location-> 0 and At a meeting = 1
								switch (place) {
									case 1:
										wparams.Location = "34";
										break;
									case 2:
										wparams.Location = "40";
										break;
								}
								// Users who are not eTools always send "0", even if a location was
								// chosen.
								if(!IseTools) {
									wparams.Location = "0";
								}
								EditText notes = (EditText) findViewById(R.id.notestext);
								wparams.Note = notes.getEditableText().toString();

								// Dirty is "1" for a new entry (no dateentered extra) and "2" when
								// an existing entry is changed.
								if (dateentered == null) {
									wparams.Dirty = "1";
								} else {
									wparams.Dirty = "2";
								}

								// set Param to envelop it into a command and pass it on to Web Service Manager
								tmpDate = Calendar.getInstance().getTime();
								// The requested data range runs from the start date to today's
								// date.
								wparams.DataEndDate = df2.format(tmpDate);
								wparams.DataStartDate = startDate;

								wparams.ReturnData = "True";
								wparams.ReturnMilestones = "True";
								wparams.Referrer = "PMTrackerController";

								wrkCommand.setParams(wparams);

								//Assigns an handler - TaskHandler extends Handler and implements handleMessage
								wrkCommand.setHandler(taskhandler);

								//Queues the command once all the params are set
								SavingWeightCommand = WWWebServices.postCommand(wrkCommand);

								//Set up the messages and show the dialog
								lastDialog.setMessage(getString(R.string.savingweight));
								lastDialog.show();
							}
						}
					}// OnClickListener Interface Ends here

					);

		findViewById(R.id.deletebutton).setOnClickListener(

				//Delete Button functionality is implemented here
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Asks for confirmation on the shared builder; setCancelable(false) means
						// only Delete or Cancel closes it.
						lastDeleteView = v;
						builder.setMessage(getString(R.string.deleteweight));

						builder.setPositiveButton(getString(R.string.delete),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface arg0,
											int arg1) {

										if (!EnvUtil.hasConnectivity(WWEnterWeight.this)) {

											builderToo
													.setMessage(getString(R.string.noInternet));
											builderToo
													.setNegativeButton(
															getString(R.string.ok),
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface arg0,
																		int arg1) {
																}
															});
											builderToo.setTitle("");
											builderToo.show();

										} else {
											deleteDialogFlag = true;
											WWCommandResult wrkCommandResult = new WWCommandResult();
											wrkCommandResult.setDone(false);
											WWCommand wrkCommand = new WWCommand(33, wrkCommandResult);
											WWWebServices wrkinstance = WWApplication.getInstanceWS();
											WWWebServices.SetWeightEntry wparams = wrkinstance.new SetWeightEntry();
											Calendar tmpCal = (Calendar) calDate.clone();
											tmpCal.add(Calendar.DAY_OF_YEAR, weekday);
											Date tmpDate = tmpCal.getTime();
											SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
											wparams.DateEntered = df2.format(tmpDate);
											// Unlike save, delete sends setWeight without unit
											// conversion and marks the entry with Dirty "3".
											wparams.Value = "" + setWeight;
											wparams.WholeValue = "0";
											wparams.FractionalValue = "0";
											wparams.Location = "0";

											if ((place == 1)) {
												wparams.Location = "34";
											} else if (place == 2) {
												wparams.Location = "40";
											}
											if(!IseTools) {
												wparams.Location = "0";
											}
											EditText notes = (EditText) findViewById(R.id.notestext);
											wparams.Note = notes.getEditableText().toString();
											wparams.Dirty = "3";
											tmpDate = Calendar.getInstance().getTime();
											wparams.DataEndDate = df2.format(tmpDate);
											wparams.DataStartDate = startDate;
											wparams.ReturnData = "True";
											wparams.ReturnMilestones = "True";
											wparams.Referrer = "PMTrackerController";
											wrkCommand.setParams(wparams);
											wrkCommand.setHandler(taskhandler);
											// The stored id lets TaskHandler set result 7777 when
											// this delete completes.
											DeleteWeightCommand = WWWebServices.postCommand(wrkCommand);

											lastDialog.setMessage(getString(R.string.deletingweight));
											lastDialog.show();
										}
									}

								});
						builder.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface arg0,
											int arg1) {
										deleteDialogFlag = true;
										arg0.dismiss();
									}
								});

						builder.setCancelable(false);
						builder.show();
					}
				});


		weight.setFocusable(true);

		if(!CHAMP){
			// Tapping the weight hides the keyboard and opens dialog 0. onCreateDialog builds that
			// picker once, starting from setWeight as it was at the first tap.
			weight.setOnClickListener(
				new OnClickListener() {
						@Override
						public void onClick(View v) {
							InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							in.hideSoftInputFromWindow(v.getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							showDialog(0);
						}
					}
			);
		}

		// Item indexes match place 0 and 1, so place can preselect the row and a pick is stored
		// back into place.
		final CharSequence[] locations = new CharSequence[] {
				getString(R.string.anotherlocation),getString(R.string.atmeeting)
		};

		// Setting up a new builder
		AlertDialog.Builder locationBuilder = new AlertDialog.Builder(this);
		locationBuilder.setTitle(R.string.selectlocation);
		locationBuilder.setSingleChoiceItems(locations, place,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				place = item;
				location.setText(locations[item]);
			}
		});
		locationBuilder.setPositiveButton(R.string.done,new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
		final AlertDialog locationAlert = locationBuilder.create();

		location.setFocusable(true);
		
		if(!CHAMP){
			location.setOnClickListener(
				new OnClickListener() {
							@Override		
							public void onClick(View v) {
								InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								in.hideSoftInputFromWindow(
										   v.getApplicationWindowToken(),
										   InputMethodManager.HIDE_NOT_ALWAYS);	
								locationAlert.show();
							}
						}
			);
		}	
		
		// Lists 7 days starting at the weigh-in day, with offsets 0 to 6. For example, a Monday
		// weigh-in day gives Monday to Sunday, and the chosen index becomes weekday.
		final CharSequence[] days = new CharSequence[7];

		SimpleDateFormat sdf = LocaleUtil.getSuperLongDateFormat(this);

		// Each day gets its own clone of calDate, offset by i days, so calDate itself is never
		// moved.
		for(int i=0;i<7;i++) {
			Calendar tmpCal = (Calendar) calDate.clone();
			tmpCal.add(Calendar.DAY_OF_YEAR,i);
			days[i] = StringUtil.capitalize(sdf.format(tmpCal.getTime()));
		}
		
		AlertDialog.Builder dayBuilder = new AlertDialog.Builder(this);
		dayBuilder.setTitle(R.string.selectday);
		// Preselects weekday; a pick sets weekday, updates the day label and closes the list.
		dayBuilder.setSingleChoiceItems(days, weekday,new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        weekday = item;
		        day.setText(days[item]);
		        dialog.dismiss();
		    }
		});
		
		final AlertDialog dayAlert = dayBuilder.create();

		if(!CHAMP){
			day.setOnClickListener(
				new OnClickListener() {
							@Override
							public void onClick(View v) {
								InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								in.hideSoftInputFromWindow(
										   v.getApplicationWindowToken(),
										   InputMethodManager.HIDE_NOT_ALWAYS);	
								dayAlert.show();
							}
						}
			);
		}
		// When the caller flags other weights for the period, the multipleweights notice is shown
		// as soon as the form opens.
		if(!CHAMP && otherentries){
			builder.setMessage(getString(R.string.multipleweights));
			builder.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0,int arg1) {
				}
			});
			builder.setTitle("");
			builder.show();			
		}
	}

	// Shows the points dialog when the points allowance has changed; returns whether it was shown
	public boolean displayPointsChangeIfNeeded() {
		
		// Returns true only when PointsAllowance is non-empty, its HasChanged value is "True", the
		// activity is not finishing, and the member is null or has a food system other than 16.
		// When it returns false TaskHandler finishes the activity; when true, dialog 1's OK button
		// finishes it.
		boolean result = true;
		
		if (!PointsAllowance.equals("")) {
			String tmpstr = Utils.getXMLElementValue(PointsAllowance,"HasChanged");
			
			if (tmpstr.equals("True")) {
				
				if (isFinishing()) {
					result = false;
				} else {

					if(WWApplication.getMemberUser()==null || WWApplication.getMemberUser().getFoodSystem()!= 16) {
						showDialog(1);
					} else {
						result = false;
					}
				}

			} else {
				result = false;
			}

		} else {
			result = false;
		}
		
		return result;
		
	}

	/**
	 * Reads the tracker weight data XML held by WWWebServices after a save or delete. A targeted
	 * message opens WWTargetedMessageInfo; otherwise a reload command is posted.
	 */
	private void targetedInfoCheckUpdate() {
		String tmpstr = WWWebServices.getTrackerWeightData();

		String TargetedMessage = "";
		boolean TriggerGoalReached = false;
		boolean IsInMaintenance = false;

		if (!tmpstr.equals("")) {

			if (Utils.getXMLElementValue(tmpstr, "IsInMaintenance").equals("True")) {
				IsInMaintenance = true;
			}

			TargetedMessage = Utils.getXMLElement(tmpstr,"TargetedMessageInfo");

			if (Utils.getXMLElementValue(tmpstr, "IsGoalReached").equals("True")) {
				TriggerGoalReached = true;
			}

			String wrkstr = Utils.getXMLElement(tmpstr, "PointsAllowance");
			// An empty PointsAllowance element leaves any earlier value in place.
			if (!wrkstr.equals("")) {
				PointsAllowance = wrkstr;
			}
		}

		if (!TargetedMessage.equals("")) {

			Intent intent = new Intent(this, WWTargetedMessageInfo.class);
			intent.putExtra(this.getPackageName() + ".targetedmessage",
					TargetedMessage);

			intent.putExtra(this.getPackageName() + ".isinmaintenance",
					IsInMaintenance);

			intent.putExtra(this.getPackageName() + ".triggergoalreached",
					TriggerGoalReached);

			intent.putExtra(this.getPackageName() + ".weight_start",
					startWeight);

			
			
			// The result comes back to onActivityResult, which does not check the request code.
			startActivityForResult(intent, 1111);


		} else {

			// The progress dialog is shown only while the activity is not finishing.
			if (!isFinishing()) {

				lastDialog.setMessage(getString(R.string.updatingdata));
				lastDialog.show();
			}

			// The command is posted 100 ms later through the layout's post on the UI thread. It
			// asks for today's tracker day; TaskHandler closes the screen when it gets a message
			// with instruction 15.
			nlayoutview.postDelayed(new Runnable() {
				public void run() {
					DateEntry paramsd = new DateEntry();
					WWCommandResult wrkCommandResult = new WWCommandResult();
					wrkCommandResult.setDone(false);
					WWCommand wrkCommand = new WWCommand(15,wrkCommandResult);

					new DateEntry();
					paramsd.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;

					paramsd.Referrer = "PMTrackerController";

					wrkCommand.setParams(paramsd);
					wrkCommand.setHandler(taskhandler);
					WWWebServices.postCommand(wrkCommand);
				}
			}, 100);

		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);

		lastDialog.setMessage(getString(R.string.updatingdata));
		lastDialog.show();
		
		// For result 6666, a command built with 34 sends 90% of the start weight: 80.0 becomes
		// 80.0 - 8.0 = 72.0, sent as "72.0". No handler is set on it, so the loop below polls
		// getLastCommandCompleted until it reaches the returned id, keeping the reload below from
		// being posted first.
		if (resCode == 6666) {

			WWCommandResult wrkCommandResult = new WWCommandResult();
			wrkCommandResult.setDone(false);
			WWCommand wrkCommand = new WWCommand(34, wrkCommandResult);

			WWWebServices wrkinstance = WWApplication.getInstanceWS();
			WWWebServices.SetWeightEntry wparams = wrkinstance.new SetWeightEntry();

			
			String strval = "" + (startWeight - (startWeight / 10.0));
			if (strval.indexOf(".") == -1) {
				wparams.Value = strval + ".00";
				wparams.WholeValue = "0";
				wparams.FractionalValue = "0";
			} else {
				wparams.Value = strval;
				wparams.WholeValue = "0";
				wparams.FractionalValue = "0";
			}

			wparams.Referrer = "PMTrackerController";
			wrkCommand.setParams(wparams);
			int waitcommand = WWWebServices.postCommand(wrkCommand);

			// Wait until the posted command has completed
			while (WWWebServices.getLastCommandCompleted() < waitcommand) {
				Thread.yield();
			}

		}

		// The tracker weight data is cleared, then the same reload as in targetedInfoCheckUpdate
		// is posted 100 ms later.
		nlayoutview.postDelayed(new Runnable() {
			public void run() {
				WWWebServices.setTrackerWeightData("");
				DateEntry paramsd = new DateEntry();
				WWCommandResult wrkCommandResult = new WWCommandResult();
				wrkCommandResult.setDone(false);
				WWCommand wrkCommand = new WWCommand(15,wrkCommandResult);

				new DateEntry();
				paramsd.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;

				paramsd.Referrer = "PMTrackerController";

				wrkCommand.setParams(paramsd);
				wrkCommand.setHandler(taskhandler);
				WWWebServices.postCommand(wrkCommand);
			}
		}, 100);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Case 0 is the weight picker and case 1 is the points-target message. Case 1's OK clears
		// PointsAllowance and the tracker weight data and finishes the activity.
		switch(id) {
		case 0:
            WeightPickerDialog.OnDialogSetListener listener = new DialogSetListener();

			//Returns either normal or stones weight
			if(LocaleUtil.isUkAndStone(this)) {
				// The stones picker is used for UK users with stone units; both pickers report
				// through the same listener.
				dialog = new WeightPickerStonesDialog(this,listener,R.string.selectweighttitle,setWeight);
			} else {
				dialog = new WeightPickerDialog(this,listener,R.string.selectweighttitle,setWeight);				
			}

			break;
            case 1:
                String wrkstrdt;
                String tmpstrdt = Utils.getXMLElementValue(PointsAllowance, "DailyPointsTarget");
                wrkstrdt = getString(R.string.dailypointstarget).replace("{val}", tmpstrdt);

                LayoutInflater factory = getLayoutInflater();

                View vdt = factory.inflate(R.layout.simple_dialog_message, null);
                TextView tvdt = (TextView) vdt;

                tvdt.setText(wrkstrdt);

                AlertDialog.Builder ddt = new AlertDialog.Builder(this);
                ddt.setView(tvdt).setCancelable(false).setNegativeButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                PointsAllowance = "";
                                WWWebServices.setTrackerWeightData("");
                                finish();
                            }
                        });

                dialog = ddt.create();

                break;
		default:
			dialog = null;
		}
		return dialog;
	}	

	/**
	 * Stores the picked weight in setWeight, which save sends, and shows it localized in the
	 * weight field.
	 */
	private class DialogSetListener implements WeightPickerDialog.OnDialogSetListener {

		public void onDialogSet(double newWeight) {
			setWeight = newWeight;
			weight.setText(WeightUtil.getLocalizedWeightString(setWeight,true,false,false));
		}

	}

	/**
	 * Each message carries a "command" id and an "instruction" value. The checks are not
	 * exclusive, so one message can match several of them.
	 */
	public class TaskHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
	    	int tasknum = msg.getData().getInt("command");
	    	
	    	if (tasknum ==DeleteWeightCommand) {	
	    		
				// The caller receives 7777 after a delete and 1111 after a save; both paths then
				// continue in targetedInfoCheckUpdate.
				setResult(7777);
    			targetedInfoCheckUpdate();				
    		}
    		
	    	if (tasknum ==SavingWeightCommand) {	
	    		setResult(1111);
				targetedInfoCheckUpdate();
	    		

    		}    		

	    	
	    	if(tasknum ==DeleteWeightDialogCommand) {
	    		if (!isFinishing()) {
	    			lastDialog.setMessage(getString(R.string.deletingweight));
	    			lastDialog.show();	
	    		}
	    	}
	    	

	    	// Instruction 15 ends the flow: the progress dialog closes, then either the points
	    	// dialog stays open or the activity finishes.
	    	if (msg.getData().getInt("instruction") == 15) {
				if (!isFinishing()) {
					lastDialog.dismiss();					
					if (!displayPointsChangeIfNeeded()) {
						finish();
					}
				}
	    	}
	    	
    		super.handleMessage(msg);
		}
	}		
			

}
