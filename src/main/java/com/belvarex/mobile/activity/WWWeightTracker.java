/*
 * Shows a member's weekly weigh-ins as a graph and as a newest-first table. The portrait view
 * covers the last four weeks; the landscape view scrolls over 12, 24, 52 or all weeks. When
 * online, a tracker response is parsed from XML into mWeeks and then saved to a local "weights"
 * table; when offline, mWeeks is read back from that table. Both GraphView instances draw from
 * mWeeks and fill the shared weights, weightHeights and colWidth, which GraphTouchListener reads
 * to turn a tap into a week. A second tap on that week's bubble, a table row or the tracker button
 * opens WWEnterWeight with request code 1515, and a result with that code reloads the data.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.ui.StartActivityClickListener;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.manager.PreferencesManager;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.WeightReminder;
import com.belvarex.mobile.model.legacy.WWGoalWeight;
import com.belvarex.mobile.model.legacy.WWMilestone;
import com.belvarex.mobile.model.legacy.WWStartWeight;
import com.belvarex.mobile.model.legacy.WWWeighInWeek;
import com.belvarex.mobile.model.legacy.WWWeight;
import com.belvarex.mobile.model.legacy.WWWeightEntry;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WeightUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class WWWeightTracker extends WWListActivity {

    /**
     * Raw Milestones XML element cut out of the last tracker response. When it is empty, onResume
     * fetches milestones on their own; otherwise it parses this string.
     */
    private String MilestonesStr = "";
    /**
     * Set false at the start of a full fetch and true when done() finishes. onResume uses it to
     * choose a quick update fetch over loadData, and onPrepareOptionsMenu shows the refresh
     * spinner while it is false and the device is online.
     */
    private boolean isLoaded = false;

    /**
     * Index into mWeeks of the week whose bubble is shown, with 0 meaning none. Index 0 can never
     * be selected because a tap on the first week shows the start-weight alert instead.
     */
    private int selectedWeek;
    /**
     * Column index into weights and weightHeights for the selected week; it differs from
     * selectedWeek in portrait, where only the last few weeks are drawn.
     */
    private int selectedWeight;
    /**
     * Screen rectangle of the drawn bubble, set in onDraw and tested on the next ACTION_UP to
     * decide whether that tap opens weight entry.
     */
    private Rect selectedWeekBounds = new Rect();

    private final List<WWMilestone> mMilestones = new ArrayList<>();
    /**
     * Weeks in ascending date order, oldest first, as parsed or as read by the date-ordered query.
     * Fetches and database loads replace the whole list instead of editing it in place.
     */
    private List<WWWeighInWeekFill> mWeeks = new ArrayList<>();


    /**
     * Landscape column width set by onMeasure and used only to size the scrollable view; the
     * spacing actually drawn comes from colWidth in onDraw.
     */
    private int landscapeColumnWidth;
    private boolean isGoalReached;

    /**
     * Filled from the StartWeight element of a response; offline, it is replaced by the first
     * stored week's entry weight.
     */
    private WWWeight startWeight = new WWWeight();
    /**
     * Kept as the same object; the values are copied in from the response or from the member's
     * goal weight.
     */
    private final WWWeight goalWeight = new WWWeight();
    private String startDate;
    /**
     * targetedMessage and pointsAllowance take only the first non-empty value from a response.
     * pointsAllowance is cleared when dialog 1 is dismissed or weight entry opens, so a later
     * response can fill it again.
     */
    private String targetedMessage = "";
    private String pointsAllowance = "";
    /**
     * Stays null until the first onResume finds the goal layouts, so their click listeners are
     * attached only once.
     */
    private RelativeLayout goaleditview;

    /**
     * Opens goal weight entry, passing the current start weight as the ".weight_start" extra.
     */
    private View.OnClickListener goalListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(WWWeightTracker.this, WWGoalWeightEntry.class);
            i.putExtra(WWWeightTracker.this.getPackageName()+".weight_start", startWeight.getValue());
            startActivity(i);
        }
    };
    private GraphView portraitGraphView;
    private GraphView landscapeGraphView;
    /**
     * Weight per drawn column, with 0.0 for weeks without an entry. Both graph views share this
     * array and onDraw reallocates it when the column count changes, so it reflects whichever view
     * drew last.
     */
    private double[] weights;
    /**
     * Y pixel for each drawn column from the last onDraw; empty weeks get an interpolated height.
     * The touch listener checks taps against these heights.
     */
    private int[] weightHeights;
    private boolean triggerGoalReached = false;
    /**
     * Bubble images decoded in onStart and recycled in onStop; onDraw decodes them again if they
     * are null.
     */
    private Bitmap bubbleBottomArrowBitmap;
    private Bitmap bubbleTopArrowBitmap;
    /**
     * Width of the widest y-axis label from the last draw. It is 0 until the first draw, which
     * then forces a relayout so onMeasure can include it.
     */
    private int rowLabelWidth;
    private boolean tableMode = false;
    /**
     * Number of weeks that fit across the landscape screen: 12, 24 or 52, or -1 to fit every week.
     */
    private int showWeeks = 12;
    /**
     * Pixel distance between columns from the last onDraw. It starts at 1 so the touch listener's
     * division is defined before any draw.
     */
    private int colWidth = 1;
    private itemsAdapter mAdapter;
    private MenuItem refreshButton;
    //Assigned values from resources in onCreate();
    private int minGraphScale;

    /**
     * These sizes are in dp until onCreate converts them to pixels.
     */
    private int footer = 30;
    private int dotRadius = 15;
    private int graphMargin = 10;
    /**
     * Computed from the unconverted values here, so onCreate computes it again after converting
     * dotRadius and graphMargin.
     */
    private int graphPadding = dotRadius + graphMargin;
    private int textPadding = 4;
    private int textSize = 15;
    private int columnLabelPadding = 15;


    /**
     * Android reuses a dialog made by onCreateDialog for the same id, so this rebuilds its text
     * each time it is shown. Id 1 shows the DailyPointsTarget value from pointsAllowance; id 2
     * shows the rounded start weight in the title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
                String tmpstr = Utils.getXMLElementValue(pointsAllowance, "DailyPointsTarget");
                String wrkstr = this.getString(R.string.dailypointstarget);
                // The string resource holds a "{val}" placeholder, which is swapped for the XML
                // value; if the element is absent, it is swapped for whatever Utils returns in
                // that case.
                wrkstr = wrkstr.replace("{val}", tmpstr);
                AlertDialog wrkAlert = (AlertDialog)dialog;
                wrkAlert.setMessage(wrkstr);
                break;
            case 2:
                wrkAlert = (AlertDialog)dialog;
                wrkstr = this.getString(R.string.startweightvalue);
                wrkstr = wrkstr.replace("{val}", WeightUtil.roundWeight(startWeight.getValue(),true));
                wrkAlert.setTitle(wrkstr);
                wrkAlert.setMessage(this.getString(R.string.editwebsiteweight));
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Builds the two alerts that cannot be cancelled. Id 1 reports the daily points target and, on
     * OK, clears pointsAllowance and the stored tracker data so the same allowance is not shown
     * again. Id 2 explains that the start weight is edited elsewhere. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                String tmpstr = Utils.getXMLElementValue(pointsAllowance, "DailyPointsTarget");
                String wrkstr = this.getString(R.string.dailypointstarget);
                wrkstr = wrkstr.replace("{val}", tmpstr);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(wrkstr)
                        .setCancelable(false)
                        .setNegativeButton(this.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // work() only copies a PointsAllowance element into this
                                        // field while it is empty, so clearing it lets the next
                                        // response supply a new value.
                                        pointsAllowance = "";
                                        WWWebServices.setTrackerWeightData("");
                                    }
                                });
                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            case 2:
                AlertDialog.Builder sbuilder = new AlertDialog.Builder(this);
                wrkstr = this.getString(R.string.startweightvalue);
                // This first title uses the whole-number value; onPrepareDialog replaces it with
                // the rounded value before the dialog is shown.
                wrkstr = wrkstr.replace("{val}", "" + startWeight.getWholeValue());
                sbuilder.setTitle(wrkstr)
                        .setMessage(this.getString(R.string.editwebsiteweight))
                        .setCancelable(false)
                        .setNegativeButton(this.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog salert = sbuilder.create();
                dialog = salert;
        }
        return dialog;
    }

    private void ReCalcChanges() {
        // Walks from index 0 upward in date order, measuring each change against the previously
        // visited week that has a weight, starting from startWeight. Empty weeks do not break the
        // chain.
        double lastWeight = startWeight.getValue();
        for (int i = 0; i < mWeeks.size(); i++) {
            WWWeighInWeekFill tmpWeek = mWeeks.get(i);
            if (tmpWeek.getWeightEntry() != null) {
                double tmpFloat = tmpWeek.getWeightEntry().getEntryWeight().getValue();
                // Worked example: start weight 90, weeks [89, empty, 87.5] give changes -1, none,
                // -1.5.
                tmpWeek.setChange(tmpFloat - lastWeight);
                lastWeight = tmpFloat;
            }
        }
    }

    /**
     * Draws a milestone image centered at (cx - xOffset, cy - yOffset), scaled to 15 dp high with
     * its aspect ratio kept. For example, a 60x40 bitmap with h = toPixels(15) is drawn 1.5h wide.
     * When the image manager has no bitmap for the URL, it returns null and nothing is drawn.
     */
    private void drawRemoteImageOnCanvas(Canvas canvas, String path, int cx, int cy, int xOffset, int yOffset) {
        String imageUrl = milestoneTypeToPath(path);
        Bitmap img = WWApplication.getImageManager().getBitmap(imageUrl);
        if (img != null) {
            float height = toPixels(15);
            float width = img.getWidth() * (height / img.getHeight());
            Rect srcRect = new Rect(0, 0, img.getWidth(), img.getHeight());
            RectF destRect = new RectF(cx - xOffset - width / 2, cy - yOffset - height / 2, cx - xOffset + width / 2, cy - yOffset + height / 2);
            canvas.drawBitmap(img, srcRect, destRect, null);
        }
    }

    /**
     * Convert a milestone type such as "/messages/Milestone_Letters.gif" into the URL of the matching image,
     * ending in "/GCMSImages/iPhone_Milestone_Letters.png".
     */
    private String milestoneTypeToPath(String path) {
        String s = path.replace("/messages/", "/GCMSImages/iPhone_").replace(".gif", ".png");
        return Host.WWW.getUrl(s);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weighttracker);

        // The enrollment date is needed later by work() to build the request range, so without a
        // member or an enrollment date the rest of setup is skipped.
        if (WWApplication.getMemberUser() == null || WWApplication.getMemberUser().getEnrollmentDate() == null) {
            LogIt.e(this,"onCreate member is null");
            return;
        }

        setViewText(R.id.startweight, "");
        setViewText(R.id.currentweight, "");
        setViewText(R.id.goalweight, "");

        // Converts the dp fields to pixels. graphPadding must be recomputed after dotRadius and
        // graphMargin are converted, because it is their sum.
        footer = (int)toPixels(footer);
        dotRadius = (int)toPixels(dotRadius);
        graphMargin = (int)toPixels(graphMargin);
        graphPadding = dotRadius + graphMargin;
        textPadding = (int)toPixels(textPadding);
        textSize = (int)toPixels(textSize);
        columnLabelPadding = (int)toPixels(columnLabelPadding);

        // The landscape graph sits inside a HorizontalScrollView, so the width it gets from
        // onMeasure, which can be wider than the screen, can be scrolled.
        landscapeGraphView = new GraphView(this, ViewType.LANDSCAPE);
        landscapeGraphView.setOnTouchListener(new GraphTouchListener());
        ((HorizontalScrollView)findViewById(R.id.graphScrollView)).addView(landscapeGraphView);
        ((RadioGroup)findViewById(R.id.weekSelectionRadio)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio12:
                        showWeeks = 12;
                        break;
                    case R.id.radio24:
                        showWeeks = 24;
                        break;
                    case R.id.radio52:
                        showWeeks = 52;
                        break;
                    default:
                        // Any other radio id, including the "all" option, makes onMeasure fit
                        // every week into the parent width.
                        showWeeks = -1;
                }
                landscapeGraphView.invalidate();
                landscapeGraphView.requestLayout();
                scrollToRightEdge();
            }
        });

        this.getListView().setOnCreateContextMenuListener(this);
        // The layout id passed here is not stored; getView inflates weighttrackertablelist itself.
        mAdapter = new itemsAdapter(this, R.layout.weighttrackertablelist);
        setListAdapter(mAdapter);
        getListView().setFastScrollEnabled(true);

        portraitGraphView = new GraphView(this, ViewType.PORTRAIT);
        portraitGraphView.setOnTouchListener(new GraphTouchListener());
        ((ViewGroup)findViewById(R.id.graphlayout)).addView(portraitGraphView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // tableMode starts false, so the portrait graph shows and the table plate is hidden.
        showTableView(tableMode);

        Button trackerbtn = (Button) findViewById(R.id.portraitgraphlayout).findViewById(R.id.trackerbutton);
        trackerbtn.setOnClickListener(new trackerBtnHandler());
        // The landscape layout's widgets are null-checked throughout the class, because that
        // layout may not contain every widget.
        Button trackerbtn1 = (Button) findViewById(R.id.landgraphlayout).findViewById(R.id.trackerbutton);
        if (trackerbtn1 != null) {
            trackerbtn1.setOnClickListener(new trackerBtnHandler());
        }

        minGraphScale = this.getResources().getInteger(R.integer.weighttracker_graphpadding);

        PreferencesManager prefMgr = WWApplication.getPreferencesManager();
        // Offers the weight reminder setup once. The flag is set right after show(), so the prompt
        // does not return whichever button is pressed.
        if (!prefMgr.hasReminderAlertShown(WeightReminder.class)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.reminder_set_up)
                    .setPositiveButton(R.string.set_up, new StartActivityClickListener(this, 
                            ReminderDetails.getIntent(
                                    this,
                                    ReminderManager.getReminders().getSingleReminder(WeightReminder.class))))
                    .setNegativeButton(R.string.close, null)
                    .show();
            prefMgr.setReminderAlertShown(WeightReminder.class, true);
        }

        // Picks the starting layout from the current orientation; switchView also fills the labels
        // through updateUI.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            switchView(ViewType.PORTRAIT);
        } else {
            switchView(ViewType.LANDSCAPE);
        }
    }

    /**
     * Copies the start, goal and current weight into the labels of both layouts. The current
     * weight is the member's calculated weight, which work() sets to the latest entered weight.
     * Portrait views are assumed present; landscape views are null-checked.
     */
    private void updateUI() {

        //make sure unit is adjusted for UK and Stone
        for (int id : new int[]{R.id.startweight, R.id.currentweight, R.id.goalweight}) {
            TextView textView = (TextView) findViewById(R.id.portraitgraphlayout).findViewById(id);
            if (textView != null) {
                // When isUkAndStone is true, the label gets the WeightTrackerWeightGBStone style
                // instead of WeightTrackerWeight.
                textView.setTextAppearance(this, LocaleUtil.isUkAndStone(this) ? R.style.WeightTrackerWeightGBStone : R.style.WeightTrackerWeight);
            }
            textView = (TextView) findViewById(R.id.landgraphlayout).findViewById(id);
            if (textView != null) {
                textView.setTextAppearance(this, LocaleUtil.isUkAndStone(this) ? R.style.WeightTrackerWeightGBStone : R.style.WeightTrackerWeight);
            }
        }

        TextView wrkText = (TextView) findViewById(R.id.portraitgraphlayout).findViewById(R.id.startweight);
        wrkText.setText(WeightUtil.getLocalizedWeightString(startWeight.getValue(),false,true,false));
        wrkText = (TextView) findViewById(R.id.landgraphlayout).findViewById(R.id.startweight);
        if (wrkText != null) wrkText.setText(WeightUtil.getLocalizedWeightString(startWeight.getValue(),false,true,false));

        wrkText = (TextView) findViewById(R.id.portraitgraphlayout).findViewById(R.id.goalweight);
        wrkText.setText(WeightUtil.getLocalizedWeightString(goalWeight.getValue(),false,true,false));
        wrkText = (TextView) findViewById(R.id.landgraphlayout).findViewById(R.id.goalweight);
        if (wrkText != null) wrkText.setText(WeightUtil.getLocalizedWeightString(goalWeight.getValue(),false,true,false));

        wrkText = (TextView) findViewById(R.id.portraitgraphlayout).findViewById(R.id.currentweight);
        wrkText.setText(WeightUtil.getLocalizedWeightString(WWApplication.getMemberUser().getCalculatedWeight(),false,true,false));
        wrkText = (TextView) findViewById(R.id.landgraphlayout).findViewById(R.id.currentweight);
        if (wrkText != null) wrkText.setText(WeightUtil.getLocalizedWeightString(WWApplication.getMemberUser().getCalculatedWeight(),false,true,false));

        // Hides the tracker button once the newest week has an entry, a flag computed in work().
        setHidden(findViewById(R.id.portraitgraphlayout),R.id.trackerbutton,  WWApplication.getMemberUser().isWeightEntered());
    }

    /**
     * Show the table view and hide the portrait graph layout, or the other way round.
     */
    protected void showTableView(boolean showTableMode) {
        setHidden(R.id.portraitgraphlayout, showTableMode);
        setHidden(R.id.tableplate, !showTableMode);
    }

    /**
     * The graph-mode item shows the icon and title of the mode it switches to, and appears only in
     * portrait, the only view where the table exists. The refresh item shows a progress layout
     * while the device is online and data is not yet loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem graphMode = menu.findItem(R.id.menu_graphmode);
        graphMode.setIcon(tableMode ? R.drawable.icon_graph : R.drawable.icon_table);
        graphMode.setTitle(tableMode ? R.string.labelentergraphmode : R.string.labelentertablemode);
        graphMode.setVisible(currentView != null && currentView == ViewType.PORTRAIT);

        if (EnvUtil.hasConnectivity(this) && !isLoaded) {
            MenuItemCompat.setActionView(refreshButton, R.layout.weight_tracker_refresh_progress);
        } else {
            MenuItemCompat.setActionView(refreshButton, null);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuweighttracker, menu);
        refreshButton = menu.findItem(R.id.menu_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_graphmode:
                toggleGraphMode();
                break;
            // Refresh runs loadData, which is a full fetch when online and a database read when
            // offline.
            case R.id.menu_refresh:
                loadData();
                break;
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * 1515 is the request code used for every WWEnterWeight launch in this class. The reload is
     * posted to the list view's queue so it runs after this callback has returned.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (reqCode == 1515) {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadBitmaps();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseBitmaps();
    }

    /**
     * switchView does nothing when the view type has not changed. Once data has loaded and the
     * device is online, a quick update fetch runs; otherwise loadData runs. Then milestones and
     * the goal weight are refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        switchView(currentView);
        if (EnvUtil.hasConnectivity(this) && isLoaded) {
            GetWeightTrackerDisplayData(true);
        } else {
            loadData();
        }

        // Both the portrait and landscape goal layouts get goalListener; the field ends up holding
        // the landscape view, which may be null, and is only tested here.
        if (goaleditview == null) {
            goaleditview = (RelativeLayout) findViewById(R.id.portraitgraphlayout).findViewById(R.id.goaleditlayout);
            goaleditview.setOnClickListener(goalListener);
            goaleditview = (RelativeLayout) findViewById(R.id.landgraphlayout).findViewById(R.id.goaleditlayout);
            if (goaleditview != null) goaleditview.setOnClickListener(goalListener);
        }
        // When no tracker response has supplied a Milestones element yet, the milestones are
        // fetched on their own; otherwise the stored XML is parsed again.
        if (MilestonesStr.equals("")) {
            getWeightTrackerMilestones();
        } else {
            mMilestones.clear();
            mMilestones.addAll(WWWebServices.getMilestones(MilestonesStr));
        }

        // Copies the member's goal weight into goalWeight part by part, so the field object stays
        // the same.
        if (WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getGoalWeight() != null) {
            WWWeight wrkWeight = WWApplication.getMemberUser().getGoalWeight();
            goalWeight.setFractionalValue(wrkWeight.getFractionalValue());
            goalWeight.setWholeValue(wrkWeight.getWholeValue());
            goalWeight.setValue(wrkWeight.getValue());
            TextView wrkText = (TextView) findViewById(R.id.portraitgraphlayout).findViewById(R.id.goalweight);
            wrkText.setText(WeightUtil.getLocalizedWeightString(wrkWeight.getValue(),false,true,false));
            wrkText = (TextView) findViewById(R.id.landgraphlayout).findViewById(R.id.goal_weight);
            if (wrkText != null) wrkText.setText(WeightUtil.getLocalizedWeightString(wrkWeight.getValue(),false,true,false));
        }
    }

    /**
     * Loads the tracker data and rebuilds mWeeks. work() requests every week from ten years before
     * enrollment up to today. It cuts each part it uses out of the XML, and parses each
     * WeighInWeek into a WWWeighInWeekFill, chaining its change from the previous entered weight.
     * It also updates the member's start, goal, calculated weight and total loss. done() publishes
     * the list, refreshes the views and saves the weeks to the database. With update false, it
     * also marks data as not loaded and first requests today's light tracker week.
     */
    private void GetWeightTrackerDisplayData(final boolean update) {
        if (refreshButton != null) {
            MenuItemCompat.setActionView(refreshButton, R.layout.weight_tracker_refresh_progress);
        }
        new BackgroundTask() {

            // Collects the parsed weeks so mWeeks is only swapped in done(), as one complete list.
            List<WWWeighInWeekFill> weeks = new ArrayList<>();
            private String tmpstr;

            @Override
            public void work() {
                // Runs the user info service first; its results are not read here.
                WWApplication.getInstanceWS().UserInfoService();

                WWWebServices.RangeDateEntry params = Objects.requireNonNull(WWApplication.getInstanceWS()).new RangeDateEntry();
                String bufStr = "";
                String weightstr = "";
                String mStr = "";
                boolean otherentries = false;
                int weekendpos = 0;
                int otherspos = 0;
                double lastWeight = 0.0f;

                Date enrollmentDate = WWApplication.getMemberUser().getEnrollmentDate();
                // request data starting ten years before the enrollment date
                Calendar cal = Calendar.getInstance();
                cal.setTime(enrollmentDate);
                cal.add(Calendar.YEAR, -10);
                enrollmentDate = cal.getTime();
                if (update) {
                    // Both dates go to the service as yyyy-MM-dd: the shifted enrollment date as
                    // StartDate and today as StopDate.
                    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                    tmpstr = "" + df1.format(enrollmentDate);
                    params.StartDate = tmpstr;

                    tmpstr = "" + df1.format(new Date());
                    params.StopDate = tmpstr;
                } else {
                    isLoaded = false;
                    DateEntry paramsd = new DateEntry();
                    paramsd.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
                    paramsd.Referrer = "PMTrackerFoodDetailsController";
                    WWWebServices.GetLightTrackerWeek(paramsd);
                    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                    tmpstr = "" + df1.format(enrollmentDate);
                    params.StartDate = tmpstr;

                    tmpstr = "" + df1.format(new Date());
                    params.StopDate = tmpstr;
                }
                WWWebServices.GetWeightTrackerDisplayData(params);
                bufStr = WWWebServices.getTrackerWeightData();

                // Cleared before parsing, so a response without a Milestones element leaves it
                // empty and the next onResume fetches milestones on their own.
                MilestonesStr = "";

                // Each element is read and then cut from bufStr. The WeighInWeek loop below
                // depends on this, since each new search for the tag must find the next week.
                mStr = Utils.getXMLElement(bufStr, "TargetedMessageInfo");
                if (!mStr.equals("")) {
                    bufStr = Utils.cutXMLElement(bufStr, "TargetedMessageInfo");
                    if (targetedMessage.equals("")) {
                        targetedMessage = mStr;
                    }
                }
                MilestonesStr = Utils.getXMLElement(bufStr, "Milestones");
                if (!MilestonesStr.equals("")) {
                    bufStr = Utils.cutXMLElement(bufStr, "Milestones");
                }
                mStr = Utils.getXMLElement(bufStr, "PointsAllowance");
                if (!mStr.equals("")) {
                    bufStr = Utils.cutXMLElement(bufStr, "PointsAllowance");
                    if (pointsAllowance.equals("")) {
                        pointsAllowance = mStr;
                    }
                }
                startDate = Utils.getXMLElementValue(bufStr, "StartDate");

                weightstr = Utils.getXMLElement(bufStr, "StartWeight");
                if (!weightstr.equals("")) {
                    bufStr = Utils.cutXMLElement(bufStr, "StartWeight");
                    // Parses the StartWeight XML into startWeight and copies every part to the
                    // member's stored start weight.
                    Utils.loadWeight(startWeight, weightstr);

                    //update WWMember
                    WWStartWeight wrkWeight = WWApplication.getMemberUser().getStartWeight();
                    wrkWeight.setFractionalValue(startWeight.getFractionalValue());
                    wrkWeight.setMeasureType(startWeight.getMeasureType());
                    wrkWeight.setType(startWeight.getType());
                    wrkWeight.setValue(startWeight.getValue());
                    wrkWeight.setWholeValue(startWeight.getWholeValue());
                    WWApplication.getMemberUser().setStartWeight(wrkWeight);
                }
                // The change chain starts at the start weight; if no week has an entry, the
                // member's calculated weight ends up equal to it.
                lastWeight = startWeight.getValue();
                weightstr = Utils.getXMLElement(bufStr, "GoalWeight");
                if (!weightstr.equals("")) {
                    bufStr = Utils.cutXMLElement(bufStr, "GoalWeight");
                    Utils.loadWeight(goalWeight, weightstr);
                    //update WWMember
                    WWGoalWeight wrkWeight = WWApplication.getMemberUser().getGoalWeight();
                    wrkWeight.setFractionalValue(goalWeight.getFractionalValue());
                    wrkWeight.setMeasureType(goalWeight.getMeasureType());
                    wrkWeight.setType(goalWeight.getType());
                    wrkWeight.setValue(goalWeight.getValue());
                    wrkWeight.setWholeValue(goalWeight.getWholeValue());
                    WWApplication.getMemberUser().setGoalWeight(wrkWeight);
                }
                weightstr = Utils.getXMLElement(bufStr, "TotalWeightLost");
                if (!weightstr.equals("")) {
                    // The TotalWeightLost value is treated as kilograms and converted to the
                    // user's unit before it is stored on the member.
                    double weight = WeightUtil.convertToUserUnit(Double.valueOf(Utils.getXMLValue(weightstr)), WeightUtil.WeightType.KILOS);
                    WWApplication.getMemberUser().setTotalWeightLoss(weight);
                }
                // An OtherWeightEntries tag belongs to the next week only if it starts before that
                // week's closing "/WeighInWeek>". Otherwise it belongs to a later week and is left
                // in place until that week is reached.
                weekendpos = bufStr.indexOf("/WeighInWeek>");
                otherspos = bufStr.indexOf("<OtherWeightEntries");
                if (otherspos != -1 && weekendpos > otherspos) {
                    bufStr = Utils.cutXMLElement(bufStr, "OtherWeightEntries");
                    otherentries = true;
                }
                weightstr = Utils.getXMLElement(bufStr, "WeighInWeek");
                if (!weightstr.equals("")) {
                    bufStr = Utils.cutXMLElement(bufStr, "WeighInWeek");
                }

                // Runs until no WeighInWeek remains. Each week is flagged when extra entries were
                // cut just before it, and the flag is reset afterwards. A week without a
                // DateEntered value becomes an empty week with a null entry.
                while (!weightstr.equals("")) {
                    WWWeighInWeekFill weighInWeek = new WWWeighInWeekFill();
                    weighInWeek.setDate(Utils.getXMLElementValue(weightstr, "StartDate"));
                    if (otherentries) {
                        weighInWeek.setOtherentries(true);
                    }
                    if (!Utils.getXMLElementValue(weightstr, "DateEntered").equals("")) {
                        String tstr = Utils.getXMLElementValue(weightstr, "IconPath");
                        weighInWeek.getWeightEntry().setMilestoneType(tstr);
                        weighInWeek.getWeightEntry().setDateEntered(Utils.getXMLElementValue(weightstr, "DateEntered"));
                        weighInWeek.getWeightEntry().setDirty(Utils.getXMLElementValue(weightstr, "DirtyState"));
                        weighInWeek.getWeightEntry().setNote(Utils.getXMLElementValue(weightstr, "Note"));
                        weighInWeek.getWeightEntry().setWeighInLocation(Utils.getXMLElementValue(weightstr, "WeighInLocation"));
                        Utils.loadWeight(weighInWeek.getWeightEntry().getEntryWeight(), Utils.getXMLElementValue(weightstr, "Weight"));
                        double tmpFloat = weighInWeek.getWeightEntry().getEntryWeight().getValue();
                        // Change from the previous entered weight. For example, start 90 then
                        // entries 88 and 87 give changes -2 and -1.
                        weighInWeek.setChange(tmpFloat - lastWeight);
                        lastWeight = tmpFloat;

                    } else {
                        weighInWeek.setWeightEntry(null);
                    }
                    weeks.add(weighInWeek);
                    otherentries = false;
                    weekendpos = bufStr.indexOf("/WeighInWeek>");
                    otherspos = bufStr.indexOf("<OtherWeightEntries");
                    if (otherspos != -1 && weekendpos > otherspos) {
                        bufStr = Utils.cutXMLElement(bufStr, "OtherWeightEntries");
                        otherentries = true;
                    }
                    weightstr = Utils.getXMLElement(bufStr, "WeighInWeek");
                    if (!weightstr.equals("")) {
                        bufStr = Utils.cutXMLElement(bufStr, "WeighInWeek");
                    }
                }

                //update member's calculated weight
                WWApplication.getMemberUser().setCalculatedWeight(lastWeight);
                // Goal counts as reached when the rounded calculated weight is at or below the
                // goal's whole value; for example, 72.4 rounds to 72, and a goal of 72 is reached.
                long roundedWeight = Math.round(WWApplication.getMemberUser().getCalculatedWeight());
                isGoalReached = (roundedWeight <= goalWeight.getWholeValue());

                // A weight counts as entered only when the newest, last parsed week has an entry.
                boolean weightEntered = weeks != null && weeks.size() > 0 && weeks.get(weeks.size() - 1).getWeightEntry() != null;
                WWApplication.getMemberUser().setIsWeightEntered(weightEntered);

                SharedPreferences.Editor prefsed2 = getSharedPreferences("WWWeightTracker", Context.MODE_PRIVATE).edit();
                // Stores "red,!" as the badge preference while the newest week has no weight, and
                // an empty string once it has one.
                String weightbadge = weightEntered ? "" : "red,!";
                prefsed2.putString("badge_preference", weightbadge);
                prefsed2.commit();
            }

            // Swaps in the parsed weeks and refreshes the adapter, labels and both graphs, then
            // saves the weeks to the database on a separate thread. isLoaded is set here so later
            // resumes choose the quick update path.
            @Override
            public void done() {
                WWWeightTracker.this.refreshMenu();

                TextView wrkText = (TextView) findViewById(R.id.portraitgraphlayout).findViewById(R.id.currentweight);
                wrkText.setText(WeightUtil.getLocalizedWeightString(WWApplication.getMemberUser().getCalculatedWeight(),false,true,false));
                Utils.updateAppWidget(WWWeightTracker.this);
                setHidden(findViewById(R.id.portraitgraphlayout),R.id.trackerbutton, WWApplication.getMemberUser().isWeightEntered());

                // Replaces the reference instead of editing the list. ArrayToDB and the adapter
                // read the current reference, so they see either the whole old list or the whole
                // new one.
                mWeeks = weeks;

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                Thread wrkThread = new Thread(new Runnable() {
                    public void run() {
                        if (!isFinishing() && WWApplication.getInstanceWS() != null) {
                            // ArrayToDB is synchronized, so saves that overlap run one after
                            // another. The check skips the save if the activity is finishing or
                            // the web service instance is gone.
                            ArrayToDB(WWWeightTracker.this);
                        }
                    }
                });
                wrkThread.start();

                updateUI();
                isLoaded = true;
                if (refreshButton != null){
                    MenuItemCompat.setActionView(refreshButton, null);
                }
                portraitGraphView.invalidate();
                portraitGraphView.requestLayout();
                landscapeGraphView.invalidate();
                landscapeGraphView.requestLayout();
            }
        };
    }

    /**
     * Requests the milestones when online, then reads the list for the current username. When that
     * list is null, done() changes nothing. Otherwise it rebuilds the milestone image rows in both
     * layouts, or shows the "no milestones" text when the list is empty.
     */
    private void getWeightTrackerMilestones() {
        new BackgroundTask() {
            List<WWMilestone> milestones;

            @Override
            public void work() {
                if (EnvUtil.hasConnectivity(WWWeightTracker.this)) {
                    WWApplication.getInstanceWS().GetWeightTrackerMilestones();
                }
                milestones = WWWebServices.getTrackerMilestones(WWApplication.getUserState().getUsername());
            }

            @Override
            @SuppressWarnings("deprecation")
            public void done() {
                if (milestones != null) {
                    mMilestones.clear();
                    mMilestones.addAll(milestones);

                    TextView milesPortraitText = (TextView) findViewById(R.id.portraitgraphlayout).findViewById(R.id.milestext);
                    TextView milesLandscapeText = (TextView) findViewById(R.id.landgraphlayout).findViewById(R.id.milestext);

                    ViewGroup milePortraitViewGroup = (ViewGroup) findViewById(R.id.portraitgraphlayout).findViewById(R.id.milestonesllayout);
                    ViewGroup mileLandscapeViewGroup = (ViewGroup) findViewById(R.id.landgraphlayout).findViewById(R.id.milestonesllayout);

                    milePortraitViewGroup.removeAllViews();
                    if (mileLandscapeViewGroup != null) {
                        mileLandscapeViewGroup.removeAllViews();
                    }

                    if (mMilestones.size() > 0) {
                        Set<String> seenSet = new HashSet<>();
                        // The text is made INVISIBLE rather than GONE, so it keeps its space in
                        // the layout while the images show.
                        milesPortraitText.setVisibility(View.INVISIBLE);
                        if (milesLandscapeText != null) {
                            milesLandscapeText.setVisibility(View.INVISIBLE);
                        }
                        milePortraitViewGroup.setVisibility(View.VISIBLE);
                        if (mileLandscapeViewGroup != null) {
                            mileLandscapeViewGroup.setVisibility(View.VISIBLE);
                        }

                        // Each milestone image is given a 40 dp height and minimum width.
                        int dim = (int) UIUtil.convertDPToPixels(WWWeightTracker.this, 40);
                        for (WWMilestone tmpStone : mMilestones) {
                            String path = tmpStone.getMilestone();
                            String key = tmpStone.getName();
                            // Several milestones can share a name; only the first of each name
                            // gets an image.
                            if (seenSet.contains(key)) { // show each milestone only once
                                continue;
                            }
                            seenSet.add(key);

                            path = milestoneTypeToPath(path);
                            if (path != null) {
                                ImageView imageView = new ImageView(getApplicationContext());
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imageView.setMinimumHeight(dim);
                                imageView.setMaxHeight(dim);
                                imageView.setMinimumWidth(dim);
                                milePortraitViewGroup.addView(imageView);
                                WWApplication.getImageManager().displayImage(path, imageView);

                                if (mileLandscapeViewGroup != null) {
                                    ImageView imageView2 = new ImageView(getApplicationContext());
                                    imageView2.setMinimumHeight(dim);
                                    imageView2.setMaxHeight(dim);
                                    imageView2.setMinimumWidth(dim);
                                    mileLandscapeViewGroup.addView(imageView2);
                                    WWApplication.getImageManager().displayImage(path, imageView2);
                                }
                            }
                        }
                    } else {
                        milesPortraitText.setVisibility(View.VISIBLE);
                        if (milesLandscapeText != null) {
                            milesLandscapeText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
    }

    public enum ViewType {PORTRAIT, LANDSCAPE};
    /**
     * Null until the first switchView, which is why switchView and onPrepareOptionsMenu accept
     * null.
     */
    private ViewType currentView;

    /**
     * Clears the bubble selection, because its column and bounds belong to the previous layout,
     * then switches to the view for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean isLandscape = false;
        selectedWeek = 0;
        if (!isLandscape && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
        switchView(isLandscape ? ViewType.LANDSCAPE : ViewType.PORTRAIT);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing for null or for the view already showing. Portrait shows the action bar, the
     * navigation drawer and, in table mode, the table. Landscape hides all of these and scrolls to
     * the newest weeks. The menu is rebuilt because the graph-mode item is visible only in
     * portrait.
     */
    private void switchView(ViewType switchTo) {
        if (switchTo == null || (currentView != null && currentView == switchTo)) {
            return;
        }
        final ActionBar actionBar = this.getSupportActionBar();

        switch (switchTo) {
            case PORTRAIT:
                actionBar.show();
                findViewById(R.id.portraitgraphlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.landgraphlayout).setVisibility(View.GONE);
                setNavDrawerEnabled(true);
                if (this.tableMode) {
                    showTableView(true);
                }
                break;
            case LANDSCAPE:
                actionBar.hide();
                findViewById(R.id.portraitgraphlayout).setVisibility(View.GONE);
                findViewById(R.id.landgraphlayout).setVisibility(View.VISIBLE);
                setNavDrawerEnabled(false);
                this.setHidden(R.id.tableplate, true);
                scrollToRightEdge();
                break;
        }

        currentView = switchTo;
        updateUI();
        supportInvalidateOptionsMenu();
    }


    /**
     * Doubles every single quote, so "it's" becomes "it''s"; ArrayToDB applies it to notes before
     * storing them.
     */
    protected String TickPad(String inStr) {
        String result = inStr;
        result = result.replace("'", "''");
        return result;
    }

    /**
     * Restores mWeeks from the local table. It returns -2 after clearing the table when the rows
     * were saved for another username, -1 when the table is empty for this user, and 0 when weeks
     * were loaded. On -1 and -2, mWeeks is left unchanged.
     */
    private int LoadDBToArray() {
        int result = -1;
        String wrkstr = "WeightTracker_preferences";
        // The same preferences file that ArrayToDB writes lastUsername into.
        SharedPreferences prefs = this.getSharedPreferences(this.getPackageName() + "." + wrkstr, Context.MODE_PRIVATE);

        if (!prefs.getString("lastUsername", "").equals(WWApplication.getUserState().getUsername())) {
            WWApplication.getDatabase().delete("weights", "1");
            result = -2;
        } else {
            // The getString and getInt indices below follow this column order, from 0 for date to
            // 10 for fractionalValue.
            Cursor wrkCursor = WWApplication.getDatabase().query("SELECT date,dateEntered,weighInLocation,dirty,note,milestoneType,type,measureType,totalValue,wholeValue,fractionalValue FROM weights order by date asc");
            if (wrkCursor.getCount() > 0) {
                List<WWWeighInWeekFill> weeks = new ArrayList<>();
                wrkCursor.moveToFirst();
                while (!wrkCursor.isAfterLast()) {
                    WWWeighInWeekFill wrkWeek = new WWWeighInWeekFill();
                    wrkWeek.setDate(wrkCursor.getString(0));
                    int wholeValue = wrkCursor.getInt(9);
                    // ArrayToDB writes 0 for empty weeks, so a wholeValue of 0 marks a week
                    // without an entry.
                    if (wholeValue > 0) {
                        wrkWeek.getWeightEntry().setDateEntered(wrkCursor.getString(1));
                        wrkWeek.getWeightEntry().setWeighInLocation(wrkCursor.getString(2));
                        wrkWeek.getWeightEntry().setDirty(wrkCursor.getString(3));
                        wrkWeek.getWeightEntry().setNote(wrkCursor.getString(4));
                        wrkWeek.getWeightEntry().setMilestoneType(wrkCursor.getString(5));

                        wrkWeek.getWeightEntry().getEntryWeight().setType(wrkCursor.getString(6));
                        wrkWeek.getWeightEntry().getEntryWeight().setMeasureType(wrkCursor.getInt(7));
                        wrkWeek.getWeightEntry().getEntryWeight().setValue(wrkCursor.getFloat(8));
                        wrkWeek.getWeightEntry().getEntryWeight().setWholeValue(wrkCursor.getInt(9));
                        wrkWeek.getWeightEntry().getEntryWeight().setFractionalValue(wrkCursor.getFloat(10));
                    } else {
                        wrkWeek.setWeightEntry(null);
                    }
                    weeks.add(wrkWeek);
                    wrkCursor.moveToNext();
                }
                // Without the start weight from a response, the oldest stored week stands in as
                // the start weight and start date, so ReCalcChanges gives that week a change of 0.
                if (!weeks.isEmpty()) {
                    WWWeightEntry entry = weeks.get(0).getWeightEntry();
                    if (entry == null) {
                        startWeight = new WWWeight();
                        startDate = "";
                    } else {
                        startWeight = entry.getEntryWeight();
                        startDate = entry.getDateEntered();
                    }
                }
                mWeeks = weeks;
                ReCalcChanges();
                result = 0;
            }
            wrkCursor.close();
        }
        return result;
    }

    /**
     * Saves mWeeks to the local table. It records the username first, so LoadDBToArray can tell
     * whose rows these are, then clears the table and inserts one row per week. The mWeeks
     * reference is read once at the start, so a new list published by done() during the save does
     * not mix with the old one.
     */
    private synchronized void ArrayToDB(Context ctx) {
        List<WWWeighInWeekFill> tmpWeeks = mWeeks;
        if (tmpWeeks == null) {
            tmpWeeks = mWeeks;
        }
        String wrkstr = "WeightTracker_preferences";
        SharedPreferences prefs = this.getSharedPreferences(this.getPackageName() + "." + wrkstr, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsed = prefs.edit();
        prefsed.putString("lastUsername", WWApplication.getUserState().getUsername());
        prefsed.commit();

        WWApplication.getDatabase().delete("weights", "1");

        if (tmpWeeks != null) {
            List<ContentValues> batchList = new ArrayList<>();

            for (int i = 0; i < tmpWeeks.size(); i++) {
                WWWeighInWeekFill wrkWeek = tmpWeeks.get(i);
                ContentValues cv = new ContentValues();
                cv.put("date", wrkWeek.getDate());
                if (wrkWeek.getWeightEntry() != null) {
                    cv.put("dateEntered", wrkWeek.getWeightEntry().getDateEntered());
                    cv.put("weighInLocation", wrkWeek.getWeightEntry().getWeighInLocation());
                    cv.put("dirty", wrkWeek.getWeightEntry().getDirty());
                    cv.put("note", TickPad(wrkWeek.getWeightEntry().getNote()));
                    cv.put("milestoneType", wrkWeek.getWeightEntry().getMilestoneType());

                    cv.put("type", wrkWeek.getWeightEntry().getEntryWeight().getType());
                    cv.put("measureType", wrkWeek.getWeightEntry().getEntryWeight().getMeasureType());
                    cv.put("totalValue", Double.valueOf(wrkWeek.getWeightEntry().getEntryWeight().getValue()));
                    cv.put("wholeValue", wrkWeek.getWeightEntry().getEntryWeight().getWholeValue());
                    cv.put("fractionalValue", Double.valueOf(wrkWeek.getWeightEntry().getEntryWeight().getFractionalValue()));
                } else {
                    // Empty weeks are stored with empty strings and zeros; the wholeValue of 0 is
                    // what LoadDBToArray reads as "no entry".
                    cv.put("dateEntered", "");
                    cv.put("weighInLocation", "");
                    cv.put("dirty", "");
                    cv.put("note", "");
                    cv.put("milestoneType", "");
                    cv.put("type", "");
                    cv.put("measureType", 0);
                    cv.put("totalValue", 0);
                    cv.put("wholeValue", 0);
                    cv.put("fractionalValue", 0);
                }
                batchList.add(cv);
            }
            WWApplication.getDatabase().insertAll("weights", batchList);
        }
    }

    /**
     * Online, starts a full fetch, which refreshes the views when it finishes. Offline, it loads
     * the stored weeks and refreshes the adapter, both graphs and the labels right away.
     */
    private void loadData() {
        if (EnvUtil.hasConnectivity(this)) {
            GetWeightTrackerDisplayData(false);
        } else {
            LoadDBToArray();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            portraitGraphView.invalidate();
            portraitGraphView.requestLayout();
            landscapeGraphView.invalidate();
            landscapeGraphView.requestLayout();
            updateUI();
        }
    }

    /**
     * Delayed 10 ms so the scroll view has laid out its child at the new width.
     * HorizontalScrollView clamps the x value, so scrolling by the full child width stops at the
     * right edge, where the newest week is.
     */
    private void scrollToRightEdge() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.graphScrollView);
                scroller.scrollTo(scroller.getChildAt(0).getWidth(), 0);
            }
        }, 10);
    }

    /**
     * Switches between table and graph in portrait and records the matching page name with the
     * app's analytics tracker. The menu is rebuilt so the graph-mode item shows the other mode's
     * icon and title.
     */
    private void toggleGraphMode() {
        tableMode = !tableMode;
        showTableView(tableMode);

        if (tableMode) {
            WWApplication.getOmniture().trackPageName(getString(R.string.omniture_key_WeightTracker_List));
        } else {
            WWApplication.getOmniture().trackPageName(getString(R.string.omniture_key_WeightTracker_Graph));
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Treats its argument as dp and returns pixels for this device.
     */
    private float toPixels(int pixels) {
        return UIUtil.convertDPToPixels(this, pixels);
    }

    /**
     * Given the weights array find the weight at the given position. If it is a 0.0 value then estimate the weight
     * from the neighbouring entries.
     */
    protected double calculateWeightAt(double[] weights, int position) {
        // Returns 0.0 for a position outside the array.
        double curWeight = 0.0;
        if (position >= 0 && position < weights.length) {
            double primaryWeight = weights[position];
            if (primaryWeight > 0.0) {
                curWeight = primaryWeight;
            } else {
                int startRun = position;
                int stopRun = position;
                // The two scans move outward to the nearest non-zero neighbours. After them,
                // startRun is -1 when there is none before, and stopRun equals the length when
                // there is none after.
                while (--startRun >= 0) {
                    if (weights[startRun] > 0.0) {
                        // found the previous non-zero weight
                        break;
                    }
                }
                while (++stopRun < weights.length) {
                    if (weights[stopRun] > 0.0) {
                        // found the next non-zero weight
                        break;
                    }
                }
                if (startRun < 0 && stopRun == weights.length) {
                    // in the case that all values in the array are 0, use the current weight
                    curWeight = WWApplication.getMemberUser().getCalculatedWeight();
                } else if (startRun < 0 && stopRun < weights.length) {
                    // No earlier weight.
                    // Just use the next weight we can find.
                    curWeight = weights[stopRun];
                } else if (stopRun == weights.length && startRun >= 0) {
                    // No later weight.
                    // Just use the previous weight we can find.
                    curWeight = weights[startRun];
                } else {
                    // Interpolate linearly between the neighbouring weights
                    double rise = weights[stopRun] - weights[startRun];
                    double run = stopRun - startRun;
                    double slope = rise / run;
                    // Worked example: weights [80, 0, 0, 77] at position 2 give startRun 0,
                    // stopRun 3, slope -3/3 = -1 and weight -1*2 + 80 = 78.
                    curWeight = slope * (position - startRun) + weights[startRun];
                }
            }
        }
        return curWeight;
    }

    private void loadBitmaps() {
        // Decode the bubble bitmaps here so they can be reused by every onDraw pass.
        this.bubbleBottomArrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bubble_botarrow);
        this.bubbleTopArrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bubble_toparrow);
    }

    /**
     * Assumes onStart has already loaded both bitmaps; onDraw loads them again if they are still
     * null.
     */
    private void releaseBitmaps() {
        this.bubbleBottomArrowBitmap.recycle();
        this.bubbleBottomArrowBitmap = null;

        this.bubbleTopArrowBitmap.recycle();
        this.bubbleTopArrowBitmap = null;
    }

    /**
     * Adds a flag for weeks whose response carried OtherWeightEntries. It drives the multi-entry
     * dot colours and the ".weight_otherweights" extra. The flag is not stored in the database, so
     * weeks loaded offline keep the default false.
     */
    private class WWWeighInWeekFill extends WWWeighInWeek {
        private boolean otherentries = false;

        public void setOtherentries(boolean otherentries) {
            this.otherentries = otherentries;
        }

        public boolean isOtherentries() {
            return otherentries;
        }
    }


    /**
     * Lists the weeks newest first, plus one blank filler row at the end. Rows are recycled, so
     * every branch resets each text, colour, visibility, image and click listener it uses.
     */
    private class itemsAdapter extends BaseAdapter {

        Context ctx;

        public itemsAdapter(Context _context, int _resource) {
            ctx = _context;
        }

        public int getCount() {
            // One more than the number of weeks: the extra last position is the blank filler row.
            return mWeeks.size() + 1;
        }

        public WWWeighInWeekFill getItem(int position) {
            // Reverses the order: with 3 weeks, position 0 maps to index 2 (newest) and position 2
            // to index 0 (oldest). The filler position is never passed here by getView.
            return mWeeks.get(mWeeks.size() - position - 1);

        }

        public long getItemId(int position) {
            return position;

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The same colour GraphView uses for the border of entries with location "40".
            final int CHAMP_BLUE = 0xFF81AEF1;
            RelativeLayout layoutview;
            if (convertView != null) {
                layoutview = (RelativeLayout) convertView;
            } else {
                layoutview = new RelativeLayout(ctx);
                LayoutInflater.from(ctx).inflate(R.layout.weighttrackertablelist, layoutview, true);
            }
            //set up initial default state
            layoutview.setBackgroundResource(R.color.weighttracker_table_light);
            ((TextView) layoutview.findViewById(R.id.datetext)).setTextColor(Color.BLACK);

            if (position < mWeeks.size()) {
                // The click handler reads the list position back from this tag.
                layoutview.setTag(Integer.valueOf(position));

                final WWWeighInWeekFill weighInWeek = getItem(position);
                TextView wrkText;
                // Expects dates such as yyyy-MM-dd followed by a literal midnight time. A date
                // that fails to parse is logged and left unformatted.
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");
                wrkText = (TextView) layoutview.findViewById(R.id.datetext);
                if (!weighInWeek.getDate().equals("")) {
                    try {
                        Date tmpDate = df1.parse(weighInWeek.getDate());
                        SimpleDateFormat df2 = LocaleUtil.getDateFormat(ctx);
                        wrkText.setText(df2.format(tmpDate));
                    } catch (ParseException e) {
                        LogIt.e(this, "Exception", e);
                    }

                }
                if (weighInWeek.getWeightEntry() != null) {
                    boolean champ = false;
                    // An entry whose weigh-in location is "40" has its weight, change, since-start
                    // and date texts drawn in CHAMP_BLUE.
                    if (weighInWeek.getWeightEntry().getWeighInLocation().equals("40")) {
                        champ = true;
                    }
                    wrkText = (TextView) layoutview.findViewById(R.id.weighttext);
                    double tmpFloat = weighInWeek.getWeightEntry().getEntryWeight().getValue();
                    wrkText.setText(WeightUtil.getLocalizedWeightString(tmpFloat,false,true,false));
                    wrkText.setVisibility(View.VISIBLE);
                    if (champ) {
                        wrkText.setTextColor(CHAMP_BLUE);
                    } else {
                        wrkText.setTextColor(Color.BLACK);
                    }
                    wrkText = (TextView) layoutview.findViewById(R.id.sincestarttext);
                    // Since-start is the entry weight minus the start weight; for example, 85.5 -
                    // 90 shows -4.5.
                    wrkText.setText(WeightUtil.getLocalizedWeightString(tmpFloat - startWeight.getValue(),false,true,false));
                    wrkText.setVisibility(View.VISIBLE);
                    if (champ) {
                        wrkText.setTextColor(CHAMP_BLUE);
                    } else {
                        wrkText.setTextColor(Color.BLACK);
                    }
                    wrkText = (TextView) layoutview.findViewById(R.id.changetext);
                    // Shows the change computed during parsing or by ReCalcChanges.
                    wrkText.setText(WeightUtil.getLocalizedWeightString(weighInWeek.getChange(),false,true,false));
                    wrkText.setVisibility(View.VISIBLE);
                    if (champ) {
                        wrkText.setTextColor(CHAMP_BLUE);
                    } else {
                        wrkText.setTextColor(Color.BLACK);
                    }
                    wrkText = (TextView) layoutview.findViewById(R.id.datetext);
                    if (champ) {
                        wrkText.setTextColor(CHAMP_BLUE);
                    } else {
                        wrkText.setTextColor(Color.BLACK);
                    }
                    wrkText = (TextView) layoutview.findViewById(R.id.noweighttext);
                    wrkText.setVisibility(View.GONE);
                    ImageView wrkImg = (ImageView) layoutview.findViewById(R.id.milestoneimg);
                    if (!weighInWeek.getWeightEntry().getMilestoneType().equals("")) {
                        String tstr = weighInWeek.getWeightEntry().getMilestoneType();
                        tstr = tstr.substring(tstr.lastIndexOf("/") + 1);
                        tstr = tstr.substring(0, tstr.indexOf("."));

                        // Milestone icons load from the same rewritten URL the graph uses.
                        String path = milestoneTypeToPath(weighInWeek.getWeightEntry().getMilestoneType());

                        WWApplication.getImageManager().displayImage(path, wrkImg);
                    } else {
                        wrkImg.setImageDrawable(null);
                    }
                } else {
                    // Weeks without an entry get the dark background, a no-weight date colour and
                    // the "no weight" text, with the number columns hidden.
                    layoutview.setBackgroundResource(R.color.weighttracker_table_dark);
                    wrkText = (TextView) layoutview.findViewById(R.id.weighttext);
                    wrkText.setText("");
                    wrkText.setTextColor(Color.BLACK);
                    wrkText.setVisibility(View.INVISIBLE);
                    wrkText = (TextView) layoutview.findViewById(R.id.changetext);
                    wrkText.setText("");
                    wrkText.setVisibility(View.INVISIBLE);
                    wrkText.setTextColor(Color.BLACK);
                    wrkText = (TextView) layoutview.findViewById(R.id.sincestarttext);
                    wrkText.setText("");
                    wrkText.setVisibility(View.INVISIBLE);
                    wrkText.setTextColor(Color.BLACK);
                    wrkText = (TextView) layoutview.findViewById(R.id.datetext);
                    wrkText.setTextColor(getResources().getColor(R.color.weighttracker_table_noweight));
                    wrkText = (TextView) layoutview.findViewById(R.id.noweighttext);
                    wrkText.setVisibility(View.VISIBLE);
                    ImageView wrkImg = (ImageView) layoutview.findViewById(R.id.milestoneimg);
                    wrkImg.setImageDrawable(null);
                }

                layoutview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int pos = (Integer) v.getTag();
                        // The last list position is the oldest week, the starting week, so it
                        // shows the start-weight dialog instead of opening weight entry.
                        if (pos == mWeeks.size() - 1) {
                            showDialog(2);
                        } else {
                            // pos is a list position, so getItem converts it back to the week.
                            WWWeighInWeekFill weighInWeek = getItem(pos);
                            pointsAllowance = "";
                            Intent i = new Intent(WWWeightTracker.this, WWEnterWeight.class);
                            i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_date", weighInWeek.getDate());
                            i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_startdate", startDate);

                            if (weighInWeek.getWeightEntry() != null) {
                                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight", "" + weighInWeek.getWeightEntry().getEntryWeight().getValue());
                                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_dateentered", weighInWeek.getWeightEntry().getDateEntered());
                                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_location", weighInWeek.getWeightEntry().getWeighInLocation());
                                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_note", weighInWeek.getWeightEntry().getNote());
                                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_otherweights", weighInWeek.isOtherentries());
                            }
                            i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_start", startWeight.getValue());
                            // A result with request code 1515 makes onActivityResult reload the
                            // data.
                            startActivityForResult(i, 1515);
                        }
                    }
                });
            } else {
                layoutview.setBackgroundResource(R.color.weighttracker_table_dark);
                TextView wrkText = (TextView) layoutview.findViewById(R.id.weighttext);
                wrkText.setText("");
                wrkText.setVisibility(View.INVISIBLE);
                wrkText.setTextColor(Color.BLACK);
                wrkText = (TextView) layoutview.findViewById(R.id.changetext);
                wrkText.setText("");
                wrkText.setVisibility(View.INVISIBLE);
                wrkText.setTextColor(Color.BLACK);
                wrkText = (TextView) layoutview.findViewById(R.id.sincestarttext);
                wrkText.setText("");
                wrkText.setVisibility(View.INVISIBLE);
                wrkText.setTextColor(Color.BLACK);
                wrkText = (TextView) layoutview.findViewById(R.id.noweighttext);
                wrkText.setVisibility(View.GONE);
                wrkText = (TextView) layoutview.findViewById(R.id.datetext);
                wrkText.setText("");
                wrkText.setTextColor(Color.BLACK);
                layoutview.setOnClickListener(null);
                ImageView wrkImg = (ImageView) layoutview.findViewById(R.id.milestoneimg);
                wrkImg.setImageDrawable(null);
            }
            layoutview.invalidate();
            return layoutview;
        }
    }

    /**
     * Works in two taps, acting on ACTION_UP. The first tap near a plotted point selects that week
     * so onDraw shows its bubble. The next tap opens weight entry if it lands inside the bubble,
     * and clears the selection either way. Every event returns true, so the view keeps getting the
     * rest of each gesture.
     */
    private class GraphTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Before any draw, weights is null, so taps are ignored until the graph has been drawn
            // once.
            if (isFinishing() || mWeeks == null || weights == null) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    if (selectedWeek > 0) {
                        try {
                            // selectedWeekBounds was set by the last onDraw that showed the
                            // bubble.
                            if (selectedWeekBounds.contains((int) event.getX(), (int) event.getY())) {
                                final WWWeighInWeekFill weighInWeek = mWeeks.get(selectedWeek);
                                pointsAllowance = "";
                                Intent i = new Intent(WWWeightTracker.this, WWEnterWeight.class);
                                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_date", weighInWeek.getDate());
                                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_startdate", startDate);

                                if (weighInWeek.getWeightEntry() != null) {
                                    i.putExtra(WWWeightTracker.this.getPackageName() + ".weight", "" + weighInWeek.getWeightEntry().getEntryWeight().getValue());
                                    i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_dateentered", weighInWeek.getWeightEntry().getDateEntered());
                                    i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_location", weighInWeek.getWeightEntry().getWeighInLocation());
                                    i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_note", weighInWeek.getWeightEntry().getNote());
                                    i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_otherweights", weighInWeek.isOtherentries());
                                }
                                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_start", startWeight.getValue());
                                startActivityForResult(i, 1515);
                            }
                        } finally {
                            // Runs whether or not the tap hit the bubble, so any second tap clears
                            // the selection.
                            selectedWeek = 0;
                            selectedWeight = 0;
                            selectedWeekBounds.set(0, 0, 0, 0);
                        }
                        return true;
                    }

                    // Rounds the tap to the nearest column. For example, with graphPadding 25 and
                    // colWidth 100, x = 180 gives 155 / 100 = 1, and the remainder 55 > 50 makes
                    // it column 2.
                    int posX = (int) (event.getX() - graphPadding);
                    int position = posX / colWidth;
                    if ((posX % colWidth) > (colWidth / 2)) {
                        position++;
                    }

                    int weightsPos = position;
                    if (currentView == ViewType.PORTRAIT) {
                        // Portrait draws only the last weights.length weeks, so the column is
                        // moved to an mWeeks index. For example, with 10 weeks and 4 columns,
                        // column 2 becomes 10 - (4 - 2) = 8. In landscape, the column equals the
                        // index.
                        position = mWeeks.size() - (weights.length - position);
                    }
                    // Index 0 is the starting week, whose weight is edited elsewhere, so it shows
                    // an alert instead of a bubble.
                    if (position == 0) {
                        String title = getString(R.string.startweightvalue);
                        title = title.replace("{val}", "" + startWeight.getWholeValue());
                        alert(title, getString(R.string.editwebsiteweight));
                        return true;
                    } else if ((position > 0) && (position < mWeeks.size())) {
                        int pixelBox = (int) toPixels(20);
                        // The tap must fall within 20 dp vertically of the point drawn in that
                        // column, or it is ignored.
                        int diff = (int) Math.abs(event.getY() - weightHeights[weightsPos]);
                        if (diff > pixelBox) {
                            return true;
                        }

                        selectedWeek = position;
                        selectedWeight = weightsPos;
                    }
                } finally {
                    // Both graphs are redrawn after every ACTION_UP, so the bubble appears or
                    // disappears right away.
                    landscapeGraphView.invalidate();
                    landscapeGraphView.requestLayout();
                    portraitGraphView.invalidate();
                    portraitGraphView.requestLayout();
                }
                return true;
            }
            return true;
        }
    }

    /**
     * Draws one graph in portrait or landscape form. In portrait, at most the last four weeks are
     * drawn; in landscape, every week is drawn across the scrollable width from onMeasure. A draw
     * fills the shared weights, weightHeights, colWidth and rowLabelWidth, and, when a week is
     * selected, selectedWeekBounds.
     */
    private class GraphView extends View {

        /**
         * ARGB colours for the gradient fill, the line and the dot fill and border of each entry
         * kind.
         */
        int SHADER_START = 0xD0FAFEF0;
        int FILL_COLOR = 0xE0E9FCC5;
        int LINE_COLOR = 0xFF80B543;
        int CHAMP_ENTRY_COLOR = 0xFFBFDEFB;
        int CHAMP_ENTRY_LINE_COLOR = 0xFF81AEF1;
        int ENTRY_COLOR = 0xFFD5EFA5;
        int MULTI_ENTRY_COLOR = 0xFFFFFACC;
        int MULTI_ENTRY_LINE_COLOR = 0xFF80B543;
        Paint paint = new Paint();
        DashPathEffect dashEffect = new DashPathEffect(new float[]{10, 5}, 0);
        Path line = new Path();
        Path area = new Path();
        Rect visibleRect = new Rect();

        ViewType viewType;

        public GraphView(Context context, ViewType viewType) {
            super(context);
            this.viewType = viewType;
            paint.setAntiAlias(true);

            // pre-determine a good estimate for the maximum size...
            line.incReserve(getCount());
            // Reserves path points for the expected number of columns.
            line.incReserve(getCount());
        }

        /**
         * Landscape width is the column width times the gaps between weeks, plus padding and
         * labels, and never less than the parent. For example, a 1040 px parent with showWeeks 52
         * gives 20 px columns, so 100 weeks need more than 1980 px and scroll. Portrait uses the
         * default measuring.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (viewType == ViewType.LANDSCAPE) {
                int parentWidth = ((View) getParent()).getMeasuredWidth();

                //Fit specified no of weeks.
                landscapeColumnWidth = (showWeeks > 0) ? parentWidth / showWeeks :
                        (parentWidth - rowLabelWidth - (graphPadding * 2) - 1) / Math.max(mWeeks.size(),1);

                // N weeks have N - 1 gaps between their columns.
                int weeks = Math.max(getCount() - 1, 0);
                int width = Math.max(parentWidth, (landscapeColumnWidth * weeks) + (graphPadding * 2) + rowLabelWidth);
                setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        private int getCount() {
            // At most four weeks in portrait; every week in landscape.
            return Math.min(mWeeks.size(), viewType == ViewType.PORTRAIT ? 4 : mWeeks.size());
        }

        /**
         * Builds the y scale from the drawn weights, then draws in layers: background, footer
         * dates, grid, gradient area and line, landscape goal and 10% lines, dots or milestone
         * icons, a white cover behind the labels, the y labels, and finally the selected week's
         * bubble.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (WWApplication.getMemberUser() == null || mWeeks == null) {
                return;
            }

            if (bubbleTopArrowBitmap == null || bubbleBottomArrowBitmap == null) {
                loadBitmaps();
            }
            canvas.save();
            int columnInc;
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);

            // determine how many items will be drawn
            int count = getCount();

            //initialize the weights array
            if (weights == null || weights.length != count) {
                // Reallocated only when the number of drawn columns changes; otherwise the arrays
                // are overwritten in place.
                weights = new double[count];
                weightHeights = new int[count];
            }
            int rightEdge;
            int leftEdge;
            this.getLocalVisibleRect(visibleRect);
            int height = getHeight();
            int width = getWidth();


            int graphHeight = height - footer;
            rightEdge = visibleRect.right;
            leftEdge = visibleRect.left;


            // find minimum and maximum weight
            int minWeight = 1000;
            // minWeight starts at 1000 as a value above any weight. Zero weights are left out of
            // the minimum, and both limits are cut to whole numbers.
            int maxWeight = 0;
            int lowWeight;
            int midWeight;

            // use the largest and smallest values in the range to determine the range
            for (int i = 0; i < weights.length; i++) {
                // Column i shows mWeeks[size - count + i], the newest count weeks in date order.
                WWWeighInWeekFill week = mWeeks.get(mWeeks.size() - count + i);
                String tmpstr = week.getDate();
                //skip blank dates
                if (tmpstr.subSequence(0, 2).equals("  ")) {
                    // Dates starting with two spaces count as blank, and their column is skipped.
                    continue;
                }
                if (week.getWeightEntry() != null) {
                    weights[i] = week.getWeightEntry().getEntryWeight().getValue();
                } else {
                    weights[i] = 0.0;
                }
            }
            for (double weight : weights) {
                if ((weight < minWeight) && (weight > 0.0)) {
                    minWeight = (int) weight;
                }
                if (weight > maxWeight) {
                    maxWeight = (int) weight;
                }
            }

            if (maxWeight == 0 && minWeight == 1000) { // no weight has been entered yet
                // With no weights, both limits are the calculated weight, which leads into the
                // flat-scale branch below.
                maxWeight = minWeight = (int) WWApplication.getMemberUser().getCalculatedWeight();
            }

            //adjust for scale
            if (maxWeight != minWeight && maxWeight > 0) {
                // The low label sits a third of the span below the minimum, and the mid label
                // halfway between it and the maximum. For example, max 90 and min 84 give low 82
                // and mid 86. If minGraphScale were 10, the span would widen to low 80 and mid 85.
                lowWeight = Math.max((minWeight - ((maxWeight - minWeight) / 3)), 0);
                midWeight = maxWeight - ((maxWeight - lowWeight) / 2);

                if (maxWeight - lowWeight < minGraphScale) {
                    lowWeight = maxWeight - minGraphScale;
                    midWeight = maxWeight - (minGraphScale / 2);
                }
            } else {
                // A flat range is centred on the single weight, with minGraphScale added above and
                // subtracted below (never below 0).
                midWeight = maxWeight;
                maxWeight = midWeight + minGraphScale;
                lowWeight = Math.max(midWeight - minGraphScale, 0);
            }

            String maxWeightString = WeightUtil.getLocalizedWeightString(maxWeight,true,true,true);
            String midWeightString = WeightUtil.getLocalizedWeightString(midWeight,true,true,true);
            String lowWeightString = WeightUtil.getLocalizedWeightString(lowWeight,true,true,true);

            Paint.Align align = Paint.Align.RIGHT;
            float maxTextWidth = ActivityUtil.getTextXOffset(maxWeightString,paint,align);
            float midTextWidth = ActivityUtil.getTextXOffset(midWeightString,paint,align);
            float lowTextWidth = ActivityUtil.getTextXOffset(lowWeightString,paint,align);

            // rowLabelWidth is 0 only on the first draw, so this asks for a new layout and scroll
            // once the real label width is known below.
            if (rowLabelWidth==0){
                invalidate();
                requestLayout();
                scrollToRightEdge();
            }

            rowLabelWidth = (int) Math.max(maxTextWidth, Math.max(midTextWidth, lowTextWidth));

            // calculate the available space for drawing
            int graphWidth = Math.max(width - rowLabelWidth - (graphPadding * 2), 1);
            // The columns are spread across the graph area with the first and last at its edges.
            // For example, width 500, labels 60 and padding 25 give 390 px; 4 columns then give
            // 390 / 3 = 130.
            colWidth = Math.max(graphWidth / (weights.length > 1 ? weights.length - 1 : 1), 1);

            // figure out how many columns need to be skipped
            columnInc = 1;
            // Raises the label step until a "00/00" label plus padding fits. For example, a 50 px
            // label plus 15 px padding with 30 px columns gives a step of 3, since 90 >= 65.
            while ((paint.measureText("00/00") + (columnLabelPadding)) > (colWidth * columnInc)) {
                columnInc++;
            }

            // draw the background
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width - 1, height - 1, paint);
            paint.setColor(0xFFF2FCE1);
            canvas.drawRect(0, graphHeight, width - 1, height - 1, paint);

            // draw footer text

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            paint.setTypeface(Typeface.DEFAULT);
            // Centres the date text vertically within the footer band using the font metrics.
            float labelY = height - ((footer - (-paint.getFontMetrics().top + paint.getFontMetrics().bottom)) / 2 + paint.getFontMetrics().bottom);
            for (int i = 0; i < weights.length; i += columnInc) {
                WWWeighInWeekFill week = mWeeks.get(mWeeks.size() - count + i);
                String tmpstr = week.getDate();
                //properly format month day string
                if (!LocaleUtil.isMonthBeforeDate(WWWeightTracker.this)) {
                    // Reads month and day from the yyyy-MM-dd prefix (characters 5-7 and 8-10) and
                    // orders them for the locale.
                    tmpstr = tmpstr.substring(8, 10) + "/" + tmpstr.substring(5, 7);
                } else {
                    tmpstr = tmpstr.substring(5, 7) + "/" + tmpstr.substring(8, 10);
                }

                //skip blank dates
                if (tmpstr.subSequence(0, 2).equals("  ")) {
                    continue;
                }
                canvas.drawText(tmpstr, (colWidth * i) + graphPadding - (paint.measureText(tmpstr) / 2), labelY, paint);
            }

            // figure out the scale to draw with
            float yscale = (float) (graphHeight * .75) / (maxWeight - lowWeight);
            // Maps lowWeight to 20 px above the bottom axis and maxWeight to a quarter of the
            // height, minus 20 px. For example, graphHeight 400, low 80 and max 90 give yscale 30
            // and yoffset 2380, so 80 lands at y 380 and 90 at y 80.
            int yoffset = Math.round((lowWeight * yscale) - 20.0f);

            // draw guides and column markers
            paint.setColor(Color.GRAY);
            //bottom axis
            canvas.drawLine(0, graphHeight, width - 1, graphHeight, paint);

            // Draws a grid line for every column when a fixed week count is shown; when all weeks
            // are shown, it uses the label step.
            int columnLineInc;
            if(showWeeks > 0) {
                columnLineInc = 1;
            }
            else {
                columnLineInc = columnInc;
            }

            for (int i = 0; i < weights.length; i += columnLineInc) {
                int pos = (colWidth * i) + graphPadding;
                canvas.drawLine(pos, 0, pos, graphHeight, paint);
            }
            int maxLine = Math.round((graphHeight - ((maxWeight * yscale) - yoffset)));
            int midLine = Math.round((graphHeight - ((midWeight * yscale) - yoffset)));
            int lowLine = Math.round((graphHeight - ((lowWeight * yscale) - yoffset)));
            int posY = 0;
            // Horizontal guides at the three label weights are drawn only in portrait.
            if (viewType == ViewType.PORTRAIT) {
                canvas.drawLine(0, maxLine, width - 1, maxLine, paint);
                canvas.drawLine(0, midLine, width - 1, midLine, paint);
                canvas.drawLine(0, lowLine, width - 1, lowLine, paint);
            }

            // draw the graph and fill area
            paint.setColor(LINE_COLOR);
            // The line starts at x 0, at the first entered weight's height, and joins only the
            // entered weights, so empty weeks are bridged. Empty columns still get an interpolated
            // height for tap testing.
            paint.setStrokeWidth(3);
            LinearGradient linearGradient = new LinearGradient(0, 0, 0, graphHeight + 0, SHADER_START, FILL_COLOR, Shader.TileMode.CLAMP);
            line.rewind();
            int posX = 0;
            int posX1 = 0;
            int lastY = 0;
            int lastX = 0;

            for (int i = 0; i < weights.length; i++) {
                weightHeights[i] = 0;
                posX = (colWidth * i) + graphPadding;
                if (weights[i] != 0.0) {
                    posY = (int) Math.round((graphHeight - ((weights[i] * yscale) - yoffset)));
                    weightHeights[i] = posY;
                    if (line.isEmpty()) {
                        line.moveTo(0, posY);
                    }
                    line.lineTo(posX, posY);
                } else {
                    weightHeights[i] = (int) Math.round((graphHeight - ((calculateWeightAt(weights, i) * yscale) - yoffset)));
                }
                // lastX and lastY stop at the next-to-last column, so a dashed segment can reach
                // the newest column when that week is empty.
                if (i < weights.length - 1) {
                    lastY = posY;
                    lastX = posX;
                }
            }
            // posY is still 0 only when no weight was plotted. The line then becomes a single
            // starting point at the calculated weight's height, and the fill below is a flat band.
            if (posY == 0) {
                posY = (int) Math.round((graphHeight - ((WWApplication.getMemberUser().getCalculatedWeight() * yscale) - yoffset)));
                lastY = posY;
                lastX = 0;
                line.reset();
                line.moveTo(lastX, lastY);
            }

            // The fill area copies the line and closes it down to the bottom axis, then back to x
            // 0.
            area.set(line);
            area.lineTo(posX, posY);
            area.lineTo(posX, graphHeight);
            area.lineTo(0, graphHeight);
            area.close();

            Shader tmpShader = paint.getShader();
            paint.setShader(linearGradient);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(FILL_COLOR);
            canvas.drawPath(area, paint);

            // The previous shader is put back, so the stroked line is drawn in a solid colour
            // instead of the gradient.
            paint.setShader(tmpShader);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(LINE_COLOR);
            canvas.drawPath(line, paint);
            // When the newest week has no entry, a dashed segment runs from the next-to-last
            // column to the last column at the most recent entered height.
            if ((weights.length > 0) && (weights[weights.length - 1] == 0.0)) {
                PathEffect oldEffect = paint.getPathEffect();
                paint.setPathEffect(dashEffect);
                canvas.drawLine(lastX, lastY, posX, posY, paint);
                paint.setPathEffect(oldEffect);
            }
            if (viewType == ViewType.LANDSCAPE) {
                //Draw goal weight
                paint.setStyle(Paint.Style.FILL);
                // The goal line is drawn only when the goal lies inside the label range. It is
                // drawn as two segments that leave a gap for its label, shifted by leftEdge so the
                // label stays at the left of the visible part of the scrolled graph.
                if ((goalWeight.getValue()) >= lowWeight && (goalWeight.getValue() <= maxWeight)) {
                    paint.setColor(0xFFA32FBE);
                    String text = getString(R.string.labelgoalweight);
                    float xoffset = graphPadding + textPadding * 2 + paint.measureText(text);
                    canvas.drawText(text, graphPadding + textPadding + leftEdge, Math.round((graphHeight - ((goalWeight.getValue() * yscale) - yoffset))) + 6, paint);
                    paint.setStrokeWidth(3);
                    canvas.drawLine(leftEdge, Math.round((graphHeight - ((goalWeight.getValue() * yscale) - yoffset))), graphPadding + leftEdge, Math.round((graphHeight - ((goalWeight.getValue() * yscale) - yoffset))), paint);
                    canvas.drawLine(xoffset + leftEdge, Math.round((graphHeight - ((goalWeight.getValue() * yscale) - yoffset))), graphPadding + graphWidth, Math.round((graphHeight - ((goalWeight.getValue() * yscale) - yoffset))), paint);
                    paint.setStrokeWidth(1);
                }

                //Draw 10% of start weight
                int tmpWeight = (int) Math.round(startWeight.getValue() - startWeight.getValue() / 10);
                // The 10% line sits at the start weight less a tenth, rounded; for example, 90
                // gives 81. It is drawn only inside the label range and above the goal weight.
                if ((tmpWeight >= lowWeight) && (tmpWeight <= maxWeight)) {
                    if ((tmpWeight > goalWeight.getValue())) {
                        if (tmpWeight > goalWeight.getValue()) {
                            paint.setColor(0xFFB47D07);
                            paint.setStrokeWidth(1);
                            String text = getString(R.string.labeltenpercentgoal);
                            float xoffset = graphPadding + textPadding * 2 + paint.measureText(text);
                            canvas.drawText(text, graphPadding + textPadding + leftEdge, Math.round((graphHeight - ((tmpWeight * yscale) - yoffset))) + 6, paint);

                            canvas.drawLine(leftEdge, Math.round((graphHeight - ((tmpWeight * yscale) - yoffset))), graphPadding + leftEdge, Math.round((graphHeight - ((tmpWeight * yscale) - yoffset))), paint);
                            canvas.drawLine(xoffset + leftEdge, Math.round((graphHeight - ((tmpWeight * yscale) - yoffset))), graphPadding + graphWidth, Math.round((graphHeight - ((tmpWeight * yscale) - yoffset))), paint);
                        }
                    }
                }
            }

            // draw the dots
            paint.setStyle(Paint.Style.STROKE);
            // Weeks with a milestone show its icon, offset up and left, instead of a dot. Empty
            // weeks draw nothing except in the newest column, which gets a white dot at the
            // interpolated height.
            paint.setColor(LINE_COLOR);



            for (int i = 0; i < weights.length; i++) {
                WWWeighInWeekFill week = mWeeks.get(mWeeks.size() - count + i);
                posX1 = (colWidth * i) + graphPadding;
                int dotColor = 0xFFFFFFFF;
                int borderColor = LINE_COLOR;
                posY = (int) Math.round((graphHeight - ((calculateWeightAt(weights, i) * yscale) - yoffset)));

                if (week.getWeightEntry() != null) {
                    String milestoneType = week.getWeightEntry().getMilestoneType();
                    if (!StringUtil.isEmpty(milestoneType)) {
                        String path = week.getWeightEntry().getMilestoneType();
                        drawRemoteImageOnCanvas(canvas, path, posX1, posY, 20, 25);
                        continue;
                    }
                    dotColor = ENTRY_COLOR;
                    if (week.getWeightEntry().getWeighInLocation().equals("40")) {
                        dotColor = CHAMP_ENTRY_COLOR;
                        borderColor = CHAMP_ENTRY_LINE_COLOR;
                    }
                    // Checked after the location test, so the multi-entry colours win over the
                    // "40" location colours.
                    if (week.isOtherentries()) {
                        dotColor = MULTI_ENTRY_COLOR;
                        borderColor = MULTI_ENTRY_LINE_COLOR;
                    }
                } else if (i < weights.length - 1) {
                    continue;
                }

                // Dots have a fixed 15 px radius and are drawn only in portrait or in the 12-week
                // landscape view.
                if (showWeeks == 12 || viewType == ViewType.PORTRAIT) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(dotColor);
                    canvas.drawCircle(posX1, posY, 15.0f, paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3);
                    paint.setColor(borderColor);
                    canvas.drawCircle(posX1, posY, 15.0f, paint);
                    paint.setStrokeWidth(1);
                }
            }
            if (viewType == ViewType.LANDSCAPE) {
                //Cover text for scrolling
                paint.setColor(Color.WHITE);
                // In landscape, a white strip at the right edge of the visible area keeps the
                // scrolled graph from showing behind the y labels.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rightEdge - rowLabelWidth - graphMargin + 2, 0, rightEdge, graphHeight, paint);
            }


            // draw the labels
            paint.setStyle(Paint.Style.FILL);
            // The labels are right-aligned against the visible right edge, just above their guide
            // lines.
            paint.setColor(Color.GRAY);
            ActivityUtil.drawText(canvas,maxWeightString, rightEdge - maxTextWidth, maxLine - 4, paint, align);
            ActivityUtil.drawText(canvas,midWeightString, rightEdge - midTextWidth, midLine - 4, paint, align);
            ActivityUtil.drawText(canvas,lowWeightString, rightEdge - lowTextWidth, lowLine - 4, paint, align);

            // draw bubble if something is selected
            if (selectedWeek > 0 && selectedWeight < weights.length) {
                // Clamped because mWeeks may have shrunk since the week was selected.
                selectedWeek = Math.min(selectedWeek, mWeeks.size() - 1);
                WWWeighInWeekFill week = mWeeks.get(selectedWeek);

                double weight = calculateWeightAt(weights, selectedWeight);
                if (selectedWeek != mWeeks.size() - 1) { // correct for the last item
                    posY = (int) Math.round((graphHeight - ((weight * yscale) - yoffset)));
                }
                posX1 = (selectedWeight * colWidth) + graphPadding;

                // Near the top (posY < 115 px), the bubble with the top arrow hangs below the
                // point; otherwise the bottom-arrow bubble sits above it.
                boolean isUp = (posY < 115);
                Bitmap graphBmp = (isUp ? bubbleTopArrowBitmap : bubbleBottomArrowBitmap);
                int boxX = posX1 - (graphBmp.getWidth() / 2);
                int boxY = isUp ? posY : posY - graphBmp.getHeight();
                boxX += 3; //manual draw optics

                // Records where the bubble was drawn, so GraphTouchListener can tell whether the
                // next tap hit it.
                selectedWeekBounds.set(boxX, boxY, boxX + graphBmp.getWidth(), boxY + graphBmp.getHeight());

                canvas.save();
                canvas.translate(boxX, boxY);
                canvas.drawBitmap(graphBmp, 0, 0, paint);
                paint.setColor(Color.BLACK);
                double curWeight = 0.0;
                if (week.getWeightEntry() != null) {
                    curWeight = week.getWeightEntry().getEntryWeight().getValue();
                }
                int yOffset = (isUp ? (int) toPixels(22) : (int) toPixels(8)) + (int) (-paint.getFontMetrics().ascent);
                int fontHeight = (int) (-paint.getFontMetrics().ascent + paint.getFontMetrics().descent);
                // A week with a weight shows its day and month and the weight. An empty week shows
                // a two-word prompt, whose word order is swapped for Germany.
                if (curWeight != 0.0) {
                    String dateStr = week.getDate();
                    if (!LocaleUtil.isMonthBeforeDate(WWWeightTracker.this)) {
                        dateStr = dateStr.substring(8, 10) + "/" + dateStr.substring(5, 7);
                    } else {
                        dateStr = dateStr.substring(5, 7) + "/" + dateStr.substring(8, 10);
                    }

                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(toPixels(16));
                    canvas.drawText(dateStr, toPixels(10), yOffset, paint);
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextSize(toPixels(15));
                    String weightStr = WeightUtil.getLocalizedWeightString(curWeight,true,false,true);
                    canvas.drawText(weightStr, toPixels(10), (yOffset + fontHeight) + ( (int) toPixels(12)), paint);
                }
                else {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(toPixels(15));

                    int firstText = !LocaleUtil.isGermany(WWWeightTracker.this) ? R.string.enter : R.string.weight;
                    int secondText = !LocaleUtil.isGermany(WWWeightTracker.this) ? R.string.weight : R.string.enter;

                    canvas.drawText(getString(firstText), toPixels(5), yOffset, paint);
                    canvas.drawText(getString(secondText), toPixels(5), yOffset+fontHeight + 3 , paint);
                    paint.setTypeface(Typeface.DEFAULT);
                }
                canvas.restore();
            }
            canvas.restore();
        }
    }

    /**
     * Opens weight entry for the newest week. It does nothing until a start date has been parsed
     * and at least one week is loaded.
     */
    private class trackerBtnHandler implements View.OnClickListener {
        public void onClick(View v) {
            if (startDate == null || mWeeks.size() == 0) {
                return;
            }
            WWWeighInWeekFill weighInWeek = mWeeks.get(mWeeks.size() - 1);
            pointsAllowance = "";
            Intent i = new Intent(WWWeightTracker.this, WWEnterWeight.class);
            i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_date", weighInWeek.getDate());
            i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_startdate", startDate);
            if (weighInWeek.getWeightEntry() != null) {
                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight", "" + weighInWeek.getWeightEntry().getEntryWeight().getValue());
                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_dateentered", weighInWeek.getWeightEntry().getDateEntered());
                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_location", weighInWeek.getWeightEntry().getWeighInLocation());
                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_note", weighInWeek.getWeightEntry().getNote());
                i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_otherweights", weighInWeek.isOtherentries());
            }
            i.putExtra(WWWeightTracker.this.getPackageName() + ".weight_start", startWeight.getValue());
            startActivityForResult(i, 1515);
        }
    }

    /**
     * Returns the graph page key in portrait and the list key in landscape, whatever the table
     * mode.
     */
    @Override
    public String getOmnitureKey() {
        return this.currentView == ViewType.PORTRAIT ? getResources().getString(R.string.omniture_key_WeightTracker_Graph) : getResources().getString(R.string.omniture_key_WeightTracker_List);
    }
}
