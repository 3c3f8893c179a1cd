/*
 * Settings screen that shows the member's username, food plan, start and goal weights, daily
 * points target and weekly allowance, push and reminder status, and lets the user open editors for
 * each value. Editors are started with request codes 1003, 1004 and 1005, and onActivityResult
 * redraws the views each one affects. The refresh button builds an ordered list of web-service
 * requests that run one at a time. doTasks submits the first one, and TaskHandler handles each
 * completion whose id matches currentTaskId, acts on that entry's result and submits the next;
 * sequenceDone then closes the progress dialog and redraws. onCreate creates lastDialog and
 * builder, so it must run before any refresh.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.ui.StartActivityClickListener;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.urbanairship.push.PushManager;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.dialog.FavoritesPromptOptionDialog;
import com.belvarex.mobile.dialog.WWPointsAdjust;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.dialog.WWTechniqueSelect;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.CustomReminder;
import com.belvarex.mobile.model.FoodReminder;
import com.belvarex.mobile.model.Reminder;
import com.belvarex.mobile.model.ReminderSet;
import com.belvarex.mobile.model.WeightReminder;
import com.belvarex.mobile.model.legacy.WWWeight;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.WebServiceRequest;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.entry.ForcedEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.LoginEntry;
import com.belvarex.mobile.net.entry.RefreshEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.service.UnsyncedItemsService;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WeightUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * setViewText, setHidden, setClickListener and alert are not declared here and are inherited from
 * WWActivity.
 */
public class WWSettings extends WWActivity {
	/**
	 * Mirrors the "onlyfilling" preference; updateDisplay loads it and the checkbox listener flips
	 * it, so this field, not the click's own toggle, decides the new checked state.
	 */
	boolean filling = false;
	/**
	 * Pool id of the request in flight; TaskHandler ignores any message whose "command" value
	 * differs, so a late message from an earlier request cannot advance the sequence.
	 */
	private int currentTaskId;
	/**
	 * Starts as an empty weight so the goal editor click has a value to pass; onCreate and the
	 * GetCurrentWeights task replace it with the member user's start weight.
	 */
	private WWWeight startWeight = new WWWeight();
	private WWWeight goalWeight = new WWWeight();
	
    /**
     * Copies the current tracker week's PointsTarget onto the member user; if either the week or
     * the user is missing, nothing changes.
     */
    public void updateMemberUser() {
    
        if ((WWWebServices.getTodayTrackerWeek() != null)
                && (WWApplication.getMemberUser() != null)) {
            WWApplication.getMemberUser().setPointsTarget(
                    WWWebServices.getTodayTrackerWeek().WeekHeader.PointsTarget
                            .getValue());
        }
    }

	/**
	 * Fills the views and attaches every click listener; it runs from onCreate, after the
	 * technique editor returns and from sequenceDone, so listeners are replaced each time rather
	 * than added twice.
	 */
	private void updateDisplay() {
		TextView wrkText = (TextView) findViewById(R.id.usernametext);
		wrkText.setText(WWApplication.getUserState().getUsername());
		wrkText = (TextView) findViewById(R.id.foodplantext);
		if (WWApplication.getMemberUser() != null) {
            // Food system 8 shows the tracking label and the adjust row, 16 shows the filling
            // label and hides that row; any other value blanks the label and leaves the row's
            // visibility as it was.
            switch (WWApplication.getMemberUser().getFoodSystem()) {
            case 8:

                wrkText.setText(getString(R.string.tracking));
                RelativeLayout l = (RelativeLayout) findViewById(R.id.dpaadjustlayout);
                if (l != null) {
                    l.setVisibility(View.VISIBLE);
                }

                break;

            case 16:
                wrkText.setText(getString(R.string.simplyfilling));
                l = (RelativeLayout) findViewById(R.id.dpaadjustlayout);
                if (l != null) {
                    l.setVisibility(View.GONE);
                }

                break;

            default:
                wrkText.setText("");
            }
			// Weights are only redrawn when a member user exists; without one the two weight texts
			// keep their previous content.
			wrkText = (TextView) findViewById(R.id.startweighttext);
			wrkText.setText(WeightUtil.getLocalizedWeightString(
                    WWApplication.getMemberUser().getStartWeight().getValue(),
					true, false, false));


			wrkText = (TextView) findViewById(R.id.goalweighttext);
			wrkText
                    .setText(WeightUtil.getLocalizedWeightString(WWApplication
                            .getMemberUser().getGoalWeight().getValue(),
                            true, false, false));

		}

		Button btnRefresh = (Button) findViewById(R.id.refreshsettings);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				refreshServices();
			}
		});

		// Opens the goal editor with request code 1003, passing the start weight under a
		// package-prefixed extra key; the result branch then re-reads the goal from the member
		// user.
		ImageView wrkImg = (ImageView) findViewById(R.id.editgoalimg);
		wrkImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(WWSettings.this,
						WWGoalWeightEntry.class);
				intent.putExtra(getPackageName() + ".weight_start", startWeight
						.getValue());
				WWSettings.this.startActivityForResult(intent, 1003);
			}
		});
		// Request code 1004 makes onActivityResult rerun updateDisplay, because a technique change
		// can switch the food-plan label and the adjust row.
		ImageView wrkImg1 = (ImageView) findViewById(R.id.edittechniqueimg);
		wrkImg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WWSettings.this.startActivityForResult(new Intent(
                        WWSettings.this, WWTechniqueSelect.class), 1004);
			}

		});

		// Both points editors use request code 1005 and differ only in the "pointsadjust" extra
		// ("dpa" here, "wpt" below), so one result branch refreshes both values.
		ImageView wrkImg2 = (ImageView) findViewById(R.id.editdpaimg);
		wrkImg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WWSettings.this,
						WWPointsAdjust.class);
				intent.putExtra(getPackageName() + ".pointsadjust", "dpa");
				WWSettings.this.startActivityForResult(intent, 1005);
			}

		});

        // Points values need a loaded tracker week with a header; here the adjusted flags are only
        // hidden, while the 1005 result branch sets them either way.
        if ((WWWebServices.getTodayTrackerWeek() != null)
                && (WWWebServices.getTodayTrackerWeek().WeekHeader != null)) {
            TextView wrkTxt = (TextView) findViewById(R.id.dpatext);
            wrkTxt
                    .setText(String
                            .valueOf(WWWebServices.getTodayTrackerWeek().WeekHeader.PointsTarget
                                    .getValue()));
            wrkTxt = (TextView) findViewById(R.id.wpttext);
            wrkTxt
                    .setText(String
                            .valueOf(WWWebServices.getTodayTrackerWeek().WeekHeader.ProgramPointsAllowance
                                    .getValue()));
            if (!WWWebServices.getTodayTrackerWeek().WeekHeader.IS_DPT_Adjusted) {
                ImageView wrkFlg = (ImageView) findViewById(R.id.dpaflg);
				wrkFlg.setVisibility(View.GONE);
			}
            if (!WWWebServices.getTodayTrackerWeek().WeekHeader.IS_WPA_Adjusted) {
                ImageView wrkFlg = (ImageView) findViewById(R.id.wptflg);
				wrkFlg.setVisibility(View.GONE);
			}

		}

		ImageView wrkImg3 = (ImageView) findViewById(R.id.editwptimg);
		wrkImg3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WWSettings.this,
						WWPointsAdjust.class);
				intent.putExtra(getPackageName() + ".pointsadjust", "wpt");
				WWSettings.this.startActivityForResult(intent, 1005);
			}
		});

		// The preference lives in a private file named after the package plus ".preferences", the
		// same file the click listener writes.
		CheckBox wrkBtn = (CheckBox) findViewById(R.id.fillingbutton);
        SharedPreferences prefs = getSharedPreferences(getPackageName()
				+ ".preferences", Context.MODE_PRIVATE);
        if (prefs.getBoolean(
				"onlyfilling", false)) {
			wrkBtn.setChecked(true);
			filling = true;
		}
		else {
			wrkBtn.setChecked(false);
			filling = false;
		}
		// commit writes synchronously, so the stored value matches the field before the click
		// returns.
		wrkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox wrkBtn = (CheckBox) v;
                SharedPreferences prefs = getSharedPreferences(getPackageName()
						+ ".preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsed = prefs.edit();
				if (filling) {
					filling = false;
					prefsed.putBoolean("onlyfilling", false);
					wrkBtn.setChecked(false);
				}
				else {
					filling = true;
					prefsed.putBoolean("onlyfilling", true);
					wrkBtn.setChecked(true);
				}
				prefsed.commit();
			}
		});

	}

    /**
     * resCode is never checked, so every return from an editor, cancelled or not, redraws the
     * affected views.
     */
    @Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // The new goal is read from the member user rather than from the returned Intent.
        if (reqCode == 1003) {
			TextView wrkText = (TextView) findViewById(R.id.goalweighttext);
			wrkText.setText(WeightUtil.getLocalizedWeightString(WWApplication
					.getMemberUser().getGoalWeight().getValue(), true, false,
					false));
		}
		if (reqCode == 1004) {
			updateDisplay();
		}
		// Redraws both points values and sets each adjusted flag visible or gone, since either
		// editor may have changed either value.
		if ((reqCode == 1005) && (WWWebServices.getTodayTrackerWeek() != null)
				&& (WWWebServices.getTodayTrackerWeek().WeekHeader != null)) {
			TextView wrkTxt = (TextView) findViewById(R.id.dpatext);
			wrkTxt
					.setText(String.valueOf(WWWebServices
							.getTodayTrackerWeek().WeekHeader.PointsTarget
							.getValue()));
			wrkTxt = (TextView) findViewById(R.id.wpttext);
			wrkTxt
					.setText(String.valueOf(WWWebServices
							.getTodayTrackerWeek().WeekHeader.ProgramPointsAllowance
							.getValue()));
			ImageView wrkFlg = (ImageView) findViewById(R.id.dpaflg);
			if (!WWWebServices.getTodayTrackerWeek().WeekHeader.IS_DPT_Adjusted) {
				wrkFlg.setVisibility(View.GONE);
			}
			else {
				wrkFlg.setVisibility(View.VISIBLE);
			}
			wrkFlg = (ImageView) findViewById(R.id.wptflg);
			if (!WWWebServices.getTodayTrackerWeek().WeekHeader.IS_WPA_Adjusted) {
				wrkFlg.setVisibility(View.GONE);
			}
			else {
				wrkFlg.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * updateMemberUser runs before the weights are copied, and the member user is dereferenced
	 * here without a null check, so it must already exist when this screen opens.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
		updateMemberUser();
		startWeight = WWApplication.getMemberUser().getStartWeight();
		goalWeight = WWApplication.getMemberUser().getGoalWeight();

        updateDisplay();

        // Only when online, the task's work fetches current weights and its done step copies both
        // weights from the member user and redraws them.
        if (EnvUtil.hasConnectivity(this)) {
            new BackgroundTask() {
                @Override
                public void work() {
                    WWWebServices.GetCurrentWeights();
                }

				@Override
            	public void done(){
                    startWeight = WWApplication.getMemberUser().getStartWeight();
                    goalWeight = WWApplication.getMemberUser().getGoalWeight();
					TextView wrkText = (TextView) findViewById(R.id.startweighttext);
					wrkText.setText(WeightUtil.getLocalizedWeightString(startWeight.getValue(),
							true, false, false));
					
					
					wrkText = (TextView) findViewById(R.id.goalweighttext);
					wrkText
                    .setText(WeightUtil.getLocalizedWeightString(goalWeight.getValue(),
                            true, false, false));
				}
            };
        }

        // Hide Push Notification row if the setting is not Push Eligible
        setHidden(R.id.pushlayout, !WWApplication.getMemberUser()
                .isPushEligible());
        // PushSettings opens only with connectivity; otherwise an alert with a no-op button
        // explains the failure.
        setClickListener(R.id.pushlayout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (EnvUtil.hasConnectivity(WWSettings.this))
                    startActivity(new Intent(WWSettings.this, PushSettings.class));

                else {

                    alert(getString(R.string.push_save_dialog_failed),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });

                }

            }
        });

        // The label shows the stored favorites-prompt option; the dialog opens preselected with it
        // and, once an option is set, stores it and updates the label.
        setViewText(R.id.favorites_prompt_state, WWApplication.getPreferencesManager()
                .getFavoritesPromptOption().toString());
        setClickListener(R.id.favorites_prompt_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FavoritesPromptOptionDialog(
                        WWSettings.this,
                        new FavoritesPromptOptionDialog.OnPromptOptionSetListener(){
                            @Override
                            public void onPromptOptionSet(FavoritesPromptOptionDialog.PromptOption option) {
                                WWApplication.getPreferencesManager().setFavoritesPromptOption(option);
                                setViewText(R.id.favorites_prompt_state, option.toString());
                            }
                        },
                        WWApplication.getPreferencesManager().getFavoritesPromptOption()
                ).show();
            }
        });

        setClickListener(R.id.food_reminder_layout, new StartActivityClickListener(this, FoodReminderList.class));

        setClickListener(R.id.custom_reminder_layout, new StartActivityClickListener(this, CustomReminderList.class));

        lastDialog = new WWProgressDialog(this);
        builder = new AlertDialog.Builder(this);
    }

    /**
     * Push and reminder status are redrawn on every resume so changes made in PushSettings or the
     * reminder screens show on return.
     */
    @Override
	public void onResume() {
		super.onResume();

        // show push status
        setViewText(R.id.pushenabled, (PushManager.shared().getPreferences()
                .isPushEnabled()) ? getString(R.string.enabled)
				: getString(R.string.disabled));

        // show reminder status
        ReminderSet reminders = ReminderManager.getReminders();
        // The weight reminder listener is set here rather than in onCreate because its Intent is
        // built from the current reminder object.
        Reminder weightReminder = reminders.getSingleReminder(WeightReminder.class);
        setClickListener(R.id.weight_reminder_layout,
                new StartActivityClickListener(this,
                        ReminderDetails.getIntent(this, weightReminder)));
        setViewText(R.id.weight_reminder_enabled,
                weightReminder.isEnabled() ? weightReminder.getTimeString(this) : getString(R.string.disabled));

        // A count of zero shows the "none" string instead of 0; the custom count below follows the
        // same rule.
        int foodCount = reminders.getEnabledReminderCount(FoodReminder.class);
        setViewText(R.id.food_reminder_count, foodCount > 0 ? String.valueOf(foodCount) : getString(R.string.none));

        int customCount = reminders.getEnabledReminderCount(CustomReminder.class);
        setViewText(R.id.custom_reminder_count, customCount > 0 ? String.valueOf(customCount) : getString(R.string.none));

	}

	/**
	 * Without connectivity only a network-error alert is shown. Otherwise the request list is
	 * built in run order: login, user info, 59, member foods, 16, 17, 14 and 15 for today's date,
	 * 53, then the user-id lookup; TaskHandler runs them in this order.
	 */
	public void refreshServices() {
        if(!EnvUtil.hasConnectivity(WWSettings.this)){
            builder.setTitle(getString(R.string.networkError));
            builder.setMessage(getString(R.string.networkErrorMessage));
            builder.setNegativeButton(getString(R.string.ok), null);

            builder.show();
        }
        else{
            List<RefreshEntry> todos = new ArrayList<RefreshEntry>();
            LoginEntry params = new LoginEntry(); // Login service
            params.Username = WWApplication.getUserState().getUsername();
            params.Password = WWApplication.getUserState().getPassword();
            todos.add(new RefreshEntry(1,
                    params, getString(R.string.refreshLogin)));
            todos.add(new RefreshEntry(8, null,
                    getString(R.string.updatingPointsPlus), true));
            todos.add(new RefreshEntry(59, null, "..."));

            // Member foods are left out if the pool already runs request 54, so a second copy is
            // never queued.
            if (WWThreadPoolExecutor.getInstance().isRunning(54)) {
                Log.d("REFRESH","GetMemberFoods is already running, won't start second instance..");
            } else {
                todos.add(new RefreshEntry(54,
						Food.getMemberFoodEntry(true, true, true), getString(R.string.updatingPointsPlus), false));
            }
            ForcedEntry FEparams = new ForcedEntry();
            FEparams.forced = true;
            todos.add(new RefreshEntry(16,
                    FEparams, getString(R.string.updatingPointsPlus), false));
            todos.add(new RefreshEntry(17,
					null, getString(R.string.updatingPointsPlus), false));
            // Entries 14 and 15 each get their own DateEntry for today's applicable date;
            // TaskHandler later overwrites Referrer on every entry after the first with
            // "WWSettings".
            String DisplayDateText = WWWebServices.getTodayTrackerDay().ApplicableDate;
            DateEntry paramsd = new DateEntry();
            paramsd.Date = DisplayDateText;
            paramsd.Referrer = "PMBrowseItemController";
			todos.add(new RefreshEntry(14,
                    paramsd, getString(R.string.updatingPointsPlus)));
            DateEntry paramsd1 = new DateEntry();
            paramsd1.Date = DisplayDateText;
            paramsd1.Referrer = "PMBrowseItemController";
			todos.add(new RefreshEntry(15,
                    paramsd1, getString(R.string.updatingPointsPlus)));

			todos.add(new RefreshEntry(53,
					null, getString(R.string.updatingPointsPlus), false));
            WWWebServices.IdEntry uparams = WWApplication.getInstanceWS().new IdEntry();
            uparams.username = WWApplication.getUserState().getUsername();
            // Update userID if necessary
			todos.add(new RefreshEntry(37,
                    uparams, getString(R.string.updatingPointsPlus), false));
            // The unsynced-items service starts alongside the request sequence and does not wait
            // for it.
            if (EnvUtil.hasConnectivity(this)) {
                startService(new Intent(this, UnsyncedItemsService.class));
            }

            doTasks(todos);

        }

	}

	/**
	 * Index into the running list of the entry in flight; TaskHandler advances it before
	 * submitting each next request.
	 */
	private int current;

	private TaskHandler handler;

	/**
	 * The list must be non-empty since its first entry is read directly. The handler is created on
	 * the calling thread, so its messages are handled only after this method returns; setting
	 * current to 0 after execute therefore still happens before any completion is processed.
	 */
	private void doTasks(List<RefreshEntry> cmds) {
        if (!EnvUtil.hasConnectivity(this)) {
			lastDialog.cancel();
        }
        else {

            RefreshEntry first = cmds.get(0);

            WWCommandResult wrkCommandResult = new WWCommandResult();
			wrkCommandResult.setDone(false);
            WWCommand wrkCommand = new WWCommand(first.id, wrkCommandResult);

			userHitBack = false;
			handler = new TaskHandler(this, cmds);
			wrkCommand.setHandler(handler);
			wrkCommand.setParams(first.entry);
			currentTaskId = WWApplication.getThreadPool().execute(
                    new WebServiceRequest(null, wrkCommand));

			current = 0;
			lastDialog.setMessage(first.dialogMessage);

			lastDialog.show();

		}
	}

	/**
	 * Volatile so a value set from the dialog callback is seen by the next handled message; the
	 * user-info error dialog's OK button sets it to true.
	 */
	private volatile boolean userHitBack = false;

	/**
	 * Each doTasks call creates a new handler bound to its own request list; subscriberOrETools
	 * starts true and turns false once user info succeeds for a visitor or registered user.
	 */
	protected class TaskHandler extends Handler {
		private final List<RefreshEntry> cmds;
		private final Context ctx;
		boolean subscriberOrETools = true;

		public TaskHandler(Context ctx, List<RefreshEntry> cmds) {
			this.cmds = cmds;
			this.ctx = ctx;
		}

		@Override
		public void handleMessage(Message msg) {
			// The "command" value carries the pool id of the finished request; any message with
			// another id skips straight to super.handleMessage.
			int tasknum = msg.getData().getInt("command");
            if (tasknum == currentTaskId) {

				// check current
				RefreshEntry entry = cmds.get(current);

				if (userHitBack) {
					lastDialog.cancel();
					sequenceDone(false);
					return;
				}


				// Only an error on a fatal entry ends the sequence here; a non-fatal error falls
				// through and is handled like a success, so the list continues.
				if (msg.getData().getInt("errorCode") != 0 && entry.fatal) {
					Log.d("LOGIN", "error on ws call id=" + entry.id
							+ ", error: " + msg.getData().getString("errorMsg"));
					switch (entry.id) {
					case 8:
                        // The user-info error is shown when its message is null or non-empty; an
                        // empty message ends the sequence with no dialog.
                        if ((WWWebServices.userInfoMessage == null)
                                || (WWWebServices.userInfoMessage.length() > 0)) {

                            builder
                                    .setMessage(WWWebServices.userInfoMessage);
                            builder.setNegativeButton(ctx
                                    .getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface arg0, int arg1) {
                                            userHitBack = true;
                                            sequenceDone(false);
                                        }
                                    });
							builder.show();
                        }
                        else {
							sequenceDone(false);
						}
						break;
					default:
						sequenceDone(false);
						break;
					}
					return;
				}

				try {
					switch (entry.id) {
					// LoginStatus 0 logs out and restarts the app, returning without sequenceDone,
					// so the progress dialog is not cancelled here.
					case 1:
                        if ((WWWebServices.mLoginStatus != null)
                                && (WWWebServices.mLoginStatus.LoginStatus == 0)) {
							WWApplication.logout(WWSettings.this);
                            WWApplication.restartApplication(WWSettings.this);
                            return;
                        }
						break;
					case 8:
						Log.d("LOGIN", "TaskHandler UserInfoService success");

                        if (WWApplication.getUserState().isVisitor()
								|| WWApplication.getUserState()
										.isRegistered()) {
							subscriberOrETools = false;
						}

						break;
					// The user id is looked up only when the stored id is 0; the "sid" element is
					// parsed as an int, and a parse failure is logged while the sequence goes on.
					case 37:

                        String userinfo = WWWebServices
                                .getUserProfile(WWApplication.getUserState()
										.getUsername());
                        if ((userinfo != null)
                                && (WWApplication.getUserState().getUserID() == 0)) {
                            try {
                                String uid = Utils.getXMLElementValue(userinfo,
                                        "sid");
                                WWApplication.getUserState().setUserID(
                                        Integer.parseInt(uid));
                            }
                            catch (Exception ex) {
                                LogIt.e(this, "parsing userid", ex);
                            }
                        }
						break;


					// After request 53 finishes, both weights are redrawn from the member user.
					case 53:

                        TextView wrkText = (TextView) findViewById(R.id.startweighttext);
						wrkText.setText(WeightUtil.getLocalizedWeightString(
                                WWApplication.getMemberUser().getStartWeight()
                                        .getValue(), true, false, false));

						wrkText = (TextView) findViewById(R.id.goalweighttext);
						wrkText.setText(WeightUtil.getLocalizedWeightString(
                                WWApplication.getMemberUser().getGoalWeight()
                                        .getValue(), true, false, false));



					}


                    // Reaching the last index ends the sequence with success; otherwise the next
                    // request needs a web-service instance and connectivity, or the sequence ends
                    // with failure.
                    if (current == (cmds.size() - 1)) {
						// call back

						sequenceDone(true);
					}

                    else if ((WWApplication.getInstanceWS() != null)
                            && EnvUtil
									.hasConnectivity(WWSettings.this)) {
						RefreshEntry entry1;
						// skip entries with id 18 unless it is the last one
						do {
							current++;
							entry1 = cmds.get(current);
						} while ((entry1.id == 18)
                                && (current < cmds.size() - 1));
						WWCommandResult wrkCommandResult = new WWCommandResult();
						wrkCommandResult.setDone(false);
                        WWCommand command = new WWCommand(entry1.id,
								wrkCommandResult);

						command.setParams(entry1.entry);

                        // Every follow-up request's params are read as an ItemEntry and, when
                        // present, get this class's simple name as Referrer.
                        ItemEntry item = (ItemEntry) command.getParams();
                        if (item != null) {
                            item.Referrer = WWSettings.class
                                    .getSimpleName();
						}

						command.setHandler(handler);
                        Log.d("LOGIN",
                                "Making WS request id="
                                        + WWWebServices.WebServiceRequests
                                                .getNameFromValue(entry1.id));

                        // Storing the new pool id makes only this request's completion message
                        // drive the next step.
                        currentTaskId = WWThreadPoolExecutor
								.getInstance()
                                .execute(
                                        new WebServiceRequest(String
                                                .valueOf(entry1.id),
                                                command));
						lastDialog.setMessage(entry1.dialogMessage);
					}
                    else {
						sequenceDone(false);
					}
				}
				catch (Exception ex) {
					LogIt.e(this, "loginHandler", ex);
                    sequenceDone(false);
				}

			}

			super.handleMessage(msg);
		}

	}

    /**
     * Success and failure take the same path: the progress dialog closes and updateDisplay redraws
     * from the current member user and tracker week.
     */
    public void sequenceDone(boolean success) {
		lastDialog.cancel();
		updateDisplay();
	}

	/**
	 * Created in onCreate; doTasks shows it and TaskHandler updates its message as each request
	 * starts.
	 */
	private WWProgressDialog lastDialog;
	/**
	 * Created once in onCreate and reused for both the network-error and user-info alerts.
	 */
	private AlertDialog.Builder builder;
}
