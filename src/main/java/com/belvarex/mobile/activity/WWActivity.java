/*
 * Base activity that wraps each subclass's content view in a drawer layout with an optional
 * navigation menu on the left and an optional search drawer, and swaps the action bar title while
 * the menu slides open. onCreate captures the action bar, setContentView (called by the subclass
 * after super.onCreate) builds the wrapper and finds the DrawerLayout, and onPostCreate then wires
 * the drawer toggle, menu header and search listeners onto it. The search query is kept in
 * pendingQuery across save and restore and replayed when the options menu is rebuilt. Lifecycle
 * callbacks leave Crittercism breadcrumbs, force the app locale, track the analytics page name
 * and, on every resume after the first, check whether data needs refreshing. The rest are helpers
 * for views, dialogs, toasts, activity starts and email intents.
 */
package com.belvarex.mobile.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratanex.ui.ActivityParam;
import com.dratanex.ui.StartActivityClickListener;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.MailUtil;
import com.dratanex.util.UIUtil;
import com.crittercism.app.Crittercism;
import com.welvitix.interapp.InterAppView;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Menu;
import com.belvarex.mobile.MenuAdapter;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.fragment.SearchFragment;
import com.belvarex.mobile.manager.SingleBinaryManager;
import com.belvarex.mobile.model.DataRefresh;
import com.belvarex.mobile.model.SearchHelper;
import com.belvarex.mobile.model.WWTaskHandler;
import com.belvarex.mobile.net.entry.RefreshEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.service.DataUpdateService;
import com.belvarex.mobile.service.command.GetCurrentWeightCommand;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.Serializable;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

// TODO refactor these methods into separate delegate/wrapper/whatever classes
/**
 * Base activity for all of the activities in the apps
 * <p/>
 * This activity includes infrastructure for dealing with the nav drawer, waiting dialogs, and other conveniences like
 * alerts and so on.
 */
public abstract class WWActivity extends ActionBarActivity {

    /**
     * Request code passed to startActivityForResult when fastAppSwitching launches the data
     * refresh screen.
     */
    private static final int REFRESH_DATA = 808;

    /**
     * Stays true until the first onResume, so the first resume after creation skips
     * fastAppSwitching and only later resumes run it.
     */
    private boolean initialResume = true;
    /**
     * Set once the content view has been set for the first time, so the font is applied only on
     * that first content change.
     */
    private boolean initFinished;
    /**
     * True between onResume and onPause; read through isActive().
     */
    private boolean isActive;
    /**
     * Search text kept across instance state save and restore; onCreateOptionsMenu expands the
     * search view with it, and closing the search panel clears it.
     */
    private String pendingQuery;
    /**
     * Created while the activity is constructed, so it posts to the looper of the constructing
     * thread, which for an activity is the main thread; hideFocus relies on this.
     */
    protected Handler handler = new Handler();

    /**
     * Set in onStart and cleared once onResume has tracked the page, so the page name is sent once
     * per start rather than once per resume; a pause and resume without an onStart in between does
     * not track it again.
     */
    protected boolean logOmniture;

    /**
     * Swap font used in the activity
     */
    protected void setFont(Typeface font) {
        // A null font leaves the content untouched, and getFont returns null by default, so only
        // subclasses that override getFont change fonts.
        if (font != null) {
            UIUtil.setFont(getContentPanel(), font);
        }
    }

    /**
     * The content panel for the activity view.
     */
    protected View getContentPanel() {
        // Root of the activity's content, used as the starting view when the font is applied.
        return UIUtil.getContentPanel(this);
    }

    /**
     * The font used for the default content view.
     *
     * @return a Typeface object for the font to be applied to the content view (should be a bundled font)
     */
    protected Typeface getFont() {
        // Default of null means setFont does nothing; subclasses return a bundled font to have it
        // applied on the first content change.
        return null;
    }

    /*
     * Action Bar and Nav Drawer Support
     */

    protected WWActionBarDrawerToggle drawerToggle; // pointer to the drawerToggle helper class responsible for
    // show/hiding the drawer for configuration changes and other useful state goodies
    private DrawerLayout drawerLayout;
    /**
     * Assigned only in onPostCreate when the nav drawer is used; stays null otherwise, which
     * closeMenu and isMenuVisible check for.
     */
    private ExpandableListView navDrawer;
    /**
     * Looked up lazily from the drawer layout; null when the search drawer was removed or never
     * used.
     */
    private View searchDrawer;
    /**
     * Created on the first onCreateOptionsMenu that shows the search view and reused when the menu
     * is rebuilt; it receives query text and expand or collapse events.
     */
    public SearchHelper searchHelper;
    /**
     * Captured in onCreate; while it is null useNavDrawer is false, so no nav drawer is built.
     */
    private ActionBar actionBar;
    /**
     * Inflated in onPostCreate only when the nav drawer is built; onStart uses it to reset the
     * menu to its main list.
     */
    private View navHeader;

    /**
     * Set by subclasses; progressDialogCancelled dismisses it before finishing.
     */
    protected WWTaskHandler taskHandler;

    /**
     * Subclasses override this to show the search drawer
     *
     * @return true to display the search drawer, false to hide it
     */
    protected boolean hasSearchDrawer() {
        // Default false; subclasses return true to request the search drawer, which is still only
        // shown to subscribers.
        return false;
    }

    private boolean useSearchDrawer() {
        // Both conditions must hold: the user state reports a subscriber and the subclass asks for
        // the drawer. It is evaluated on each call, so setContentView, onPostCreate and
        // onCreateOptionsMenu each read the current user state.
        return WWApplication.getUserState().isSubscriber()
                && hasSearchDrawer();
    }

    /**
     * The nav drawer is only shown on top level screens, so that the toggle produces an 'up' button correctly
     * elsewhere.
     * <p/>
     * For that reason, we identify that we are on the top level with a null value get SupportParentActivityIntent
     *
     * @return true to display the nav drawer, false to hide it
     */
    private boolean useNavDrawer() {
        // Requires the action bar captured in onCreate, so a content view set before
        // super.onCreate never gets a nav drawer. Any activity that declares a parent is treated
        // as a child screen and gets an up button instead.
        return actionBar != null && (getSupportParentActivityIntent() == null);
    }

    /**
     * Enable or disable the entire nav drawer
     */
    protected void setNavDrawerEnabled(boolean enabled) {
        if (drawerLayout != null) {
            // LOCK_MODE_LOCKED_CLOSED closes the drawer and stops the user from swiping it open;
            // unlocking restores swipe and toggle behaviour.
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Make the nav drawer visible
     */
    protected void openNavDrawer() {
        if (drawerLayout != null) {
            // Opens whichever drawer sits on the left edge, where the nav drawer is placed.
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * @return The current DrawerLayout or null if this activity does not have one
     */
    protected DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    protected View getNavDrawerChatView() {
        // navDrawer is only set once onPostCreate has built the nav drawer, so this must not be
        // called on screens without one; the chat button lives in the header view added to the
        // list.
        return navDrawer.findViewById(R.id.interapp_24_7_chat);
    }

    /**
     * Get view for 1:1 coaching button
     *
     * @return view, or null
     */
    protected View getNavDrawerCoachingView() {
        // Same precondition as the chat view: navDrawer must have been built in onPostCreate.
        return navDrawer.findViewById(R.id.coaching);
    }

    public void refreshMenu() {
        // Rebuilds the menu adapter so items that depend on user data, such as after a weight
        // update, are redrawn; skipped on screens without a nav drawer.
        if (useNavDrawer()) {
            setupNavDrawer();
        }
    }

    /**
     * Drawer toggle that, besides the standard icon handling, replaces the action bar's custom
     * view with a centred open-drawer title while the nav drawer slides open, and shows or hides
     * the search view as the search drawer opens or closes.
     */
    private class WWActionBarDrawerToggle extends ActionBarDrawerToggle {
        /**
         * Inflated once in the constructor and reused each time the drawer title is shown.
         */
        private View openDrawerTitleView;
        /**
         * Custom view that was in the action bar before the open-drawer title replaced it; put
         * back when the title is hidden.
         */
        private View customView;
        /**
         * Display options saved alongside customView so they can be restored exactly.
         */
        private int displayOptions;
        /**
         * Whether the open-drawer title is currently showing; lets showTitle ignore repeated calls
         * with the same state.
         */
        private boolean isVisible;

        public WWActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);

            // Inflated without a parent; its layout params are supplied when it is set as the
            // custom view.
            openDrawerTitleView = activity.getLayoutInflater().inflate(R.layout.open_drawer_titlebar, null);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Re-reads the display options after the configuration change has been applied to the
            // action bar.
            displayOptions = getSupportActionBar().getDisplayOptions();

            // If the open-drawer title was showing, it is applied again so it stays after the
            // configuration change.
            if (isVisible) {
                showOpenDrawerTitleView();
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            // The same listener serves both drawers, so the drawer view is compared with
            // searchDrawer to tell which one opened.
            if (drawerView == searchDrawer && searchHelper != null) {
                searchHelper.showSearchView(true);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            if (drawerView == searchDrawer && searchHelper != null) {
                searchHelper.showSearchView(false);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);

            if (drawerView == searchDrawer) {
                // For the search drawer the keyboard is hidden only once the layout reports the
                // drawer as open.
                if (getDrawerLayout().isDrawerOpen(drawerView)) {
                    UIUtil.hideKeyboard(drawerView);
                }
            } else {
                // For the nav drawer any movement at all hides the keyboard, so it does not stay
                // over the menu.
                if (slideOffset > 0) {
                    UIUtil.hideKeyboard(drawerView);
                }
                // The title swaps once the drawer is more than a tenth open: an offset of 0.05
                // keeps the screen title, 0.2 shows the open-drawer title, and sliding back below
                // 0.1 restores the original.
                showTitle(slideOffset > .1);
            }
        }

        public void showTitle(boolean visible) {
            // Acting only on a change keeps the saved customView from being overwritten with
            // openDrawerTitleView when the slide reports the same state many times.
            if (visible != isVisible) {
                isVisible = visible;
                if (visible) {
                    // The current custom view and options are saved before the swap so the hide
                    // branch can restore them.
                    customView = getSupportActionBar().getCustomView();
                    displayOptions = getSupportActionBar().getDisplayOptions();
                    showOpenDrawerTitleView();
                } else {
                    getSupportActionBar().setCustomView(customView);
                    getSupportActionBar().setDisplayOptions(displayOptions);

                    if (customView != null) {
                        // Carries the visibility back to the restored custom view, which
                        // showOpenDrawerTitleView copied onto the title view.
                        customView.setVisibility(openDrawerTitleView.getVisibility());
                        // Re-setting the current title refreshes the title text after the display
                        // options are restored.
                        getSupportActionBar().setTitle(getSupportActionBar().getTitle());
                    }
                }
            }
        }

        private void showOpenDrawerTitleView() {
            // Wrap-content params centred in the action bar, so the open-drawer title sits in the
            // middle.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            getSupportActionBar().setCustomView(openDrawerTitleView, params);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // The title view takes the saved custom view's visibility, so a hidden custom view
            // stays hidden while the drawer is open; with none saved it is visible.
            openDrawerTitleView.setVisibility(customView != null ? customView.getVisibility() : View.VISIBLE);
        }

    }

    /***********************************************************************************************************************************************
     * Lifecycle Support
     */

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy makes views inflated through this activity
        // pick up its font settings.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before the action bar is configured, so strings and resources loaded from here
        // on use the forced locale.
        WWApplication.forceLocale();

        // Breadcrumbs are left only when LocaleUtil reports Crittercism for this context; the same
        // check guards each lifecycle breadcrumb below.
        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onActivityCreated");
        }

        // Must be captured here because useNavDrawer reads this field, and setContentView, called
        // by subclasses after super.onCreate, depends on it.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.action_bar_logo);
            actionBar.setLogo(R.drawable.action_bar_logo);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // A blank TextView is installed as the custom view so the drawer toggle has a custom
            // view to save and restore around the open-drawer title.
            actionBar.setCustomView(new TextView(this));
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate and its setContentView call, so drawerLayout has been
        // found by the time the drawer is wired up here.
        super.onPostCreate(savedInstanceState);
        if (useNavDrawer()) {
            // useNavDrawer matched the check that made setContentView include the nav drawer, so
            // drawerLayout is expected to be set here.
            drawerToggle = new WWActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    R.drawable.action_bar_nav_icon,

                    R.string.open_drawer,
                    R.string.close_drawer);

            drawerLayout.setDrawerListener(drawerToggle);
            // Syncs the toggle indicator with whether the drawer is currently open, including
            // after a restore.
            drawerToggle.syncState();

            navDrawer = (ExpandableListView) drawerLayout.findViewById(R.id.nav_drawer);

            // Header above the menu list; it holds an arrow that returns from the general menu and
            // a chat section with the chat and coaching buttons.
            navHeader = getLayoutInflater().inflate(R.layout.menu_header, null);
            final View navHeaderArrow = navHeader.findViewById(R.id.arrow);
            final View navHeaderChat = navHeader.findViewById(R.id.chat_header);
            // Tapping the arrow swaps the header back to the chat section and reloads the full
            // main menu in place of the general menu.
            navHeaderArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navHeaderArrow.setVisibility(View.GONE);
                    navHeaderChat.setVisibility(View.VISIBLE);

                    navDrawer.setAdapter(new MenuAdapter(WWActivity.this, Menu.getMenu(WWActivity.this), Menu.getMenuChildren(WWActivity.this)));
                    navDrawer.invalidate();
                }
            });

            // The 24/7 chat button is shown only when LocaleUtil enables it for this context.
            navHeaderChat.findViewById(R.id.interapp_24_7_chat).setVisibility(LocaleUtil.useInterApp24_7Chat(this) ? View.VISIBLE : View.GONE);
            navHeaderChat.findViewById(R.id.interapp_24_7_chat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InterAppView.launch24_7Chat(v.getContext());
                }
            });
            // The coaching button needs both the locale flag and the user's coaching entitlement;
            // failing either hides it.
            navHeaderChat.findViewById(R.id.coaching).setVisibility(!LocaleUtil.useCoaching(this) || !WWApplication.getUserState().hasCoaching() ? View.GONE : View.VISIBLE);
            navHeaderChat.findViewById(R.id.coaching).setOnClickListener(new StartActivityClickListener(this, CoachingActivity.class));

            // The header is added before setupNavDrawer sets the adapter, which list views on
            // older platform versions require.
            navDrawer.addHeaderView(navHeader);

            setupNavDrawer();

            // Switch to the general menu when its group is expanded
            navDrawer.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // The +1 skips the header view, which addHeaderView placed at position 0 of
                    // the list, so group 0 is read at position 1.
                    Menu.MenuItem menuItem = (Menu.MenuItem) navDrawer.getItemAtPosition(groupPosition + 1);
                    if (menuItem == Menu.MenuItem.GENERAL) {
                        navHeaderArrow.setVisibility(View.VISIBLE);
                        navHeaderChat.setVisibility(View.GONE);

                        // Swapped once the tap is handled: the list still reads the expanded group's child
                        // count from its adapter after this listener returns.
                        navDrawer.post(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the general menu as the whole list, with the arrow in the
                                // header for getting back.
                                navDrawer.setAdapter(new MenuAdapter(WWActivity.this, Menu.getGeneralMenu(WWActivity.this), Menu.getMenuChildren(WWActivity.this)));
                                navDrawer.invalidate();
                            }
                        });
                    }
                }
            });
        }

        // Runs whether or not the nav drawer was built, so a child screen can still have a search
        // drawer.
        if (useSearchDrawer()) {
            searchDrawer = drawerLayout.findViewById(R.id.search_drawer);

            // The layout used with the search drawer must contain this fragment; the cast and the
            // call below assume it is there.
            SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.searchFragment);
            searchFragment.setAddIngredient(isAddIngredient());

            // A drawer layout holds one listener, and the toggle already forwards search drawer
            // events, so this plain listener is installed only when no toggle exists.
            if (drawerToggle == null) {
                drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);

                        if (searchHelper != null) {
                            searchHelper.showSearchView(true);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);

                        if (searchHelper != null) {
                            searchHelper.showSearchView(false);
                        }
                    }
                });
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        // The search view is configured each time the options menu is built, which onRestart and
        // onPostResume trigger through supportInvalidateOptionsMenu.
        if (useSearchDrawer()) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // Looked up again here because the menu can be built before onPostCreate has stored
            // it.
            searchDrawer = drawerLayout.findViewById(R.id.search_drawer);

            MenuItem searchMenuItem = menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                // The menu resource may not have a search item or action view, in which case
                // search setup is skipped.
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                if (searchView != null) {
                    searchView.setIconifiedByDefault(false);
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

                    // Users with manual activity tracking disabled, and screens adding an
                    // ingredient, get a hint that leaves activities out.
                    if ((WWApplication.getMemberUser() != null && WWApplication.getMemberUser().getIsManualActivityTrackingDisabled())
                            || isAddIngredient()) {
                        searchView.setQueryHint(getString(R.string.search_view_hint_without_activities));
                    } else {
                        searchView.setQueryHint(getString(R.string.search_view_hint));
                    }

                    // The helper is reused across menu rebuilds and pointed at the new menu item,
                    // so its state survives the rebuild.
                    if (searchHelper == null) {
                        searchHelper = new SearchHelper(this, searchMenuItem);
                    } else {
                        searchHelper.setSearchMenuItem(searchMenuItem);
                    }

                    searchView.setOnQueryTextListener(searchHelper);
                    MenuItemCompat.setOnActionExpandListener(searchMenuItem, searchHelper);

                    // For example, with pendingQuery "apple" and an empty search view, hadQuery
                    // and queryChanged are both true, so the view is expanded and the query is set
                    // and submitted; if the view already shows "apple" it is set without
                    // resubmitting.
                    boolean hadQuery = !TextUtils.isEmpty(pendingQuery);
                    boolean queryChanged = !searchView.getQuery().toString().equals(pendingQuery);

                    // The search item is also expanded when the search drawer is already open, so
                    // the action bar matches the drawer.
                    if (hadQuery || drawerLayout.isDrawerOpen(searchDrawer)) {
                        MenuItemCompat.expandActionView(searchMenuItem);
                        searchView.setQuery(pendingQuery, queryChanged);
                    }
                }
            }
        }

        // The superclass result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Whether this activity should allow to add an ingredient to search box instead of add it to current tracker.
     *
     * @return true if it is the case otherwise false
     */
    protected boolean isAddIngredient() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Functions to update search drawer
        supportInvalidateOptionsMenu();
    }

    public void setSearchPanelVisible(boolean visible) {
        // Lazy lookup for callers that run before onCreateOptionsMenu or onPostCreate stored the
        // view; drawerLayout must already be set.
        if (searchDrawer == null) {
            searchDrawer = drawerLayout.findViewById(R.id.search_drawer);
        }

        if (searchDrawer != null) {
            if (visible) {
                drawerLayout.openDrawer(searchDrawer);
            } else {
                drawerLayout.closeDrawer(searchDrawer);
                // Clearing the pending query stops the next onCreateOptionsMenu from expanding the
                // search view again.
                pendingQuery = null;
            }
        }
    }

    /**
     * Setups the Navigation Drawer items
     */
    private void setupNavDrawer() {
        if (navDrawer != null) {
            // A new adapter is built from the current menu definition each time, so menu changes
            // show on the next call.
            navDrawer.setAdapter(new MenuAdapter(this, Menu.getMenu(this), Menu.getMenuChildren(this)));
            navDrawer.invalidate();
        }
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        // the font is applied only once, the first time the content is set
        if (!initFinished) {
            setFont(getFont());
            // Later content changes keep whatever fonts they inflated with.
            initFinished = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onActivityStarted");
        }

        // Marks the page for tracking on the resume that follows this start.
        logOmniture = true;

        if (navHeader != null) {
            // Simulates a tap on the header arrow so the drawer returns to the main menu each time
            // the activity starts again.
            navHeader.findViewById(R.id.arrow).performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onActivityResumed");
        }

        // Flag read by isActive(); cleared in onPause.
        isActive = true;
        // The analytics session is started on every resume and stopped in onPause.
        WWApplication.getOmniture().startActivity();

        if (logOmniture) {
            // The page name comes from getOmnitureKey, which defaults to the simple class name.
            WWApplication.getOmniture().trackPageName(getOmnitureKey());
            logOmniture = false;
        }

        WWApplication.forceLocale();

        // Only resumes after the first one check for data refresh, and not while this activity or
        // the app state is finishing.
        if (!initialResume && !isFinishing() && !WWApplication.getAppState().isFinishing()) {
            fastAppSwitching();
        } else {
            initialResume = false;
        }

        // don't show the binary prompt while our app needs DB upgrade
        if (!WWApplication.dbNeedsUpgrade(this)) {
            // The binary prompt is created fresh on each resume; whether it actually shows is left
            // to SingleBinaryManager.
            SingleBinaryManager singleBinaryManager = new SingleBinaryManager(this, getSupportFragmentManager());
            singleBinaryManager.showBinaryPrompt();
        }

        // Called on every resume.
        WWApplication.showSpecialMessages(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Rebuilds the options menu after resume so onCreateOptionsMenu can reapply the search
        // hint and replay pendingQuery.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onActivityPaused");
        }

        // Application state is synced on each pause, before the activity can be stopped.
        WWApplication.getState().sync();
        isActive = false;
        WWApplication.getOmniture().stopActivity();

        if (drawerToggle != null) {
            // Restores the screen title in case the activity pauses with the nav drawer partly
            // open.
            drawerToggle.showTitle(false);
        }
        
        // The nav drawer is closed so the activity comes back with it shut.
        closeMenu();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onActivityStopped");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onActivityDestroyed");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onLowMemory");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onTrimMemory (level = " + level + ")");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (searchHelper != null) {
            // The current query is also stored in pendingQuery, so a menu rebuild in the same
            // instance can replay it.
            pendingQuery = searchHelper.getSearchViewQuery();
            outState.putString("query", pendingQuery);
        }

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onActivitySaveInstanceState");
            // Defensive check; the breadcrumb work below only runs with a bundle.
            if (outState != null) {

                // Works on a clone so removing keys does not change the state actually being
                // saved.
                Bundle outBundle = (Bundle) outState.clone();
                for (String key : outState.keySet()) {
                    // Framework-owned entries such as view hierarchy state are dropped, leaving
                    // only app entries for the breadcrumb.
                    if (key.startsWith("android:")) {
                        outBundle.remove(key);
                    }
                }

                // No breadcrumb is left when only framework entries were saved.
                if (!outBundle.isEmpty()) {
                    Crittercism.leaveBreadcrumb(outBundle.toString());
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // The restored query is replayed when onPostResume rebuilds the options menu.
            pendingQuery = savedInstanceState.getString("query");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        WWApplication.forceLocale();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onConfigurationChanged (" + newConfig.orientation + ")");
        }

        // Each orientation change is reported to analytics.
        WWApplication.getOmniture().trackDeviceOrientation(newConfig.orientation);

        if (drawerToggle != null) {
            // Lets the toggle refresh its indicator and re-apply the open-drawer title if it was
            // showing.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses while finishing are ignored.
        if (!isFinishing()) {
            // An open or partly open nav drawer is closed first; only a back press with it shut
            // goes to the superclass.
            if (isMenuVisible()) {
                closeMenu();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // Before Honeycomb the hardware menu key rebuilds the options menu, except while the
            // search drawer is showing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !isSearchVisible()) {
                supportInvalidateOptionsMenu();
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // With a toggle, its result alone decides handling: it opens or closes the drawer for the
        // home item and returns false for other items.
        if (drawerToggle != null) {
            handled = drawerToggle.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
            case android.R.id.home:
                TaskStackBuilder builder = TaskStackBuilder.create(this);

                // Without a toggle on a screen with an action bar, useNavDrawer was false because
                // a parent intent exists, so backIntent is expected to be non-null here.
                Intent backIntent = NavUtils.getParentActivityIntent(this);
                Class<? extends Activity> landingActivity = WWApplication.getLandingActivity(this);
                // The landing activity is put at the bottom of the new task unless it is already
                // the parent: with parent P and landing L, the stack becomes L, then P's own
                // parent chain, then P.
                if (!backIntent.getComponent().getClassName().equals(landingActivity.getName())) {
                    builder.addNextIntent(new Intent(this, landingActivity));
                }

                // Starts the whole built stack, so up navigation rebuilds the back stack rather
                // than just finishing.
                builder.addNextIntentWithParentStack(backIntent).startActivities();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public boolean onSearchRequested() {
        // The search key is consumed without opening the system search dialog; only the keyboard
        // is hidden.
        UIUtil.hideKeyboard(searchDrawer);

        return true;
    }

    /*
     * Ugly support for working with layouts, etc. in code
     */

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent so the view can go through the wrapping in setContentView(View).
        setContentView(getLayoutInflater().inflate(layoutResID, null) /*no parent*/);
    }

    @SuppressLint("InflateParams")
    @Override
    public void setContentView(View view) {
        // When either drawer is used, the content is placed in the content frame of the nav_drawer
        // layout and whichever drawer is not used is removed.
        if (useNavDrawer() || useSearchDrawer()) {
            ViewGroup nav = (ViewGroup) getLayoutInflater().inflate(R.layout.nav_drawer, null /*no parent*/);

            ViewGroup content = (ViewGroup) nav.findViewById(R.id.content_frame);
            content.addView(view);

            if (!useNavDrawer()) {
                nav.removeView(nav.findViewById(R.id.nav_drawer));
            }

            if (!useSearchDrawer()) {
                nav.removeView(nav.findViewById(R.id.search_drawer));
            }

            super.setContentView(nav);
        } else {
            super.setContentView(view);
        }
        // drawerLayout is found in whatever content ends up set, so it stays null when neither
        // drawer is used and the content has no drawer layout.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @SuppressLint("InflateParams")
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Same wrapping as setContentView(View), but the caller's layout params are applied to the
        // wrapper.
        if (useNavDrawer() || useSearchDrawer()) {
            ViewGroup nav = (ViewGroup) getLayoutInflater().inflate(R.layout.nav_drawer, null /*no parent*/);
            ViewGroup content = (ViewGroup) nav.findViewById(R.id.content_frame);
            content.addView(view);

            if (!useNavDrawer()) {
                nav.removeView(nav.findViewById(R.id.nav_drawer));
            }

            if (!useSearchDrawer()) {
                nav.removeView(nav.findViewById(R.id.search_drawer));
            }

            super.setContentView(nav, params);
        } else {
            super.setContentView(view, params);
        }
        // Found again after each content change, as in setContentView(View).
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    public void setTitle(int titleId) {
        // The title is also pushed to the support action bar when one was captured.
        super.setTitle(titleId);

        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /*
     * Nav Drawer Support
     */

    public void closeMenu() {
        // Both the layout and the nav drawer must exist; otherwise there is nothing to close.
        if (drawerLayout != null && navDrawer != null) {
            drawerLayout.closeDrawer(navDrawer);
        }
    }

    public boolean isMenuVisible() {
        // isDrawerVisible is true while the drawer is even partly open, so a half-open drawer
        // counts as visible.
        return drawerLayout != null && navDrawer != null &&
                drawerLayout.isDrawerVisible(navDrawer);
    }

    public boolean isSearchVisible() {
        // Same partial-visibility rule as isMenuVisible, for the search drawer.
        return drawerLayout != null && searchDrawer != null &&
                drawerLayout.isDrawerVisible(searchDrawer);
    }

    public void fastAppSwitching() {
        // Refresh checks run when no member user is loaded or getting started is completed;
        // otherwise the login info is cleared and a message is shown.
        if (WWApplication.getMemberUser() == null || WWApplication.getMemberUser().isGettingStartedCompleted()) {
            LogIt.d(this, "Checking for fast app switching needs");
            // A null or empty list means there is nothing to refresh.
            List<RefreshEntry> todo = WWAndyApp.fastAppSwitching(this, getLocalClassName());
            LogIt.d(this, "Fast app return size: " + (todo == null ? 0 : todo.size()));
            // Refreshing also needs connectivity; without it the entries are dropped for this
            // resume.
            if (todo != null && !todo.isEmpty() && EnvUtil.hasConnectivity(this)) {
                LogIt.d(this, "Fast app updated needed");
                // The time of this refresh is recorded globally when it is launched.
                Globals.lastDataUpdate = System.currentTimeMillis();
                DataRefresh df = new DataRefresh();
                df.setCommands(todo);
                // When the current-weight command finishes, the receiver rebuilds the nav menu so
                // weight-based items update.
                DataUpdateService.registerUpdateListener(GetCurrentWeightCommand.class, new WeightUpdatedReceiver());
                Intent intent = new Intent(this, WWDataRefresh.class);
                // The refresh commands travel in the intent under a key formed from the package
                // name.
                intent.putExtra(getPackageName() + ".tasks", df);
                startActivityForResult(intent, REFRESH_DATA);
            }
        } else {
            // Login info is cleared before the dialog is shown.
            WWApplication.clearLoginInfo(this);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(getString(R.string.StartedNotCompletedMessage));
            // The OK button has no action beyond closing the dialog.
            dialogBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            AlertDialog startedNotCompletedDialog = dialogBuilder.create();
            startedNotCompletedDialog.show();
        }
    }

    // OmnitureAnalytics support
    // Subclasses generally don't have to do anything
    // Except for embedded views

    public String getOmnitureKey() {
        // Page name reported to analytics in onResume; subclasses override it for embedded views.
        return this.getClass().getSimpleName();
    }

    /**
     * Receiver registered for current-weight updates; refreshes the nav menu when the new weight
     * arrives.
     */
    private class WeightUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The menu is rebuilt on the UI thread whichever thread delivers the broadcast.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshMenu();
                }
            });
        }
    }

    public void progressDialogCancelled() {
        // The task handler is dismissed only when one was set, and the activity finishes either
        // way.
        if (taskHandler != null) {
            taskHandler.dismiss();
        }
        finish();
    }

    public boolean exists(int viewId) {
        // True when the current content contains a view with this id.
        return findViewById(viewId) != null;
    }

    public boolean isActive() {
        return isActive;
    }

    /*
     * Convenience methods
     */

    public void setEnabled(int viewId, boolean state) {
        // The id must resolve to a view in the current content; findViewById returns null
        // otherwise.
        findViewById(viewId).setEnabled(state);
    }

    public void setEnabled(View root, int viewId, boolean state) {
        root.findViewById(viewId).setEnabled(state);
    }

    /**
     * Display a progress dialog with the given message
     */
    protected ProgressDialog showProgressDialog(String message) {
        return UIUtil.showProgressDialog(this, message);
    }

    /**
     * Display a progress dialog with the given message resource
     */
    protected ProgressDialog showProgressDialog(int message) {
        return showProgressDialog(getString(message));
    }

    /**
     * Display a toast with the given message resource
     */
    protected void toast(int messageResourceId) {
        toast(getString(messageResourceId));
    }

    /**
     * Display a toast with the given message resource and duration
     */
    protected void toast(int messageResourceId, int duration) {
        toast(getString(messageResourceId), duration);
    }

    /**
     * Display a toast with the given message
     */
    protected void toast(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Display a toast with the given message and duration
     */
    protected void toast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    /**
     * Convenience method to start an activity with parameters
     */
    protected void startActivity(Class<? extends Activity> activityClass, ActivityParam... params) {
        final Intent intent = new Intent(this, activityClass);
        for (ActivityParam p : params) {
            // Each parameter becomes an extra under its own key; a repeated key keeps the last
            // value.
            intent.putExtra(p.getKey(), p.getValue());
        }

        startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T getParameter(String key) {
        // Returns null when the intent has no extras or no value under the key; a value of another
        // type fails with a ClassCastException where the caller assigns it.
        return getIntent().getExtras() != null ? (T) getIntent().getExtras().getSerializable(key) : null;
    }

    /**
     * Get the text from a view
     */
    protected String getViewText(int viewId) {
        TextView v = (TextView) findViewById(viewId);
        // A missing view yields an empty string rather than null.
        return v != null ? v.getText().toString() : "";
    }

    protected String getViewText(View root, int viewId) {
        TextView v = (TextView) root.findViewById(viewId);
        return v != null ? v.getText().toString() : "";
    }

    /**
     * Set the callback to be executed when the enter button is pushed
     */
    protected void setOnEnterListener(int viewId, final View.OnKeyListener listener) {
        final View view = findViewById(viewId);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is passed to the listener; every other key returns
                // false so normal handling continues.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Let the listener consume the event
                    return listener.onKey(v, keyCode, event);
                }

                return false;
            }
        });
    }

    /**
     * Set the checked state of a compound button
     */
    protected void setChecked(int viewId, boolean isChecked) {
        View v = findViewById(viewId);
        // Views that are missing or not compound buttons are silently skipped.
        if (v instanceof CompoundButton) {
            ((CompoundButton) v).setChecked(isChecked);
        }
    }

    /**
     * Set the checked state of a compound button
     */
    protected void setChecked(View root, int viewId, boolean isChecked) {
        View v = root.findViewById(viewId);
        if (v instanceof CompoundButton) {
            ((CompoundButton) v).setChecked(isChecked);
        }
    }

    /**
     * Get the checked state of a compound button
     */
    protected boolean isChecked(int viewId) {
        View v = findViewById(viewId);
        // A missing or non-compound-button view reads as unchecked.
        return v instanceof CompoundButton ? ((CompoundButton) v).isChecked() : false;
    }

    /**
     * Get the checked state of a compound button
     */
    protected boolean isChecked(View root, int viewId) {
        View v = root.findViewById(viewId);
        return v instanceof CompoundButton ? ((CompoundButton) v).isChecked() : false;
    }

    /**
     * confirm dialog with an OK button and a Cancel button
     * You will get control in the onOk or onCancel listener
     * of DialogInterface.OnClickListener
     */
    public void confirm(String title, String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        UIUtil.confirm(this, title, message, okLabel, cancelLabel, onOk, onCancel);
    }

    /**
     * Convenience method to confirm with an OK button and a Cancel button
     */
    public void confirm(String title, int message, DialogInterface.OnClickListener onOk) {
        confirm(title, getString(message), onOk);
    }

    /**
     * See confirm - convenience method
     */
    public void confirm(String title, String message, DialogInterface.OnClickListener onOk) {
        UIUtil.confirm(this, title, message, onOk);
    }

    public void confirmYesNo(String title, String message, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        UIUtil.confirmYesNo(this, title, message, onYes, onNo);
    }

    /**
     * Convenience method to register an onClickListener method and return the view
     */
    protected View setClickListener(int viewId, View.OnClickListener onClickListener) {
        final View view = findViewById(viewId);
        view.setOnClickListener(onClickListener);
        return view;
    }

    /**
     * Convenience method to register an onClickListener method on a child of the given root
     */
    protected void setClickListener(View root, int viewId, View.OnClickListener onClickListener) {
        final View view = root.findViewById(viewId);
        view.setOnClickListener(onClickListener);
    }

    /**
     * Convenience method to set textview text.
     */
    protected void setViewText(int viewId, int resId) {
        setViewText(viewId, getString(resId));
    }

    /**
     * A null text is shown as an empty string.
     */
    protected void setViewText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text == null ? "" : text);
    }

    protected void setViewText(View root, int viewId, CharSequence text) {
        ((TextView) root.findViewById(viewId)).setText(text == null ? "" : text);
    }

    protected void setImage(View panel, int viewId, Bitmap image) {
        ((ImageView) panel.findViewById(viewId)).setImageBitmap(image);
    }

    protected void setVisible(int viewId, boolean isVisible) {
        View view = findViewById(viewId);
        if (view != null) {
            // INVISIBLE hides the view but keeps its space in the layout, unlike setHidden.
            view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void setVisible(View root, int viewId, boolean isVisible) {
        View view = root.findViewById(viewId);
        if (view != null) {
            view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void setHidden(int viewId, boolean isVisible) {
        View view = findViewById(viewId);
        if (view != null) {
            // Passing true hides the view with GONE, freeing its space; false makes it visible.
            view.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    }

    protected void setHidden(View root, int viewId, boolean isVisible) {
        View view = root.findViewById(viewId);
        if (view != null) {
            view.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    }

    public void sendEmail(String subject, String to, String message) {
        MailUtil.sendEmail(this, subject, to, message);
    }

    public void sendEmail(String to, String cc, String subject, String body) {
        MailUtil.sendEmail(this, to, cc, subject, body);
    }

    public void sendEmail(String to, String cc, String subject, String body, String puropse) {
        MailUtil.sendEmail(this, to, cc, subject, body, puropse);
    }

    public void alert(int message) {
        // A title of 0 means no title.
        alert(0, message);
    }

    public void alert(int title, int message) {
        // Resource id 0 is taken as "no title" and becomes an empty string instead of a resource
        // lookup.
        alert(title != 0 ? getString(title) : "", getString(message));
    }

    public void alert(String title, String message) {
        UIUtil.alert(this, title, message);
    }

    public void alert(String title, String message, DialogInterface.OnClickListener onDismiss) {
        UIUtil.alert(this, title, message, onDismiss);
    }

    public void alert(String message, DialogInterface.OnClickListener onDismiss) {
        UIUtil.alert(this, message, onDismiss);
    }

    public void fail(String message) {
        UIUtil.fail(this, message);
    }

    /*
     * Misc support for hiding focus
     * This is not particularly good UI practice
     * We should start with focus where we want the user to start interacting
     * TODO figure out how to fix rather than hacking
     */

    protected void hideFocus() {
        // Post makes sure this update runs after other view updates
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The layout must contain a focusHack edit text; the posted run fails otherwise.
                EditText focusHack = (EditText) findViewById(R.id.focusHack);
                focusHack.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                focusHack.requestFocus();
                // Focus rests on a field that takes no text input, so the focus is kept off the
                // other fields.
                focusHack.setInputType(InputType.TYPE_NULL);
            }
        });
    }

    public void sendEmail(Context context, String to, String subject, String textBody) {
        // This overload treats the body as HTML.
        sendEmail(context, to, subject, textBody, true, null);
    }

    public void sendEmail(Context context, String to, String subject, String textBody, boolean isHTML) {
        sendEmail(context, to, subject, textBody, isHTML, null);
    }

    public void sendEmail(Context context, String to, String subject, String textBody, boolean isHTML, String profileInfo) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // A non-empty profileInfo is placed in the recipient list.
            if (profileInfo != null && profileInfo.length() > 0) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{profileInfo});
            }

            intent.setType("message/rfc822");

            if (isHTML) {
                // HTML bodies are converted to styled text before being attached.
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(textBody));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, textBody);
            }
            intent.setType(to);
            // Shows the system chooser so the user picks the email app.
            startActivity(Intent.createChooser(intent, getString(R.string.cps_list_select_email_application)));
        } catch (Exception ex) {
            // Any failure while building or starting the intent is logged and swallowed, so
            // callers get no error.
            Log.e("Globals", "sendEmail", ex);
        }
    }

    /**
     * Static variant that starts the chooser from the given context; FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context start it.
     */
    public static void sendEmailStatic(Context context, String to, String subject, String textBody, boolean isHTML) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.setType("message/rfc822");
            if (isHTML) {
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(textBody));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, textBody);
            }
            intent.setType(to);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.cps_list_select_email_application)));
        } catch (Exception ex) {
            Log.e("Globals", "sendEmail", ex);
        }
    }

    public void sendEmailImage(Context context, String to, String subject, String textBody, boolean isHTML, String imageUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.setType("message/rfc822");
            if (isHTML) {
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(textBody));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, textBody);
            }
            intent.setType(to);
            // With a non-empty image URI, the intent grants read access to it, attaches it as a
            // stream, and takes the JPEG type, since the last setType call is the one that counts.
            if (imageUri != null && !imageUri.equals("")) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
            }
            startActivity(Intent.createChooser(intent, getString(R.string.cps_list_select_email_application)));
        } catch (Exception ex) {
            Log.e("Globals", "sendEmail", ex);
        }
    }
}
