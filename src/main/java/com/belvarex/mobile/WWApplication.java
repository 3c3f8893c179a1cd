/*
 * Acts as the Android application object: it holds the process-wide singletons and exposes them
 * through static getters, most of them built lazily on first use (web services, thread pool,
 * database, feature manager, image and photo-meal managers). onCreate sets fonts, forces the
 * locale, and starts crash reporting, analytics, push and the optional inter-app module. It then
 * records the first launch date and reads the package version into the static version fields. The
 * shared state store from CoreApplication holds user, app and member data, which clearLoginInfo
 * and logout wipe on sign-out. showSpecialMessages and getLandingActivity pick what a user sees
 * from that state.
 */
package com.belvarex.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dratanex.core.CoreApplication;
import com.dratanex.core.CoreObject;
import com.dratanex.data.ApiCache;
import com.dratanex.data.FileCache;
import com.dratanex.data.PreferencesDataStore;
import com.dratanex.util.DeviceUtil;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.UIUtil;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.welvitix.interapp.InterAppClientInit;
import com.welvitix.interapp.InterAppDeviceInfo;
import com.welvitix.interapp.InterAppOverrideConfig;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.BasicPushNotificationBuilder;
import com.urbanairship.push.PushManager;
import com.belvarex.featureconfig.Feature;
import com.belvarex.featureconfig.FeatureManager;
import com.belvarex.featureconfig.FeatureManagerModule;
import com.belvarex.mobile.activity.GettingStartedActivity;
import com.belvarex.mobile.activity.HelpListActivity;
import com.belvarex.mobile.activity.WWAndyApp;
import com.belvarex.mobile.activity.WWDailyTracker;
import com.belvarex.mobile.activity.WWFeaturedRecipes;
import com.belvarex.mobile.activity.WebBrowser;
import com.belvarex.mobile.db.DatabaseHelper;
import com.belvarex.mobile.db.DatabaseInstaller;
import com.belvarex.mobile.db.ModelFactory;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.manager.ImageManager;
import com.belvarex.mobile.manager.PhotoMealManager;
import com.belvarex.mobile.manager.PreferencesManager;
import com.belvarex.mobile.manager.ReminderManager;
import com.belvarex.mobile.model.CoreDate;
import com.belvarex.mobile.model.MealPhotoQueue;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.model.legacy.WWArticle;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.PushServiceCall;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.receiver.PushReceiver;
import com.belvarex.mobile.service.FTSService;
import com.belvarex.mobile.service.ReminderService;
import com.belvarex.mobile.state.UserState;
import com.belvarex.mobile.state.WWAppState;
import com.belvarex.mobile.state.WWWebServicesState;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class WWApplication extends CoreApplication {
    /**
     * Action string built from the class name, so it is unique to this package.
     */
    public static final String ACTION_APP_OPENED = WWApplication.class.getName() + ".ACTION_APP_OPENED";

    /**
     * Key in the state store that records when the rate-the-app prompt was answered, so the prompt
     * is shown at most once.
     */
    private static final String LAST_RATE_REQUEST_DATE = "rate_app_offered";

    /**
     * Key in the state store for the date of the first launch, written once in onCreate and read
     * by showSpecialMessages.
     */
    private static final String FIRST_LAUNCH_DATE = "first_launch_date";

    private static boolean isTesting = false;

    /**
     * Set by the constructor, which Android runs before onCreate, so every static getter that
     * reads instance depends on the application having been constructed.
     */
    protected static WWApplication instance;

    protected static Omniture omniture;

    // global instances
    private static WWWebServices ws;

    private static WWThreadPoolExecutor threadPool;

    private static PhotoMealManager photoMealManager;

    // Database
    private static DatabaseHelper db;

    private static FeatureManager featureManager;

    /**
     * The version fields stay empty, and CURRENT_VERSION_CODE stays 0, until determineVersion runs
     * at the end of onCreate.
     */
    public static String MAJOR_VERSION = "";

    public static String MINOR_VERSION = "";

    public static String BUILD_NUMBER = "";
    
    public static String BUILD_NUMBER_MINOR = ""; 

    public static int CURRENT_VERSION_CODE = 0;

    private AppFeatures appFeatures;

    private ModelFactory modelFactory;

    private static ImageManager imageManager;

    private PreferencesManager preferencesManager;

    public WWApplication() {
        instance = this;
    }

    public static WWApplication getInstance() {
        return instance;
    }

    /**
     * Static accessor for model factory.
     * 
     * @return model factory instance
     */
    public static ModelFactory getModelFactory() {
        // Lazily creates the factory on the singleton. A call before the application is
        // constructed would dereference a null instance.
        if (instance.modelFactory == null) {
            instance.modelFactory = new ModelFactory(instance);
        }
        return instance.modelFactory;
    }

    public static void logout(Context context) {
        // Push is turned off and notifications are cancelled before the login data is cleared, so
        // no alert can arrive for a user who is no longer signed in. The widget is refreshed last
        // so it shows the logged-out state.
        PushManager.disablePush();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        ReminderService.stop(context);
        ReminderManager.clear(context);

        WWApplication.clearLoginInfo(context);
        Utils.updateAppWidget(context);
    }

    public static void clearLoginInfo(Context ctx) {
        String username;
        SharedPreferences prefs;
        SharedPreferences.Editor prefsed;

        // Strips '*' and '/' from the username to form the disk file key and the preference keys.
        // The database keys use getEscapedUsername instead.
        username = getUserState().getUsername().replace("*", "").replace("/", "");
        // Visitors have no cached member, tracker-day or tracker-week objects, so only signed-in
        // users have them deleted. These deletes read the current UserState, so they must run
        // before the state entries are nulled below.
        if (!getUserState().isVisitor()) {
            WWWebServices.deleteObjectFromDatabase("memberUser_" + getUserState().getEscapedUsername());
            WWWebServices.deleteObjectFromDatabase("trackerDay_" + getUserState().getEscapedUsername());
            WWWebServices.deleteObjectFromDatabase("trackerWeek_" + getUserState().getEscapedUsername());
            WWWebServices.deleteDataFromDisk("wt_" + username);
        }

        // After these entries are set to null, getUserState and getAppState create fresh defaults
        // on their next call, so the user becomes an empty-named visitor.
        getState().set(WWWebServicesState.class, null);
        getState().set(WWMemberUser.class, null);
        getState().set(UserState.class, null);
        getState().set(WWAppState.class, null);

        prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".preferences", Context.MODE_PRIVATE);
        prefsed = prefs.edit();

        prefsed.remove("registeredHome");
        prefsed.remove(username + "_lastRARefresh");
        prefsed.remove(username + "_lastFavsRefresh");

        // commit writes the preference removals synchronously before the cookies and cache files
        // are cleared.
        prefsed.commit();

        // getInstanceWS may return null if building the services failed, hence the check.
        if (WWApplication.getInstanceWS() != null) {
            WWApplication.getInstanceWS().clearCachedHeaders();
            WWApplication.getInstanceWS().clearCookies();
        }

        WWApplication.getInstance().clearUserDependentFiles();

        // Clear out user info from crittercism
        if (LocaleUtil.hasCrittercism(ctx)) {
            updateCrittercismUserInfo();
        }

        WWApplication.getFeatureManager().setUserIdentifier(null);
    }

    public static void updateCrittercismUserInfo() {
        // Sends the member number to crash reporting, or null when no member is stored, as happens
        // right after clearLoginInfo.
        if (WWApplication.getMemberUser() == null) {
            Crittercism.setUsername(null);
        } else {
            Crittercism.setUsername(getMemberUser().getMemberNumber());
        }
    }

    /**
     * Checks whether the db needs to be installed or upgraded
     * 
     * @param context application context
     * @return true if the db is missing or was installed for another version code
     */
    public static boolean dbNeedsUpgrade(Context context) {
        // Returns true when the database file is missing. Otherwise it compares the stored
        // "dbVersionCode" (0 when absent) with CURRENT_VERSION_CODE. For example, a stored value
        // of 41 against a current code of 42 reports that an upgrade is needed. Before
        // determineVersion has run, the current code is still 0.
        DatabaseInstaller installer = new DatabaseInstaller(context);
        boolean isDbInstalled = installer.dataBaseExists();

        if (isDbInstalled) {
            // compare the version code the db was installed for with the current one
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".preferences",
                    Context.MODE_PRIVATE);
            int storedVersion = prefs.getInt("dbVersionCode", 0);

            Log.d("WWApplication", "stored version=" + storedVersion);
            Log.d("WWApplication", "current version=" + WWApplication.CURRENT_VERSION_CODE);

            return storedVersion != CURRENT_VERSION_CODE;
        }

        // No database yet, so this will have to be a fresh install
        return true;
    }

    public AppFeatures getAppFeatures() {
        // Lazily built and kept per application instance.
        if (appFeatures == null) {
            appFeatures = new AppFeatures(this);
        }

        return appFeatures;
    }

    public boolean isTesting() {
        return isTesting;
    }

    public static WWAppState getAppState() {
        // Returns the stored WWAppState, or creates an empty one and stores it so later calls
        // share the same object.
        WWAppState appState = getState().get(WWAppState.class);

        if (appState == null) {
            appState = new WWAppState();

            getState().set(WWAppState.class, appState);
        }

        return appState;
    }

    public static UserState getUserState() {
        UserState userState = getState().get(UserState.class);

        // Default state is a visitor with empty username and password. Callers such as
        // clearLoginInfo and getLastUpdateDate rely on getUsername never being null here.
        if (userState == null) {
            userState = new UserState();
            userState.setUserType("Visitor");
            userState.setUsername("");
            userState.setPassword("");

            getState().set(UserState.class, userState);
        }

        return userState;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the forced locale after a configuration change.
        forceLocale();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers the fontPath attribute so the calligraphy library can read fonts from layouts.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The locale is forced before any other setup, so resources read later in onCreate use it.
        forceLocale();

        // Crittercism
        if (LocaleUtil.hasCrittercism(this)) {
            // Only the base domain is listed, so crash reports keep query strings only for calls
            // to that domain.
            List<String> queryParamWhitelist = new LinkedList<String>();

            // preserve query strings only for calls to this domain
            queryParamWhitelist.add(Host.getBaseDomain(getResources()));

            CrittercismConfig config = new CrittercismConfig();
            config.setLogcatReportingEnabled(true);
            config.setPreserveQueryStringPatterns(queryParamWhitelist);
            Crittercism.initialize(this, LocaleUtil.getCrittercismId(this), config);

            updateCrittercismUserInfo();
        }

        initOmniture();

        initUrbanAirship();

        if (LocaleUtil.useInterAppComponent(this)) {
            initInterApp();
        }

        // Shared Preferences
        preferencesManager = new PreferencesManager(this);

        // Reads the persisted first-launch date. The date is written and synced only when missing,
        // so it keeps the very first launch across restarts.
        CoreObject firstLaunchDate = getState().get(FIRST_LAUNCH_DATE);
        LogIt.d(this, FIRST_LAUNCH_DATE, firstLaunchDate);

        if (firstLaunchDate == null) {
            getState().set(FIRST_LAUNCH_DATE, new CoreDate(new Date()));
            getState().sync();
        }

        // Runs last in onCreate, so code that reads the version fields during earlier setup sees
        // the empty defaults.
        WWApplication.determineVersion(this);
    }

    protected void initInterApp() {
        // Device info is initialized before the override configuration is filled in.
        InterAppDeviceInfo.getInstance().initialize(this);

        // use the test mode outside production
        if (!Env.isProduction()) {
            InterAppClientInit.setClientTestMode();
        }

        // Configure the InterApp module
        InterAppOverrideConfig override = InterAppOverrideConfig.getInstance();
        override.SetAppName(this.getString(com.welvitix.interapp.R.string.app_name));
        override.SetAppVersion(DeviceUtil.getAppVersion(this));
        override.SetOrganizationName(this.getString(R.string.interapp_organization_name));
        // Converts the Java locale form to a hyphenated tag, for example en_US to en-US.
        override.SetLocale(Locale.getDefault().toString().replace('_', '-'));
        override.SetNetworkErrorMessage(this.getString(R.string.interapp_connection_msg));
        override.SetServiceErrorMessage(this.getString(R.string.interapp_failed_start_msg));

        // The module shows this app's own progress dialog.
        override.SetProgressDialog(new WWProgressDialog(this));
    }

    protected void initOmniture() {
        omniture = new Omniture(this);
    }

    /**
     * Configure UrbanAirship push notifications
     */
    protected void initUrbanAirship() {
        // Every exception is caught and logged, so a push setup failure never stops onCreate.
        try {
            // grab defaults, and then override inProduction with our build configuration
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
            // Starts from the bundled defaults and overrides only the production flag with this
            // build's environment.
            options.inProduction = Env.isProduction();

            // Create airship
            UAirship.takeOff(this, options);

            // Receive push intents
            PushManager.shared().setIntentReceiver(PushReceiver.class);

            // Build formatted push notifications themselves
            BasicPushNotificationBuilder notificationBuilder = new BasicPushNotificationBuilder() {
                @Override
                public Notification buildNotification(String alert, Map<String, String> extras) {
                    // Each push becomes an auto-cancelling notification whose big-text style shows
                    // the full alert when expanded.
                    return new NotificationCompat.Builder(WWApplication.this)
                            .setAutoCancel(true)
                            .setContentText(alert)
                            .setContentTitle(appName)
                            .setSmallIcon(iconDrawableId)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                            .build();
                }
            };

            PushManager.shared().setNotificationBuilder(notificationBuilder);
        } catch (NullPointerException e) {
            LogIt.e(this, e);
        } catch (IllegalArgumentException e) {
            LogIt.e(this, e);
        } catch (Exception e) {
            LogIt.e(this, e);
        }
    }

    public static Omniture getOmniture() {
        return omniture;
    }

    public static WWThreadPoolExecutor getThreadPool() {
        // Initializes the executor with the application on first use and then caches the shared
        // instance it exposes.
        if (threadPool == null) {
            Log.d("WWApplication", "Instantiating thread pool");
            WWThreadPoolExecutor.init(instance);
            threadPool = WWThreadPoolExecutor.getInstance();
        }

        return threadPool;
    }

    public static WWWebServices getInstanceWS() {
        // Retries the build on every call while ws is still null, because rebuildWebServices
        // leaves it null when init throws.
        if (ws == null) {
            rebuildWebServices();
        }
        return ws;
    }

    private static void rebuildWebServices() {
        // Any failure is only logged, so getInstanceWS can return null.
        try {
            Log.d("WWApplication", "getInstanceWS: ws is null, performing cpr");
            ws = WWWebServices.init();

        } catch (Exception ex) {
            Log.e("WWApplication", "rebuildWebServices exception", ex);
        }
    }

    public static WWMemberUser getMemberUser() {
        // Reads the member from the shared state store. It is null after clearLoginInfo.
        return getState().get(WWMemberUser.class);
    }

    public static void setMemberUser(WWMemberUser memberUser) {
        getState().set(WWMemberUser.class, memberUser);
    }

    public static FeatureManager getFeatureManager() {
        // Built once through the module. clearLoginInfo later resets its user identifier rather
        // than rebuilding it.
        if (featureManager == null) {
            featureManager = new FeatureManagerModule(instance).provideFeatureManager();
        }
        return featureManager;
    }

    public static DatabaseHelper getDatabase() {
        // A new helper is created when none exists or the previous one was closed, for example
        // after closeDatabase or writeOutDB.
        if (db == null || !db.isOpen()) {
            db = new DatabaseHelper(instance);
        }

        return db;
    }

    public static void closeDatabase() {
        Log.d("WWApplication", "closeDatabase");

        // Nulls the field even when it was already null, so the next getDatabase always opens a
        // fresh helper.
        if (db != null) {
            db.close();
        }

        db = null;
    }

    public static void harvestOldDatabaseEntries() {
        // Reads the executor directly instead of calling getThreadPool, so nothing is scheduled
        // unless the pool already exists. The delete runs off the calling thread.
        if (WWThreadPoolExecutor.getInstance() != null) {
            WWThreadPoolExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Log.d("WWApplication", "Harvesting old database entries for deletion...");

                    // anything over a week old, delete
                    String since = String.valueOf(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7));

                    Log.d("WWApplication", "Current time=" + System.currentTimeMillis() + " since=" + since);

                    WWApplication.getDatabase().delete("object",
                            " timestamp <= " + since + " AND (key like 'GetTrackerDay_%' OR key like 'GetLightTrackerWeek_%')");
                }
            });
        }
    }

    public static void forceLocale() {
        // The resource uses the form language-rRegion. For "en-rUS", indexOf("-r") is 2, so the
        // country is substring(4) "US" and the language is substring(0, 2) "en".
        String languageRegion = instance.getString(R.string.LanguageRegion);

        if (TextUtils.isEmpty(languageRegion)) {
            // never trust any resource file ;)
            languageRegion = "en-rUS";
        }

        // expects something in the form en-rUS
        String country = languageRegion.substring(languageRegion.indexOf("-r") + 2);
        String language = languageRegion.substring(0, languageRegion.indexOf("-r"));

        Locale newLocale = new Locale(language, country);
        Locale currentLocale = LocaleUtil.getLocale(instance);

        // Sets the locale only when it differs, which avoids a needless resource update on every
        // configuration change.
        if (!currentLocale.equals(newLocale)) {
            LogIt.d(WWApplication.class, "using locale: " + newLocale);
            LocaleUtil.setLocale(instance, newLocale);
        }
    }

    public static int getLastBrandServiceSyncDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE);
        // Returns 0 when no sync has been recorded.
        return prefs.getInt("PREFS_BRAND_SERVICE_SYNC_DATE", 0);
    }

    public static void writeOutDB() {
        // Copies the database to food.db at the root of external storage.
        String outPath = Environment.getExternalStorageDirectory() + "/food.db";
        writeOutDB(outPath);
    }

    public static void writeOutDB(String outPath) {
        // get the db readable
        closeDatabase();
        FileInputStream fis;
        try {
            fis = new FileInputStream(getDatabase().getReadableDatabase().getPath());
            FileOutputStream fos;
            try {
                // If the output file cannot be opened, the input stream is closed before the error
                // is rethrown to the outer catch, which only logs it.
                fos = new FileOutputStream(outPath);
            } catch (IOException e) {
                fis.close();
                throw e;
            }
            IOUtil.copyAndClose(fis, fos);
        } catch (IOException e) {
            LogIt.e(WWApplication.class, e);
        }
    }

    public static synchronized void showSpecialMessages(final Context context) {
        // An in-house message takes priority over the rate prompt. It is cleared from app state
        // before the alert is shown, so it appears once.
        if (getAppState().hasSpecialMessages()) { // special message
                                                  // (in-house)
            final WWArticle specialMessage = getAppState().getSpecialMessage();
            getAppState().setSpecialMessage(null);

            UIUtil.alert(context, specialMessage.getTitle(), specialMessage.getDescription(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Intent intent = new Intent(context, WebBrowser.class);
                    // Confirming the alert opens the article page in the in-app browser, keyed by
                    // the article id.
                    String tmpstr = Host.WWW.getUrl("/util/art/mobile.aspx?art_id=" + specialMessage.getId());
                    intent.putExtra("url", tmpstr);
                    intent.putExtra("menu", "articles");
                    intent.putExtra("position", 0);

                    // Visitors and registered users get the visitor tracking key. Any other user
                    // type is treated as a subscriber.
                    if (getUserState().isVisitor() || getUserState().isRegistered()) {
                        intent.putExtra("site_id_key", context.getString(R.string.ArticleDetailVisitor));
                    } else {
                        // assume a subscriber here
                        intent.putExtra("site_id_key", context.getString(R.string.ArticleDetailSubscriber));
                    }

                    context.startActivity(intent);
                }
            });
        } else {
            CoreDate initDate = (CoreDate) getState().get(FIRST_LAUNCH_DATE);
            // The rate prompt waits 14 days after first launch in production (14 × 86,400,000 =
            // 1,209,600,000 ms) and one day in other environments.
            long rateAppOfferDuration = Env.isProduction() ? AlarmManager.INTERVAL_DAY * 14 : AlarmManager.INTERVAL_DAY;

            if ((initDate != null) && (((System.currentTimeMillis() - initDate.getDate().getTime()) > rateAppOfferDuration))) {
                // Either answer stores LAST_RATE_REQUEST_DATE, so once it has been answered the
                // prompt never returns.
                if (WWApplication.getState().get(LAST_RATE_REQUEST_DATE) == null) {
                    final String appName = context.getString(com.welvitix.interapp.R.string.app_name);

                    UIUtil.confirmYesNo(
                            context,
                            null,
                            context.getString(R.string.rate_app_message, appName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WWApplication.getState().set(LAST_RATE_REQUEST_DATE, new CoreDate(new Date()));
                                    // The yes path syncs the state store immediately, then opens
                                    // the store listing through a market URI and records the
                                    // choice in analytics.
                                    WWApplication.getState().sync();

                                    // Display Google Play store listing
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                            + context.getPackageName())));

                                    dialog.dismiss();

                                    WWApplication.getOmniture().trackRatings(true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The no path sets the date without calling sync here, then
                                    // tracks the refusal.
                                    WWApplication.getState().set(LAST_RATE_REQUEST_DATE, new CoreDate(new Date()));

                                    WWApplication.getOmniture().trackRatings(false);
                                }
                            }, context.getString(R.string.rate_app_yes_button_text, appName), context.getString(R.string.rate_app_no_button_text));
                }
            }
        }
    }

    public static void runFTSIndexer() {
        // Starts the full-text-search indexing service with the application context.
        instance.startService(new Intent(instance, FTSService.class));
    }

    public static PreferencesManager getPreferencesManager() {
        // Null until onCreate has created the manager.
        return instance.preferencesManager;
    }

    public static void startActivityForAlert(Context context, Class<? extends Activity> alertTargetActivity) {
        Intent intent;

        // If the application isn't running, launch it and forward to the target activity
        if (!EnvUtil.isApplicationRunning(context)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.putExtra("intent_forward", alertTargetActivity);
        } else {
            intent = new Intent(context, alertTargetActivity);
        }

        // NEW_TASK is needed because the context may not be an activity, for example when called
        // from a receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Restart the application from the launcher activity.
     * 
     * @param context provide the context, as you know it.
     */
    public static void restartApplication(Context context) {
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setFlags replaces any flags on the launcher intent with CLEAR_TOP, so activities above
        // the launcher are cleared.
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mStartActivity);
    }

    public static void enablePush(Context context) {
        // Push is enabled locally and marked on the member before the server call. An IOException
        // from that call is only logged, so the local and server flags can differ.
        PushManager.enablePush();
        getMemberUser().setPushEnabled(true);
        try {
            new PushServiceCall(context).enablePush();
        } catch (IOException e) {
            // If the call fails, the pushActive flag will be inaccurate on the
            // server
            LogIt.e(context, e);
        }
    }

    /**
     * Only changes local state and the member flag; no server call is made here.
     */
    public static void disablePush() {
        PushManager.disablePush();
        getMemberUser().setPushEnabled(false);
    }

    public static PhotoMealManager getPhotoMealManager() {
        if (photoMealManager == null) {
            // Built with the shared state store, so it sees the same stored data as the rest of
            // the app.
            photoMealManager = new PhotoMealManager(instance, getState());
        }

        return photoMealManager;
    }

    public static MealPhotoQueue getMealPhotoQueue() {
        MealPhotoQueue draftPhotoQueue = null;

        // When the state store is null, a fresh unsaved queue is returned on each call.
        if (getState() != null) {
            draftPhotoQueue = (MealPhotoQueue) getState().get("draft_photo_queue");
        }

        if (draftPhotoQueue == null) {
            draftPhotoQueue = new MealPhotoQueue();

            if (getState() != null) {
                getState().set("draft_photo_queue", draftPhotoQueue);
            }
        }

        return draftPhotoQueue;
    }

    @Override
    protected PreferencesDataStore createDataStore() {
        // Supplies CoreApplication with the store that backs getState.
        return new WWPreferencesDataStore(this);
    }

    public static ImageManager getImageManager() {
        // Lazily created once per process.
        if (imageManager == null) {
            imageManager = new ImageManager(instance);
        }

        return imageManager;
    }

    public static Class<? extends Activity> getLandingActivity(final Context context) {
        LogIt.d(context, "OrientationStatus: "
                + (getMemberUser() != null ? WWApplication.getMemberUser().getOrientationStatus() : null));

        // If they're visitors
        if (getUserState().isVisitor() || getUserState().isRegistered() || (getMemberUser() == null)) {
            return WWFeaturedRecipes.class;
        } else {
            PreferencesManager preferencesManager = new PreferencesManager(context);
            // A missing "gss_completed" preference defaults to true, so only an explicit false
            // sends the member to the getting-started flow.
            boolean isGSSCompleted = preferencesManager.getBoolean("gss_completed", true);

            if (!isGSSCompleted) {
                // if orientation is not completed
                return GettingStartedActivity.class;
            } else {
                // the holistic dashboard, where its rollout has reached the member; else the tracker
                return getFeatureManager().hasFeature(Feature.HOLISTIC_DASHBOARD) ? WWAndyApp.class : WWDailyTracker.class;
            }
        }
    }

    public static Class<? extends Activity> getHelpListClass() {
        return HelpListActivity.class;
    }

    public static Date getLastUpdateDate() {
        // The key joins the prefix with the current username. With no stored value the default 0
        // gives the epoch date.
        return new Date(WWApplication.getPreferencesManager().getLong("lastTrackerDayUpdate" + getUserState().getUsername(), 0));
    }

    /**
     * Clear cache files specific to a user.
     */
    public void clearUserDependentFiles() {
        // Clears the api_responses directory in the cache dir. clearLoginInfo calls this on
        // sign-out.
        ApiCache cache = new FileCache(getCacheDir().getAbsolutePath() + "/api_responses");
        cache.clear();
    }

    private static void determineVersion(Context ctx) {
        Log.d("WWApplication", "determineVersion called");
        try {
            CURRENT_VERSION_CODE = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            String[] xmlVersionArray = v.split("\\.");
            MAJOR_VERSION = xmlVersionArray[0];
            MINOR_VERSION = xmlVersionArray[1];

            if (xmlVersionArray.length > 2) {
                BUILD_NUMBER = xmlVersionArray[2];
            } else {
                BUILD_NUMBER = "1";
            }
            
            if (xmlVersionArray.length > 3) {
                BUILD_NUMBER_MINOR = xmlVersionArray[3];
            } else {
                BUILD_NUMBER_MINOR = "1";
            }

            // The version fields must be set before these calls, which pass the version info, app
            // version and user agent to the web services.
            WWWebServices.setXMLVersionInfo();
            WWWebServices.setAppVersion(v);
            WWWebServices.setUserAgent();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
