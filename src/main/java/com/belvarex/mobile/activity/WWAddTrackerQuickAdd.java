/*
 * Lets the user quick-add a food or an activity, with a name and a points value, to the tracker
 * day held by WWWebServices. onCreate reads the launch extras (type, name, points, ingredient
 * flag, tab, tracking path), sets the initial tab and wires the input, time-of-day and add-button
 * listeners. The add button either hands off to the photo meal screen or calls addToTracker.
 * Online, addToTracker queues the add command followed by two date-based refresh entries and runs
 * them through doTasks, with OnlineTaskHandler reporting back through onSuccess or onError.
 * Offline, it stores the entry with WWUntracked and leaves with finish(6060). The listeners share
 * the fields IsQuickFood, timeDay, foodact and lastTime.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.net.OnlineTaskHandler;
import com.belvarex.mobile.net.TaskHandlerCallbackInterface;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.WebServiceRequest;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.RefreshEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.StringUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements TaskHandlerCallbackInterface so that the OnlineTaskHandler built in doTasks can call
 * onSuccess or onError on this screen.
 */
public class WWAddTrackerQuickAdd extends WWActivity implements TaskHandlerCallbackInterface {

	/**
	 * onCreate compares these values with the "tab" extra, and ACTIVITY makes it click the
	 * activity tab.
	 */
	public enum QuickAddTab {
		FOOD, ACTIVITY
	}

	/**
	 * One dialog serves the whole screen: doTasks shows it and hands it to OnlineTaskHandler, and
	 * finish(int) and onError cancel it.
	 */
	ProgressDialog lastDialog;
	/**
	 * The currently selected tab image. Both tab click handlers deselect it, so onCreate must
	 * assign it before any click can fire.
	 */
	ImageView foodact;
	EditText pointsText;
	EditText nameText;

	/**
	 * True sends addToTracker down the food branch and makes FlipView show the time-of-day row;
	 * false selects the activity branch.
	 */
	boolean IsQuickFood;
	/**
	 * Stays 0 until the first onResume fills it from the tag of the view returned by
	 * Utils.setupMealTime. The time buttons set 1 (morning), 2 (midday), 3 (anytime) or 4
	 * (evening), and the value 3 skips the food analytics call in addToTracker.
	 */
	int timeDay;
	/**
	 * The time button that is currently selected; each time click handler deselects it before
	 * replacing it.
	 */
	View lastTime;
	/**
	 * One instance serves every activity submission, and addToTracker overwrites its fields each
	 * time.
	 */
	ActivityItemEntry activityparams = new ActivityItemEntry();
	/**
	 * The time of day set on the first resume. addToTracker compares it with timeDay to report
	 * whether the user changed it.
	 */
	private int originalTimeOfDay;
	private Omniture.PathTakenToTrack pathTakenToTrack;

	/**
	 * Keeps the points field to at most two characters. For example, typing "123" gives length 3,
	 * so delete(2, 3) leaves "12". That delete re-enters this watcher, which then takes the else
	 * branch, so the coin animation is restarted more than once.
	 */
	private final TextWatcher pointsTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			if (s.length() >= 3) {
				s.delete(2, s.length());
				setPoints();
			} else
				setPoints();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Cleans the name as it is typed and enables the add button only once the trimmed name has at
	 * least three characters; "ab " trims to "ab" and leaves the button disabled.
	 */
	private final TextWatcher nameTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// A lone space as the whole text is dropped, so a name cannot start with a first typed
			// space.
			if (s.length() == 1 && s.charAt(0) == ' ') {
				s.delete(0, 1);
			}

			// Each deletion re-triggers this watcher on the shortened text before the loop
			// continues.
			for (int i = 0; i < s.length(); i++) {
				switch (s.charAt(i)) {
				case '<':
				case '¢':
				case '¥':
				case '¶':
				case '−':
				case '√':
				case '￥':
					s.delete(i, i + 1);
					break;
				}
			}

			String txt = s.toString();
			setEnabled(R.id.trackerbutton, !(txt.trim().length() < 3));
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Animates the coin in two phases: the thinning animation runs first, and its end listener
	 * copies the points field into the coin label, showing "0" when the field is empty, then plays
	 * the widening animation. The label therefore changes while the coin is edge-on.
	 */
	private void setPoints() {
		RelativeLayout pointcoinlayout = (RelativeLayout) findViewById(R.id.coinlayout);

		Animation coinflip = AnimationUtils.loadAnimation(this,
				R.anim.cointhin);
		// Add a listener to get called when the animation finishes
		coinflip.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {

				RelativeLayout pointcoinlayout = (RelativeLayout) findViewById(R.id.coinlayout);
				TextView pointsLabel = (TextView) findViewById(R.id.pointsText);
				if (StringUtil.isEmpty(pointsText.getText().toString()))
					pointsLabel.setText("0");
				else
					pointsLabel.setText(pointsText.getText().toString());
				pointcoinlayout.startAnimation(AnimationUtils.loadAnimation(
						WWAddTrackerQuickAdd.this, R.anim.coinfat));
			}
		});
		pointcoinlayout.startAnimation(coinflip);
	}

	/**
	 * Uses the same thin-then-fat animation on the whole entry panel, and swaps the form contents
	 * at the midpoint of the flip.
	 */
	private void FlipView()
	{
			RelativeLayout trackerfoodlayout = (RelativeLayout)findViewById(R.id.trackerfoodlayout);

			Animation coinflip = AnimationUtils.loadAnimation(this, R.anim.cointhin);
			// Add a listener to get called when the animation finishes
			coinflip.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					setVisible(R.id.timeslayout, IsQuickFood);
					Intent intent = getIntent();
					String passedtype = intent.getStringExtra(WWAddTrackerQuickAdd.this.getPackageName() + ".quickaddtype");
					// Restores the launch name and points only when the tab now shown matches the
					// launch type. For example, after a launch with "food", switching to activity
					// gives true == false, so both fields are cleared; switching back restores the
					// passed values.
					if (IsQuickFood == (passedtype != null && passedtype.equals("food")))
					{
						String passedname = intent.getStringExtra(WWAddTrackerQuickAdd.this.getPackageName() + ".quickaddname");
						// The default -1 means no points were passed, so only values of 0 and
						// above are shown.
						int passedpoints = intent.getIntExtra(WWAddTrackerQuickAdd.this.getPackageName() + ".quickaddpoints", -1);
						if (!StringUtil.isEmpty(passedname))
							nameText.setText(passedname);
						else
							nameText.setText("");
						if (passedpoints >= 0)
						{
							pointsText.setText(String.valueOf(passedpoints));
						}
						else
							pointsText.setText("");
						setPoints();
					}
					else
					{
						nameText.setText("");
						pointsText.setText("");
					}

					findViewById(R.id.trackerfoodlayout).startAnimation(AnimationUtils.loadAnimation(WWAddTrackerQuickAdd.this, R.anim.coinfat));

				}
			});
			trackerfoodlayout.startAnimation(coinflip);
	}

	/**
	 * The order of steps matters here: IsQuickFood is settled from the extras first, then foodact
	 * is set to the matching image, and only after that is the ACTIVITY tab clicked, because the
	 * click handlers dereference foodact.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IsQuickFood = true;

		setContentView(R.layout.addtrackerquickadd);

		lastDialog = new WWProgressDialog(this);
		Intent intent = getIntent();
		final boolean addIngredient = intent.getBooleanExtra("ingredient", false);
		pathTakenToTrack = (Omniture.PathTakenToTrack) intent.getSerializableExtra("PathTakenToTrack");
		if (pathTakenToTrack == null)
			pathTakenToTrack = Omniture.PathTakenToTrack.OTHER;

		String passedtype = intent.getStringExtra(getPackageName() + ".quickaddtype");
		// A passed type fixes the mode and hides the tab switcher, so the other mode cannot be
		// chosen.
		if (passedtype != null)
		{
			IsQuickFood = passedtype.equals("food");

			setHidden(R.id.toptabs, true);
		}

		final ImageView quickfoodimg = (ImageView)findViewById(R.id.quickfoodimg);
		quickfoodimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IsQuickFood = true;
				foodact.setSelected(false);
				foodact = (ImageView)v;
				FlipView();
				foodact.setSelected(true);
			}
		});
		if (IsQuickFood)
		{
			foodact = quickfoodimg;
			quickfoodimg.setSelected(true);
		}

		final ImageView quickactivityimg = (ImageView)findViewById(R.id.quickactivityimg);
		quickactivityimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FlipView only starts the animation, so the selection swap below happens at once,
				// while the form contents change later, when the animation ends.
				IsQuickFood = false;
				FlipView();
				foodact.setSelected(false);
				foodact = (ImageView)v;
				foodact.setSelected(true);
			}
		});
		if (!IsQuickFood)
		{
			foodact = quickactivityimg;
			quickactivityimg.setSelected(true);
		}

		// performClick runs the activity listener above, which also flips the panel.
		if (getIntent().getSerializableExtra("tab") == QuickAddTab.ACTIVITY)
			quickactivityimg.performClick();
		
		TextView foodLabel = (TextView)findViewById(R.id.quickadd_food_label);
		RelativeLayout btnFoodLayout = (RelativeLayout)findViewById(R.id.quickfood);
		RelativeLayout btnActivityLayout = (RelativeLayout)findViewById(R.id.quickactivity);
		// With manual activity tracking disabled, the food label is shown and both tab buttons are
		// hidden, which leaves only food quick-add available.
		if (WWApplication.getMemberUser().getIsManualActivityTrackingDisabled())
		{
		    // Disable manual activity tracking
		    foodLabel.setVisibility(View.VISIBLE);
		    btnFoodLayout.setVisibility(View.GONE);
		    btnActivityLayout.setVisibility(View.GONE);
		} else
		{
	            // Enable manual activity tracking
	            foodLabel.setVisibility(View.GONE);
	            btnFoodLayout.setVisibility(View.VISIBLE);
	            btnActivityLayout.setVisibility(View.VISIBLE);
		}

		pointsText = (EditText) findViewById(R.id.pointstext);
        pointsText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Uses the same -1 default as FlipView: no extra leaves both the field and the coin label
		// blank.
		int passedpoints = intent.getIntExtra(getPackageName() + ".quickaddpoints", -1);
		if (passedpoints >= 0)
		{
			pointsText.setText(String.valueOf(passedpoints));
			TextView pointsLabel = (TextView) findViewById(R.id.pointsText);
			pointsLabel.setText(String.valueOf(passedpoints));
		}
		else
		{
			pointsText.setText("");
			((TextView) findViewById(R.id.pointsText)).setText("");
		}

		// Runs once before the points watcher is attached, so the initial value appears on the
		// coin.
		setPoints();

		nameText = (EditText) findViewById(R.id.namelayout).findViewById(R.id.nametext);
        nameText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		String passedname = intent.getStringExtra(getPackageName() + ".quickaddname");
		if (passedname != null)
			nameText.setText(passedname);
		else
			nameText.setText("");

		// The watcher is attached after the initial setText, so it does not filter the prefilled
		// name or set the add button state for it.
		nameText.addTextChangedListener(nameTextWatcher);
		nameText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter, on key down, gives a short vibration, hides the keyboard and consumes the
				// key; every other key passes through.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						UIUtil.vibrate(WWAddTrackerQuickAdd.this, 50L);
						InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						return true;
					}
				}
				return false;
			}
		});

		pointsText = (EditText) findViewById(R.id.pointstext);
		pointsText.addTextChangedListener(pointsTextWatcher);
		// DEL refreshes the coin but returns false so the deletion still happens. BACK closes the
		// screen and ENTER hides the keyboard, and both are consumed. Every other key, and every
		// non-down event, is left unhandled.
		pointsText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean retVal = true;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DEL:
						setPoints();
						UIUtil.vibrate(WWAddTrackerQuickAdd.this, 50L);
						retVal = false;
						break;
					case KeyEvent.KEYCODE_BACK:
						finish();
						break;
					case KeyEvent.KEYCODE_ENTER:
						UIUtil.vibrate(WWAddTrackerQuickAdd.this, 50L);
						InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						break;
					default:
						retVal = false;
					}
				} else
					retVal = false;

				return retVal;
			}
		});

		View timeButton = findViewById(R.id.morningimg);
		// Morning starts as the selected reference; the first onResume replaces it with the view
		// from Utils.setupMealTime.
		lastTime = timeButton;
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timeDay = 1;
				lastTime.setSelected(false);
				lastTime = v;
				lastTime.setSelected(true);
			}
		});
		timeButton = findViewById(R.id.middayimg);
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timeDay = 2;
				lastTime.setSelected(false);
				lastTime = v;
				lastTime.setSelected(true);
			}
		});
		timeButton = findViewById(R.id.anytimeimg);
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timeDay = 3;
				lastTime.setSelected(false);
				lastTime = v;
				lastTime.setSelected(true);
			}
		});
		timeButton = findViewById(R.id.eveningimg);
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timeDay = 4;
				lastTime.setSelected(false);
				lastTime = v;
				lastTime.setSelected(true);
			}
		});

		Button addButton = (Button) findViewById(R.id.trackerbutton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In ingredient mode the button only opens the photo meal screen; otherwise it
				// submits, passing whether the device currently has connectivity.
				if (addIngredient) {
					addIngredient();
				} else {
					addToTracker(EnvUtil.hasConnectivity(v.getContext()), v);
				}
			}
		});
		// Ingredient mode hides the time row and tabs, relabels the button and stops editing of
		// both fields.
		if (addIngredient) {
			setHidden(R.id.timeslayout, true);
			setHidden(R.id.toptabs, true);
			setViewText(R.id.trackerbutton,getString(R.string.photo_meal_add_to_photomeal));
			nameText.setEnabled(false);
			pointsText.setEnabled(false);
		}

		// SimpleDateFormat.parse with a ParsePosition returns null instead of throwing when
		// parsing fails, so a missing or unparseable ApplicableDate falls back to the current date
		// for the title.
		ParsePosition pos = new ParsePosition(0);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;

		if (WWWebServices.getTodayTrackerDay() != null && WWWebServices.getTodayTrackerDay().ApplicableDate != null) {
			String applicableDate = WWWebServices.getTodayTrackerDay().ApplicableDate;
			date = formatter.parse(applicableDate, pos);
		}
		if (date == null) {
			date = new Date();
		}
		String title = LocaleUtil.getLongDateFormat(WWAddTrackerQuickAdd.this).format(date);

		setTitle(title);

	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing photo meal screen forward instead of
	 * stacking a new one; the result 9999 is set before this screen closes.
	 */
	public void addIngredient(){
		Intent intent = new Intent(this, WWAddTrackerPhotoMeal.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		setResult(9999);
		finish();
	}

	/**
	 * Submits only the first entry to the thread pool. The full list, start index 0, the shared
	 * dialog and this activity as callback go to OnlineTaskHandler. cmds must not be empty, since
	 * get(0) throws on an empty list. The task id returned by the executor is handed back to the
	 * handler.
	 */
	private void doTasks(List<RefreshEntry> cmds) {
		RefreshEntry first = cmds.get(0);
		WWCommandResult commandResult = new WWCommandResult();
		commandResult.setDone(false);
		WWCommand command = new WWCommand(first.id, commandResult);
		OnlineTaskHandler handler = new OnlineTaskHandler(this, cmds, 0, lastDialog, this);
		command.setHandler(handler);
		command.setParams(first.entry);

		int currentTaskId = WWThreadPoolExecutor.getInstance().execute(new WebServiceRequest(first.dialogMessage, command));
		handler.setCurrentTaskId(currentTaskId);
		lastDialog.setMessage(first.dialogMessage);
		lastDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Because timeDay is 0 only before it is first set, the default meal time is applied once
		// and later resumes keep the user's choice.
		if (timeDay == 0) {
			lastTime = Utils.setupMealTime(this);
			timeDay = (Integer) lastTime.getTag();
			originalTimeOfDay = timeDay;
		}
	}

	/**
	 * Shows a centered toast and stops if the name is empty, or else if the points field is empty;
	 * otherwise it builds the entry for the selected mode.
	 */
	protected void addToTracker(boolean online, View v)
	{
		EditText nameInput = (EditText) findViewById(R.id.namelayout).findViewById(R.id.nametext);

		TextView pointsLabel = (TextView) findViewById(R.id.pointstext);

		if (nameInput.getText().toString().equals("")) {
			Toast toast = Toast.makeText(v.getContext(), getString(R.string.labelentername), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (pointsLabel.getText().toString().equals("")) {
			Toast toast = Toast.makeText(v.getContext(), getString(R.string.labelenterpoints), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			String dlgMessage = null;

			// The default 0 means this entry is not a resubmission of an unsynced entry.
			long unsyncedId = getIntent().getLongExtra("unsyncedId", 0);
			// Re-submitting an unsynced entry offline removes its offline copy first, so it is not
			// stored twice. Online, the copy is removed once the add succeeds.
			if (unsyncedId > 0 && !online)
				WWUntracked.remove(unsyncedId);

			List<RefreshEntry> todo = null;

			if (online) {
				todo = new ArrayList<RefreshEntry>();
				dlgMessage = getString(R.string.addingFood);
			}
			if (IsQuickFood) {
				String name = nameInput.getText().toString().trim();
				// Appends the quick-added label once. For example, "Soup" becomes "Soup - "
				// followed by the label, while a name that already ends with the label stays
				// unchanged, so resubmitting an unsynced entry does not double it.
				if (!name.endsWith(getString(R.string.labelquickaddedfood)))
					name += " - " + getString(R.string.labelquickaddedfood);

				WWCommandResult commandResult = new WWCommandResult();
				commandResult.setDone(false);
				WWCommand command = new WWCommand(19, commandResult);
				FoodItemEntry params = new FoodItemEntry();
				params.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
				params.IsExpress = "true";
				params.Id = 0;
				params.IsCore = "N";
				params.ServingCount = "1";
				params.ServingSize = "0";
				params.Name = name;
				params.TimeDay = timeDay;
				params.Points = pointsLabel.getText().toString();
				params.Referrer = Utils.getReferrer(this);
				command.setParams(params);

				// Offline, the entry is stored for later sync. Online, it goes first in the queue,
				// ahead of the two refresh entries for the same date.
				if (!online)
					WWUntracked.addOffline(this, WWUntracked.UntrackedType.FOOD, 19, params);
				else
					todo.add(new RefreshEntry(19, params, dlgMessage, true));

				if (online)
				{
					DateEntry dateParams = new DateEntry();
					dateParams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
					dateParams.Referrer = Utils.getReferrer(WWAddTrackerQuickAdd.this);
					todo.add(new RefreshEntry(14, dateParams, dlgMessage, true));
					DateEntry dateParams1 = new DateEntry();
					dateParams1.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
					dateParams1.Referrer = Utils.getReferrer(WWAddTrackerQuickAdd.this);
					todo.add(new RefreshEntry(15, dateParams1, dlgMessage, true));
					doTasks(todo);
				}
				else
				{
					finish(6060);
				}

				// Food is reported to analytics unless the time is anytime (3). The changed-time
				// flag is true when timeDay differs from the value set on the first resume, and
				// the last argument marks offline adds.
				if (timeDay != 3)
				{
					WWApplication.getOmniture().trackAddToTrackerEvent(
							params.Name,
							0,
							Omniture.TrackedItemType.QUICK_ADD,
							pathTakenToTrack,
							timeDay,
							false,
							timeDay != originalTimeOfDay,
							false,
							Omniture.TabSelectionType.NA,
							!online
					);
				}
			} else {
				if (online)
					dlgMessage = getString(R.string.addingActivity);
				WWCommandResult commandResult = new WWCommandResult();
				commandResult.setDone(false);

				WWCommand command = new WWCommand(22, commandResult);

				activityparams.Duration = "00:00:00";
				activityparams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
				activityparams.Id = 0;
				activityparams.Intensity = "0";
				// The name suffix depends on the locale: Spain, Sweden, the Netherlands and French
				// Belgium use labelquickactivity, and every other locale uses
				// labelactivitycreated. Unlike the food branch, no check is made for a suffix
				// already present.
				if (LocaleUtil.isSpain(this) || LocaleUtil.isSweden(this) || LocaleUtil.isNetherlands(this) || LocaleUtil.isFrenchBelgium(this)) {
					activityparams.Name = nameInput.getText().toString() + " - " + getString(R.string.labelquickactivity);
				} else {
					activityparams.Name = nameInput.getText().toString() + " - " + getString(R.string.labelactivitycreated);
				}

				activityparams.Points = pointsLabel.getText().toString();
				activityparams.IsExpress = "true";
				activityparams.Weight = "0";
				activityparams.Referrer = Utils.getReferrer(this);
				command.setParams(activityparams);

				if (!online)
					WWUntracked.addOffline(this, WWUntracked.UntrackedType.ACTIVITY, 22, activityparams);
				else
					todo.add(new RefreshEntry(22, activityparams, dlgMessage, true));

				if (online) {
					DateEntry dateParams = new DateEntry();
					dateParams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
					dateParams.Referrer = Utils.getReferrer(WWAddTrackerQuickAdd.this);
					todo.add(new RefreshEntry(14, dateParams, dlgMessage, true));
					DateEntry dateParams1 = new DateEntry();
					dateParams1.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
					dateParams1.Referrer = Utils.getReferrer(WWAddTrackerQuickAdd.this);
					todo.add(new RefreshEntry(15, dateParams1, dlgMessage, true));
					doTasks(todo);
				}
				else
					finish(6060);

				// Activity adds are reported whatever the time of day.
				WWApplication.getOmniture().trackAddActivityToTracker(activityparams.Name, Omniture.TrackedItemType.QUICK_ADD, pathTakenToTrack, !online);
			}
		}
	}


	/**
	 * Sets the result, dismisses the dialog and returns to the daily tracker.
	 * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing tracker instance.
	 */
	public void finish(int result){
		setResult(result);
		lastDialog.cancel();
		Intent intent = new Intent(this,WWDailyTracker.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void onError() {
		// The check keeps the error dialog from being shown on a screen that is already closing.
		if(!isFinishing()){
			lastDialog.cancel();
			ActivityUtil.genericErrorDialog(this);
		}
	}

	public void onSuccess() {
		// Online, the offline copy of a resubmitted entry is removed only here, after the server
		// add succeeds.
		long unsyncedId = getIntent().getLongExtra("unsyncedId", 0);
		if (unsyncedId > 0)
			WWUntracked.remove(unsyncedId);
		finish(9999);
	}

	/**
	 * Uses the same package-prefixed keys that onCreate and FlipView read. unsyncedId lets
	 * addToTracker and onSuccess remove the stored offline copy.
	 */
	public static void startWithUnsyncedFood(Activity origin, String name, int points, long id) {
		Intent intent = new Intent(origin, WWAddTrackerQuickAdd.class);
		intent.putExtra(origin.getPackageName() + ".quickaddtype", "food");
		intent.putExtra(origin.getPackageName() + ".quickaddname", name);
		intent.putExtra(origin.getPackageName() + ".quickaddpoints", points);
		intent.putExtra("unsyncedId", id);
		origin.startActivity(intent);
	}
}
