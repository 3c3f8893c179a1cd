/*
 * Home screen activity that picks a layout by user kind, fills a featured-recipe gallery and a
 * three-panel dashboard for signed-in members, and on each resume sends visitors and registered
 * users elsewhere or runs member upkeep such as pending tracker launches and tracker-day updates.
 * onCreate queues background fetches and may start migrating visitor favorites. MigratorThread
 * posts one web command per recipe and reports to TaskHandler, which sets the static
 * favoritesMigrated flag that announceMigration shows and clears. onPause zeroes the gallery
 * adapter count and records the selection, and onResume restores both, so those two steps must
 * stay paired. The static fastAppSwitching builds the refresh list other screens need and submits
 * data-update commands as a side effect.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.ui.OpenInBrowserListener;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.viewpagerindicator.CirclePageIndicator;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.fragment.PointsPanelFragment;
import com.belvarex.mobile.fragment.ProfilePanelFragment;
import com.belvarex.mobile.fragment.WeightPanelFragment;
import com.belvarex.mobile.manager.PreferencesManager;
import com.belvarex.mobile.model.DataArticles;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.model.WWTaskHandler;
import com.belvarex.mobile.model.legacy.WWSuccessStory;
import com.belvarex.mobile.net.PushOptInTask;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.LoginEntry;
import com.belvarex.mobile.net.entry.RefreshEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.service.DataUpdateService;
import com.belvarex.mobile.service.command.FavoritesUpdateCommand;
import com.belvarex.mobile.service.command.GetCurrentWeightCommand;
import com.belvarex.mobile.service.command.MemberDataUpdateCommand;
import com.belvarex.mobile.service.command.RecentlyAddedUpdateCommand;
import com.belvarex.mobile.service.command.TrackerDataUpdateCommand;
import com.belvarex.mobile.state.WWAppState;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class WWAndyApp extends WWActivity {

    /**
     * Whether the gallery jog animation has already run; it is saved in the instance state bundle
     * and restored in both onCreate and onRestoreInstanceState so recreating the activity does not
     * replay it.
     */
    boolean jogged = false;
    /**
     * Progress dialog created in onCreate; onPause cancels it when showing, and dispatchKeyEvent
     * passes the back key to super while it shows.
     */
    ProgressDialog lastDialog;
    private Gallery gallery;
    private List<FeaturedRecipe> recipeList;
    /**
     * Gallery selection captured in onPause and reapplied in onResume after the adapter count is
     * restored.
     */
    private int onPauseGalleryPosition;
    private FtrRcpAdp adapter;
    private TextView dateText;
    /**
     * Builder recreated on each registered-user resume before promptRegisteredUser configures it.
     */
    private AlertDialog.Builder alertbox;
    /**
     * Dialog built by promptRegisteredUser, kept so onPause and onResume can dismiss it instead of
     * stacking a second copy.
     */
    private AlertDialog regUserDialog;
    /**
     * Set on the first visitor resume so the getting-started check and the login wipe there run
     * only once per activity instance.
     */
    private boolean completedLoading = false;

    /**
     * Placeholder bitmaps decoded in onCreate; the gallery adapter shows the medium one until the
     * image manager replaces it.
     */
    public static Bitmap recipeNoImageLarge;
    public static Bitmap recipeNoImageMedium;
    public static Bitmap recipeNoImageSmall;

    /**
     * Set by TaskHandler when migration finishes and cleared by announceMigration once the dialog
     * is shown; onCreate skips migration while it is true.
     */
    public static volatile boolean favoritesMigrated = false;

    /**
     * Preserve some state so that we don't repeat ourselves.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("jogged", jogged);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Same key as onSaveInstanceState; getBoolean gives false when the key is missing.
        jogged = savedInstanceState.getBoolean("jogged"); 
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here as well because the jog check below runs in onCreate, before the framework
        // calls onRestoreInstanceState.
        if (savedInstanceState != null) {
            jogged = savedInstanceState.getBoolean("jogged");
        }

        // The chosen layout is inflated into this RelativeLayout, which then becomes the content
        // view.
        RelativeLayout layoutview = new RelativeLayout(this);
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // a member who has not completed getting started is treated as a visitor
        if (WWApplication.getMemberUser() != null && 
            !WWApplication.getMemberUser().isGettingStartedCompleted()) {

            // These updates run before the layout choice below, so such a member gets the
            // datarefresh layout and skips the member-only gallery setup.
            WWApplication.getUserState().setUserType("Visitor");
            WWApplication.getUserState().setUsername("Visitor");
            WWApplication.getUserState().setPassword("");
        }

        lastDialog = new WWProgressDialog(this);

        // Visitors and registered users get the datarefresh layout; other users get the main
        // layout, which the gallery, date, tracker button and pager lookups below rely on.
        if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) {

            vi.inflate(R.layout.datarefresh, layoutview, true);

        } else {

            vi.inflate(R.layout.main, layoutview, true);
        }

        setContentView(layoutview);

        try {
            // The recipe list backs the gallery adapter and the visitor favorites lookup; on a
            // query failure an empty list keeps both working with zero items.
            recipeList = WWApplication.getDatabase().getFeaturedRecipeDao().queryForAll();
        } catch (SQLException e) {
            Log.e("WWAndyApp", "Could not load featured recipes", e);
            recipeList = new LinkedList<FeaturedRecipe>();
        }

        recipeNoImageSmall = BitmapFactory.decodeResource(this.getResources(), 
                                                          R.drawable.ww_recipes_default_sm);
        recipeNoImageMedium = BitmapFactory.decodeResource(this.getResources(), 
                                                           R.drawable.ww_recipes_default_med);
        recipeNoImageLarge = BitmapFactory.decodeResource(this.getResources(), 
                                                          R.drawable.ww_recipes_default_lrg);

        // Background jobs are queued by number only when their cached data is empty, so a repeat
        // launch does not fetch again.
        if (DataArticles.get().isEmpty()) {
            WWThreadPoolExecutor.getInstance().execute(5);   
        }

        if (WWSuccessStory.getSuccessStories(WWApplication.getDatabase()).isEmpty()) {
            WWThreadPoolExecutor.getInstance().execute(6);
        }

        // Member-only setup; registered users and visitors skip it, matching the layout chosen
        // above.
        if (!WWApplication.getUserState().isRegistered()) {
            // preload member data that has not been fetched yet
            if (!WWApplication.getUserState().isVisitor() && 
                WWWebServices.getTrackerMilestones(WWApplication.getUserState().getUsername()) == null) {
                WWThreadPoolExecutor.getInstance().execute(29);
            } 
            if (!WWApplication.getUserState().isVisitor() && WWWebServices.getHealthyChecks() == null) {
                WWThreadPoolExecutor.getInstance().execute(43);
            }
            // Runs on each member onCreate until a finished migration sets favoritesMigrated.
            if (!favoritesMigrated && !WWApplication.getUserState().isVisitor()) {
                migrateVisitorFavorites();
            }
            if (!WWApplication.getUserState().isVisitor()) {
                gallery = (Gallery) this.findViewById(R.id.featuredrecipegallery);

                // The count is passed apart from the list so onPause can hide the gallery by
                // setting it to zero.
                adapter = new FtrRcpAdp(this, recipeList.size());

                gallery.setAdapter(adapter);

                gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        Intent entryIntent = new Intent(v.getContext(), WWFeaturedRecipes.class);
    
                        // The position travels as a string; onActivityResult parses the same extra
                        // key back for request code 3000.
                        entryIntent.putExtra(getPackageName() + ".galleryPosition", 
                                             position + "");
    
                        WWAndyApp.this.startActivityForResult(entryIntent, 3000);
                    }
                });
    
                // Selects item 1 and plays the right jog, whose end listener plays the left jog,
                // nudging the gallery once; jogged is set here so a recreation with saved state
                // skips it.
                if (!jogged) {
                    //Gallery jogger
                    Animation jogger = AnimationUtils.loadAnimation(this, R.anim.galleryjogright);
    
                    jogger.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            Animation jogger = AnimationUtils.loadAnimation(WWAndyApp.this, 
                                                                            R.anim.galleryjogleft);
                            gallery.startAnimation(jogger);
                        }
    
                        public void onAnimationRepeat(Animation animation) {
                        }
    
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    jogged = true;
                    gallery.setSelection(1);
                    gallery.startAnimation(jogger);
                }
                // always set the date
                dateText = (TextView) this.findViewById(R.id.datetext);
                if (dateText != null) {
                    Date date = new Date();
                    SimpleDateFormat formatter = LocaleUtil.getLongDateFormat(this);
                    dateText.setText(formatter.format(date));
                }
    
                // find and set the click listener on the tracker button
                Button addButton = (Button) this.findViewById(R.id.trackerbutton);
                if (addButton != null) {
                    addButton.setOnClickListener(new View.OnClickListener() {
        
                        public void onClick(View v) {
                            // Starts WWDailyTracker with request code 1003; onActivityResult
                            // passes that code to super and does nothing else with it.
                            startActivityForResult(new Intent(v.getContext(), WWDailyTracker.class), 
                                                   1003);
                        }
                    });
                }

                ViewPager viewPager = (ViewPager) findViewById(R.id.dashboard_pager);

                // The pager shows the three dashboard panels from PanelAdapter, and the circle
                // indicator follows its pages.
                viewPager.setAdapter(new PanelAdapter(this));

                // getInt returns 0 when the key is absent from non-null extras, so the indicator
                // then shows the first panel.
                CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.dashboard_indicator);
                indicator.setViewPager(viewPager);

                Intent startIntent = getIntent();
                if (startIntent.getExtras() != null) {
                    indicator.setCurrentItem(startIntent.getExtras().getInt("home_dashboard_position_key"));
                }
            }
        }

        // check if we are being handed a forward request.
        Intent originalIntent = this.getIntent();
        // A Class passed as intent_forward is started on top once the screen is built, for every
        // user kind.
        Serializable clazz = originalIntent.getSerializableExtra("intent_forward");
        if (clazz != null) {
            startActivity(new Intent(this, (Class<?>) clazz));
        }

    }

    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // if we have data we got a position so use it.
        if (reqCode == 3000 && data != null) {
            String tmpstr = data.getStringExtra(getPackageName() + ".galleryPosition");
            if (gallery != null) {
                gallery.setSelection(Integer.parseInt(tmpstr));
            }
        }
    }

    /**
     * Instead of showing a spinner, hide from the user that we are going to 
     * potentially shift the currently focused gallery position.
     */
    public void onPause() {
        // Cancelling here keeps the progress dialog from staying up over a paused screen.
        if (lastDialog != null) {
            if (lastDialog.isShowing()) {
                lastDialog.cancel();
            }
        }

        // hide the gallery from the user but record our position
        if (adapter != null) {
            // adapter and gallery are only created together in onCreate, so gallery is set
            // whenever adapter is.
            onPauseGalleryPosition = gallery.getSelectedItemPosition();
            adapter.setCount(0);
            adapter.notifyDataSetChanged();
        }

        // Dismissed and dropped so onResume builds a fresh prompt rather than showing a stale one.
        if (regUserDialog != null) {
            regUserDialog.dismiss();
            regUserDialog = null;
        }
        super.onPause();
    }

    /**
     * When we are being brought back to this view, unhide the gallery and 
     * reset our previous view position.
     */
    public void onResume() {
        super.onResume();

        WWAppState state = WWApplication.getAppState();
        // The pending navigation target is cleared before it is started so it fires once; on
        // success the rest of onResume is skipped, and a failed class lookup is logged and falls
        // through to normal handling.
        if (state.getNavClass() != null) {
            String className = state.getNavClass();
            state.setNavClass(null);
            try {
                startActivity(new Intent(this, Class.forName(className)));
                return;
            }  catch (Exception e) {
                LogIt.e(this, e, "Could not navigate");
            }
        }

        // unhide our gallery
        if ((!WWApplication.getAppState().isFinishing() || 
                WWApplication.getUserState().getUserType().equals("Login")) && 
             adapter != null && adapter.getCount() == 0) {
            // Runs when the app is not finishing or the user type is Login, and only if onPause
            // zeroed the count, so a resume without a prior pause leaves the selection alone.
            adapter.setCount(recipeList.size());
            adapter.notifyDataSetChanged();
            gallery.setSelection(onPauseGalleryPosition);
        }

        // Everything below needs a non-finishing app state and a user type other than Login;
        // otherwise the else branch finishes this activity.
        if (!WWApplication.getAppState().isFinishing() && 
            !WWApplication.getUserState().getUserType().equals("Login")) {
            // if you are a visitor, go to the recipes screen
            if (WWApplication.getUserState().isVisitor()) {
                // Visitors go to featured recipes at position 0 on every resume; only the first
                // resume checks the getting-started state, clearing login info and adding the
                // startednotcompleted extra.
                Intent entryIntent = new Intent(this, WWFeaturedRecipes.class);
                entryIntent.putExtra(getPackageName() + ".galleryPosition", "0");
                if (!completedLoading) {
                    completedLoading = true;
                    if (WWApplication.getMemberUser() != null && 
                        !WWApplication.getMemberUser().isGettingStartedCompleted()) {
                        // wipe out the login info
                        WWApplication.clearLoginInfo(this);
                        entryIntent.putExtra(getPackageName() + ".startednotcompleted", true);
                    }
                }
                startActivity(entryIntent);
            } else {
                // prompt our registered user with help and service migration information
                if (WWApplication.getUserState().isRegistered()) {
                    if (regUserDialog != null) {
                        regUserDialog.dismiss();
                        regUserDialog = null;
                    }
                    // A new builder is made each time because promptRegisteredUser sets its
                    // listeners and message before creating the dialog.
                    alertbox = new AlertDialog.Builder(this);
                    promptRegisteredUser();
                }
            }

            WWMemberUser user = WWApplication.getMemberUser();
            final PreferencesManager prefMgr = WWApplication.getPreferencesManager();

            // The push prompt needs a loaded member who is push eligible, a network connection and
            // no earlier showing.
            if (user != null &&
                user.isPushEligible() &&
                !prefMgr.hasPushEnableAlertShown() &&
                EnvUtil.hasConnectivity(this)) {

                new AlertDialog.Builder(this)
                        .setMessage(R.string.push_enable_dialog_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK enables push and, for a member not yet opted in, creates a
                                // PushOptInTask whose failure callback shows the
                                // server-unavailable dialog.
                                WWApplication.enablePush(WWAndyApp.this);
                                if (!user.isPushOptedIn()) {
                                    new PushOptInTask(WWAndyApp.this) {
                                        @Override
                                        public void onFailed(Throwable e) {
                                            Globals.serverUnavailableDialog(WWAndyApp.this);
                                        }
                                    };
                                }
                            }
                        })
                        .setNegativeButton(R.string.push_enable_dialog_negative, null)
                        .show();
                // Recorded right after show, whichever button is chosen, so the prompt appears at
                // most once.
                prefMgr.setPushEnableAlertShown(true);
            }

            // if you are neither a visitor nor a registered user, greet user by name
            if (!WWApplication.getUserState().isRegistered() && 
                !WWApplication.getUserState().isVisitor()) {
                // Guarded because getMemberUser can return null, which the earlier checks in this
                // method also allow for.
                if (WWApplication.getMemberUser() != null) {
                    TextView txtView = (TextView) this.findViewById(R.id.logintext);
                    if (txtView != null) {
                        txtView.setText(String.format(getString(R.string.hello_user), 
                                        WWApplication.getMemberUser().getFirstName()));
                    }
                }
            }

            // if you are neither a visitor nor a registered user, open a pending daily tracker
            // request
            if (!WWApplication.getUserState().isRegistered() && 
                !WWApplication.getUserState().isVisitor()) {

                SharedPreferences prefs = this.getSharedPreferences(getPackageName() + ".preferences", 
                                                                    Context.MODE_PRIVATE);

                // A non-empty value marks a pending tracker launch; the key is cleared and
                // committed before WWDailyTracker starts, so a later resume does not launch it
                // again.
                String MVal = prefs.getString("WWDailyTrackerLauncherMember", "");
                if (!MVal.equals("")) {
                    SharedPreferences.Editor prefsed = prefs.edit();
                    prefsed.putString("WWDailyTrackerLauncherMember","");
                    prefsed.commit();
    
                    String TrackerDate = prefs.getString(getPackageName() + ".data.TrackerDate", "");
                    Intent entryIntent = new Intent(this, WWDailyTracker.class);

                    entryIntent.putExtra(getPackageName() + ".data.MVal", MVal);
                    // INTERNAL is always set to 1, while TrackerDate is only forwarded when one
                    // was stored.
                    entryIntent.putExtra(getPackageName() + ".data.INTERNAL", 1);

                    if (!TrackerDate.equals("")) {
                        entryIntent.putExtra(getPackageName() + ".data.TrackerDate", TrackerDate);
                    }
                    startActivity(entryIntent);
                }

                // Records the InnovationMessage flag the first time a member reaches this point.
                if (!prefs.getBoolean("InnovationMessage", false)) {
                    SharedPreferences.Editor prefsed = prefs.edit();
                    prefsed.putBoolean("InnovationMessage", true);
                    prefsed.commit();
                }

                Date wrkDisplayDate = Calendar.getInstance().getTime();
                // yyyy-MM-dd in the default time zone, compared as text with ApplicableDate of the
                // cached tracker day, so the update runs at most once per calendar day unless the
                // cache is empty.
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                String wrkDisplayDateText = df1.format(wrkDisplayDate) + "";

                // update the tracker day unless it is already today's
                if (WWWebServices.getTodayTrackerDay() == null ||
                    !(wrkDisplayDateText).equals(WWWebServices.getTodayTrackerDay().ApplicableDate)) {
                    WWWebServices.updateTrackerDay(wrkDisplayDateText);
                }
            }

            // if we have some legacy database results to clean out, do it now.
            WWApplication.harvestOldDatabaseEntries();

            // Catches a migration that finished while announceMigration could not show its dialog;
            // the flag stays true until the message is shown.
            if (favoritesMigrated) {
                announceMigration();
            }
        } else {
            // Reached when the shared finishing flag is set or the user type is Login.
            Log.i("WWAndyApp", "onResume: usertype causes finish, UserType=" + 
                  WWApplication.getUserState().getUserType());
            finish();
        }
    }

    private void announceMigration() {
        // Skipped on a finishing activity, which leaves favoritesMigrated true so a later onResume
        // shows the message; once shown, the flag is cleared so it appears only once.
        if (!this.isFinishing()) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setMessage(getString(R.string.favoritesCopiedMessage));
            dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlg.show();
            favoritesMigrated = false;
        }
    }
    
    /**
     * Close the application on the back key unless a dialog is showing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled; key-up and other keys go to super. A canceled back press, or
        // one while the progress dialog shows, also goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (!event.isCanceled() && 
                        (lastDialog == null || !lastDialog.isShowing())) {
                        // The shared finishing flag is the one onResume checks before redirecting
                        // users or restoring the gallery.
                        WWApplication.getAppState().setFinishing(true);
                        this.finish();
                        return true;
                   }
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean retVal = true;

      // Help starts WWAndyAppHelp with request code 15000; any other item goes to the superclass,
      // whose result is returned.
      if (item.getItemId() == R.id.help) {
        Intent entryIntent = new Intent(this, WWAndyAppHelp.class);
        this.startActivityForResult(entryIntent, 15000);
      } else {
        retVal = super.onOptionsItemSelected(item);
      }
      return retVal;
    }

    /**
     * Fast app switching from another activity screen. Only the items listed in the 
     * return value will be refreshed.
     *
     * @param ctx A Android Context.
     * @return The list of objects that are out of date.
     */
    public static synchronized List<RefreshEntry> fastAppSwitching(Context ctx, String klass) {
        // Static and synchronized so callers from different screens build their lists one at a
        // time. Only version, feature and login work goes into the returned list; member, weight,
        // tracker, favorites and recently-added refreshes are submitted to DataUpdateService right
        // away instead.
        List<RefreshEntry> todos = new ArrayList<RefreshEntry>();
        // While WWDataRefresh reports the refresh window closed, nothing is queued or submitted
        // and an empty list is returned.
        if (!WWDataRefresh.isWindowClosed(ctx)) {
            int curDate = WWWebServices.getDateStamp();
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + 
                                                               ".preferences", Context.MODE_PRIVATE);
            // The stored long is narrowed to int before it is compared with the int date stamp.
            int lastVersion =  (int) prefs.getLong("lastVersionCheck", 0);

            long diff = curDate - lastVersion;
            Log.i("REFRESH", "version diff: " + diff);
            // daily version check
            if (lastVersion == 0 || diff != 0) {
                // Queued when no check was recorded or the stamp changed in either direction; a
                // stamp of 101 against a stored 100 gives diff 1 and queues it, while equal stamps
                // skip it.
                todos.add(new RefreshEntry(7, 
                                           null, ctx.getString(R.string.versionCheck)));
            }

            // schedule the feature update check
            if (WWApplication.getFeatureManager().shouldUpdate()) {
                // Entry 61 is added whenever the feature manager asks for an update, for any user
                // kind.
                todos.add(new RefreshEntry(61, null, "..."));
            }

            // Do refreshes for details for registered or logged in user
            if (!WWApplication.getUserState().isVisitor()) {
                // refresh the web service login once it has gone stale
                long tmpTime = 0;
                // With no stale date recorded, tmpTime stays 0, but the null test below still
                // forces a login refresh.
                if (WWApplication.getUserState().getLoginStaleDate() != null) {
                    tmpTime = System.currentTimeMillis() - 
                              WWApplication.getUserState().getLoginStaleDate();
                }

                // Fires when the login age exceeds LOGIN_COOKIE_MILLIS; entry 1 carries the stored
                // username and password, entries 8 and 59 follow it, and online search is switched
                // on.
                if (WWApplication.getUserState().getLoginStaleDate() == null || 
                    tmpTime > WWWebServices.LOGIN_COOKIE_MILLIS) {

                    LoginEntry params = new LoginEntry();
                    params.Username = WWApplication.getUserState().getUsername();
                    params.Password = WWApplication.getUserState().getPassword();

                    todos.add(new RefreshEntry(1, params, 
                                               ctx.getString(R.string.refreshLogin)));
                    todos.add(new RefreshEntry(8, null, 
                                               ctx.getString(R.string.updatingPointsPlus), true));

                    todos.add(new RefreshEntry(59, null, "..."));

                    WWApplication.getInstance().getAppFeatures().setHasOnlineSearch(true);
                }

                // if you are not a visitor and you are not a registered user, refresh the tracker
                // data here.
                if (!WWApplication.getUserState().isRegistered()) {

                    // Age of the last member food sync; 600000 ms is 10 minutes, so a sync 11
                    // minutes old gives 660000 and submits both the member data and current weight
                    // commands.
                    long deltaTime = System.currentTimeMillis() - 
                                     WWApplication.getUserState().getLastMemberFoodSync();

                    // refresh member data every ten minutes
                    if (deltaTime > 600000L) {
                        MemberDataUpdateCommand command = new MemberDataUpdateCommand();
                        DataUpdateService.submit(command);
                        GetCurrentWeightCommand weightCommand = new GetCurrentWeightCommand();
                        DataUpdateService.submit(weightCommand);
                    }

                    deltaTime = System.currentTimeMillis() - 
                                WWApplication.getLastUpdateDate().getTime();

                    // A new tracker day takes priority and passes today's date; otherwise tracker
                    // data refreshes without a date once the last update is more than 10 minutes
                    // old.
                    if (isNewTrackerDay()) {
                        TrackerDataUpdateCommand command = 
                            new TrackerDataUpdateCommand(new Date(), Utils.getReferrer(klass));
                        DataUpdateService.submit(command);
                    } else if (deltaTime > 600000L) {
                        TrackerDataUpdateCommand command = 
                            new TrackerDataUpdateCommand(Utils.getReferrer(klass));
                        DataUpdateService.submit(command);
                    }

                    // Preference keys use the cleaned username, so the favorites and
                    // recently-added timestamps are kept per account; a missing timestamp reads as
                    // 0, making the age exceed a day and submitting the command.
                    String username = getFileSafeUsername(WWApplication.getUserState().getUsername());
                    long tdeltaTime = System.currentTimeMillis() - 
                                      prefs.getLong(username + "_lastFavsRefresh", 0);

                    // retrieve favorites every day
                    if (tdeltaTime >= DateUtils.DAY_IN_MILLIS) {
                        FavoritesUpdateCommand command = new FavoritesUpdateCommand();
                        DataUpdateService.submit(command);
                    }

                    tdeltaTime = System.currentTimeMillis() - 
                                 prefs.getLong(username + "_lastRARefresh", 0);

                    // retrieve recently added once a day
                    if (tdeltaTime >= DateUtils.DAY_IN_MILLIS) {
                        RecentlyAddedUpdateCommand command = new RecentlyAddedUpdateCommand();
                        DataUpdateService.submit(command);
                    }
                }
            }
        }
        return todos;
    }

    /**
     * Compares the last update time with 00:00:00.000 today in the default time zone: an update at
     * 23:50 yesterday gives true, one at 00:05 today gives false. fastAppSwitching uses this to
     * send today's date with the tracker command.
     */
    public static boolean isNewTrackerDay() {
        Calendar lastUpdate = Calendar.getInstance();
        lastUpdate.setTime(WWApplication.getLastUpdateDate());

        Calendar lastMidnight = Calendar.getInstance();
        lastMidnight.set(Calendar.HOUR_OF_DAY, 0);
        lastMidnight.set(Calendar.MINUTE, 0);
        lastMidnight.set(Calendar.SECOND, 0);
        lastMidnight.set(Calendar.MILLISECOND, 0);

        return lastUpdate.before(lastMidnight);
    }

    /**
     * Removes every asterisk and slash, so a*b/c becomes abc; null becomes an empty string rather
     * than throwing.
     */
    public static String getFileSafeUsername(String name) {
        return name == null ? "": name.replace("*","").replace("/","");
    }

    /**
     * Simple gallery adapter for the featured recipe list.
     */
    public class FtrRcpAdp extends BaseAdapter {
        /**
         * Reported count, kept apart from recipeList so the gallery can be emptied and refilled
         * without touching the list; it must not exceed the list size, because getView indexes
         * recipeList by position.
         */
        private int realSize;
        public FtrRcpAdp(Context c, int realSize) {
            this.realSize = realSize;
        }

        public int getCount() {
            return realSize;
        }

        public void setCount(int size) {
            realSize = size;
        }

        /**
         * Items are identified by position alone; getView reads the recipe from recipeList
         * directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled cells are reused, and a new cell is inflated only when none is passed in.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(WWAndyApp.this);
                convertView = inflater.inflate(R.layout.featurerecipegallerycell, parent, false);
            }

            ImageView imgView = (ImageView) convertView.findViewById(R.id.recipeimgview);
            // The placeholder is set first so a recycled cell does not keep the previous recipe's
            // image while the image manager loads the new URL.
            imgView.setImageBitmap(recipeNoImageMedium);

            WWApplication.getImageManager().displayImage(recipeList.get(position).getMediumImageUrl(), 
                                                         imgView);
            TextView txtView = (TextView) convertView.findViewById(R.id.pointsText);
            txtView.setText(recipeList.get(position).getPoints());
            return convertView;
        }
    }

    /**
     * Sends a registered user to the featured recipes, or asks where to go if no
     * landing screen has been chosen yet.
     */
    private void promptRegisteredUser() {

        final SharedPreferences prefs = this.getSharedPreferences(
                                                    getPackageName() + ".preferences", 
                                                    Context.MODE_PRIVATE);
        // A stored landing choice skips the dialog and opens featured recipes with CLEAR_TOP;
        // either dialog button stores one, so the dialog shows only until the user picks.
        final String landing = prefs.getString("registeredHome", "");
        if (landing.length() != 0) {
            Intent entryIntent = new Intent(this, WWFeaturedRecipes.class); 
            entryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            entryIntent.putExtra(getPackageName() + ".galleryPosition", "0");
            startActivity(entryIntent);
            return;
        }

        // the back key closes the application
        alertbox.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent event) {
                // Back on key-down dismisses the dialog, sets the finishing flag and finishes this
                // activity; other keys return false so the dialog handles them.
                boolean wrkKeyProcessedFlag = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BACK:
                            dialog.dismiss();
                            WWApplication.getAppState().setFinishing(true);
                            WWAndyApp.this.finish();
                            wrkKeyProcessedFlag = true;
                    }
                }
                return wrkKeyProcessedFlag;
            }
        });

        alertbox.setMessage(getString(R.string.registeredUserLoginText));
        alertbox.setPositiveButton(getString(R.string.seeRecipes), 
        	                       new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Launch the FeaturedRecipes screen
                SharedPreferences.Editor prefsed2 = prefs.edit();
                // Saving the landing choice makes later resumes go straight to featured recipes.
                prefsed2.putString("registeredHome", "WWFeaturedRecipes");
                prefsed2.commit();

                Intent entryIntent = 
                    new Intent(WWAndyApp.this, WWFeaturedRecipes.class);

                entryIntent.putExtra(getPackageName() + ".galleryPosition", "0");

                WWAndyApp.this.startActivity(entryIntent);
            }
        });

        alertbox.setNegativeButton(
            getString(R.string.learnMore), 
            new OpenInBrowserListener(getString(R.string.AboutWWURL)) {

                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor prefsed2 = prefs.edit();
                    prefsed2.putString("registeredHome", "WWFeaturedRecipes");
                    prefsed2.commit();

                    // open the browser in the US, otherwise the AboutWW activity
                    if (LocaleUtil.isUS(WWAndyApp.this)) {
                        // US locales defer to the inherited handler built with the about URL;
                        // other locales open WWAboutWW.
                        super.onClick(dialog, which);
                    } else {
                        WWAndyApp.this.startActivity(
                            new Intent(WWAndyApp.this, WWAboutWW.class));
                    }
                }
            }
        );

        // Stored so onPause and the next onResume can dismiss it.
        regUserDialog = alertbox.create();
        regUserDialog.show();
    }

    /**
     * Pager adapter for the dashboard panels.
     */
    public class PanelAdapter extends FragmentPagerAdapter {

        /**
         * Page order is points, weight, profile; getCount follows this array's length, so adding a
         * class name adds a page.
         */
        private final String[] PANELS = new String[] {
                PointsPanelFragment.class.getName(),
                WeightPanelFragment.class.getName(),
                ProfilePanelFragment.class.getName()
        };

        private final Context context;

        public PanelAdapter(FragmentActivity activity) {

            super(activity.getSupportFragmentManager());
            this.context = activity;
        }

        @Override
        public int getCount() {

            return PANELS.length;
        }

        @Override
        public Fragment getItem(int position) {

            // Creates the fragment by class name with no arguments; FragmentPagerAdapter calls
            // this only for pages it has not already created.
            return Fragment.instantiate(context, PANELS[position]);
        }
    }

    private void migrateVisitorFavorites() {

        if (EnvUtil.hasConnectivity(this) == false) {
            return;  // if no connectivity to refresh we can do nothing
        }

        try {

            SharedPreferences settings = getSharedPreferences("VisFavs",Context.MODE_PRIVATE);

            // VisFavs_CUR is read as the number of stored slots, whose keys run VisFavs0, VisFavs1
            // and so on.
            int end = settings.getInt("VisFavs_CUR", 0);

            List<FeaturedRecipe> recipes = null;

            int cur = 0;
            // The do-while reads slot 0 even when the count is 0 and stops at the count or 10
            // slots, whichever is lower; a count of 3 reads VisFavs0 to VisFavs2, a count of 15
            // reads VisFavs0 to VisFavs9.
            do {

                int recipeId = (int) settings.getLong("VisFavs" + cur, 0L); // stored as longs by WWShowFavoritesVisitor
                // Zero, the default for a missing slot, is skipped; the list is created only on
                // the first positive id.
                if (recipeId > 0) {

                    if (recipes == null) {
                        recipes = new ArrayList<FeaturedRecipe>();
                    }

                    // find recipe in featured recipe list
                    FeaturedRecipe recipe = findRecipeById(recipeList, recipeId);

                    // only migrate recipes that are stored locally
                    if (recipe != null) {
                        if (WWApplication.getDatabase().getRecipeDao().isLocal(recipe.getRecipeId())) {
                            recipes.add(recipe);
                        }
                    }
                }
            } while (++cur < 10 && cur < end);

            // only launch the thread if we found at least one recipe
            if (recipes != null && recipes.size() > 0) {
                (new Thread(new MigratorThread(recipes, new TaskHandler()))).start();
            }

        } catch (Exception ex) {
            // Any failure, such as a database error, is logged and leaves favoritesMigrated false,
            // so a later onCreate tries again.
            Log.e("WWAndyApp", "migrateVisitorFavorites exception=" + ex);
        }
    }

    /**
     * Linear scan by recipe id that returns null when none matches; the int id read from
     * preferences widens to long here.
     */
    private static FeaturedRecipe findRecipeById(List<FeaturedRecipe> featuredRecipeList, long recipeId) {

        FeaturedRecipe recipe = null;
        for (int i = 0; i < featuredRecipeList.size(); i++) {
            recipe = featuredRecipeList.get(i);
            if (recipe.getRecipeId() == recipeId) {  // found it
                return recipe;
            }
        }
        return null;
    }

    private class MigratorThread implements Runnable {

        private final List<FeaturedRecipe> recipes;
        private final TaskHandler handler;

        public MigratorThread(List<FeaturedRecipe> recipes, TaskHandler handler) {
            this.recipes = recipes;
            this.handler = handler;
        }

        /**
         * Each recipe's command runs to completion before the next is posted; then the visitor
         * favorites are cleared and command 12 is reported to the handler.
         */
        public void run() {

            try {
                for (FeaturedRecipe recipe: recipes) {
                    WWCommandResult wrkCommandResult = new WWCommandResult();
                    wrkCommandResult.setDone(false);
                    WWCommand wrkCommand = 
                              new WWCommand(25, wrkCommandResult);
                    WWWebServices.IdEntry params = WWApplication.getInstanceWS().new IdEntry();
                    params.Id = recipe.getRecipeId();
                    wrkCommand.setParams(params);
                    // postCommand returns a number; spinning with Thread.yield until
                    // getLastCommandCompleted reaches it holds this thread until that command is
                    // done.
                    int waitcommand = WWWebServices.postCommand(wrkCommand);

                    // wait until the posted command has completed
                    while (WWWebServices.getLastCommandCompleted() < waitcommand) {
                        Thread.yield();
                    }

                    // Tracker data is fetched after each recipe's command completes.
                    WWWebServices.getTrackerData();
                }

                // Reached only when every recipe was posted; an exception skips this and the
                // message, so the handler never sets the migrated flag.
                WWShowFavoritesVisitor.clearVisitorFavoritesArray();

                Message message = new Message();
                Bundle bundle = new Bundle();
                // Command 12 with errorCode 0 is the value TaskHandler checks for.
                bundle.putInt("command", 12);
                bundle.putInt("errorCode", 0);
                bundle.putString("errorMsg", "");

                message.setData(bundle);
                handler.sendMessage(message);

            } catch (Exception e) {
                Log.e("WWAndyApp", "MigratorThread", e);
            }
            // Logged after both success and failure, since it sits outside the try block.
            Log.d("Favorites", "WWAndyApp releasing lock " + new java.util.Date().toString());
        }
    }

    /**
     * Announces the migration once MigratorThread has finished.
     */
    private class TaskHandler extends WWTaskHandler {
    
        public void handleMessage(Message msg) {
    
            // Only command 12 sets the flag and shows the announcement; every message is still
            // passed on to WWTaskHandler.
            if (msg.getData().getInt("command") == 12) {
                favoritesMigrated = true;
                announceMigration();
            }
            super.handleMessage(msg);
        }
    }
}
