/*
 * Talks to the app's remote HTTP services. Each request method builds a header list and a
 * hand-escaped form body carrying XML, posts it through HTTPUtil, and judges the reply mostly by
 * searching the text for error markers. Set-Cookie headers go through setCookies or updateCookies
 * into one shared cookie list, and getCookies and its variants turn that list back into Cookie
 * headers; CookieCalls picks the cookie names for the current locale. Replies worth keeping go to
 * the xmldata and object tables, to files in app storage, or into the database through
 * DataUpdateSAXParser and ModelFactory. The constructor fills the static User-Agent and version
 * XML that most requests reuse, so headers built before init() runs carry an empty User-Agent.
 */
package com.belvarex.mobile.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import com.dratanex.util.Base64;
import com.dratanex.util.DeviceUtil;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.dratanex.util.ThreadUtil;
import com.belvarex.mobile.Constants;
import com.belvarex.mobile.Env;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWHealthyChecks;
import com.belvarex.mobile.db.DatabaseHelper;
import com.belvarex.mobile.db.DatabaseInstaller;
import com.belvarex.mobile.db.ModelFactory;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;
import com.belvarex.mobile.db.model.FeaturedRecipeInstruction;
import com.belvarex.mobile.model.DataArticles;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.model.legacy.WWArticle;
import com.belvarex.mobile.model.legacy.WWMilestone;
import com.belvarex.mobile.model.legacy.WWSuccessStory;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.GetFoodEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.LoginEntry;
import com.belvarex.mobile.net.entry.MealItemEntry;
import com.belvarex.mobile.net.entry.MemberFoodItemEntry;
import com.belvarex.mobile.net.model.ActivityEntry;
import com.belvarex.mobile.net.model.JsonModel;
import com.belvarex.mobile.net.model.LightTrackerWeek;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.net.model.RecipeEntry;
import com.belvarex.mobile.net.model.TrackerDay;
import com.belvarex.mobile.state.WWTrackerState;
import com.belvarex.mobile.state.WWWebServicesState;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.XmlUtil;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The constructor is private, so instances come only from init(). Methods that read or reset the
 * per-instance cachedHeaders list, or that call updateCookies and setCookies, are instance
 * methods. The cookie store, the caches and the tracker state they work on are static and shared
 * by every instance. The nested entry classes are inner (non-static) classes, so outside code
 * creates them through an instance, as in services.new IdEntry().
 */
public class WWWebServices {

    /**
     * Shares its name with the static String field below. A bare LoginStatus in an expression
     * means the field. A value of -1 stays when the server reply lacks that element.
     */
    public class LoginStatus {
        /**
         * LoginService sets this from the reply's LoginStatus element after stripping CDATA. A
         * value of 1, together with a non-empty Roles element, is what makes LoginService return
         * true.
         */
        public int LoginStatus = -1;
        /**
         * Parsed from the RBStatus element the same way as LoginStatus. A non-numeric value throws
         * NumberFormatException out of LoginService.
         */
        public int RBStatus = -1;
        /**
         * Unlike the two fields above, this one starts at 1, so a reply without a LockingStatus
         * element leaves 1 rather than -1. The element is parsed without stripping CDATA.
         */
        public int LockingStatus = 1;
        /**
         * LoginService appends one LoginRole per Role element, in the order the reply lists them.
         */
        public List<LoginRole> Roles = new ArrayList<LoginRole>();
        /**
         * Stays the empty string unless the reply's Message element has text, which is stored with
         * CDATA stripped.
         */
        public String Message = "";
    }

    /**
     * Canonical name of the enclosing class. parseFeaturedRecipes logs under it, while most other
     * log calls pass a literal tag string.
     */
    public static final String TAG = WWWebServices.class.getCanonicalName();

    /**
     * setLastCommandCompleted writes this under the class lock, and getLastCommandCompleted reads
     * it without a lock; volatile makes each read see the latest write.
     */
    private static volatile int lastCommandCompleted = 0;
    /**
     * Holds the last reply that GetPhotoGallery accepted as non-error XML. A failed call leaves
     * the previous value in place.
     */
    private static String PhotoGalleryXML = "";
    private static String WallThreadsReplies = "";
    /**
     * Reset to the empty string each time UserInfoService runs, before its subscriber check.
     */
    public static String userInfoMessage = "";

    /**
     * Replaced with a fresh LoginStatus each time LoginService gets a non-error reply, even when
     * the login is refused. It stays null until the first such reply, and a failed request leaves
     * the previous object.
     */
    public static LoginStatus mLoginStatus;

    /**
     * Read as milliseconds, as its name says, 64,800,000 is 18 hours.
     */
    public static long LOGIN_COOKIE_MILLIS = 64800000L;

    /**
     * These seven name fields are null until CookieCalls first runs. updateCookies, setCookies,
     * getLoginCookies and getAuthCookie call CookieCalls before they compare names, so their
     * comparisons follow the current locale. getCookies compares no names and does not call it.
     */
    public static String ASPXAUTH;
    public static String AUTOLOGIN;
    public static String LoginStatus;
    public static String MVal;
    public static String Pdainfo;
    public static String WWTracking;
    public static String BelvaRexCorp;

    /**
     * Base64 form of a fixed credential pair. addAuthorizationHeader builds it lazily in the PSQA
     * environment only and reuses it afterwards; in every other environment it stays null.
     */
    public static String wirelessAuthHeader;

    /**
     * Chooses one of three name sets by locale, testing French Canada before French Belgium, and
     * falls back to the unsuffixed names. LoginStatus is the same string in all three branches.
     * Because of that, the LoginStatus-to-MVal copy in setCookies and the LoginStatus element
     * lookup in LoginService behave the same everywhere; only the other six names get a locale
     * suffix.
     */
    public static void CookieCalls(){
        if(LocaleUtil.isFrenchCanada(getContext())){
            ASPXAUTH = ".ASPXAUTH_FC3084";
            AUTOLOGIN = "AUTOLOGIN_FC3084";
            LoginStatus =  "LoginStatus";
            MVal = "MVal_FC3084";
            Pdainfo = "Pdainfo_FC3084";
            WWTracking = "WWTracking_FC3084";
            BelvaRexCorp = "BelvaRexCorp_FC3084";
        } else if (LocaleUtil.isFrenchBelgium(getContext())){
            ASPXAUTH = ".ASPXAUTH_FB2060";
            AUTOLOGIN = "AUTOLOGIN_FB2060";
            LoginStatus =  "LoginStatus";
            MVal = "MVal_FB2060";
            Pdainfo = "Pdainfo_FB2060";
            WWTracking = "WWTracking_FB2060";
            BelvaRexCorp = "BelvaRexCorp_FB2060";
        } else {
            ASPXAUTH = ".ASPXAUTH";
            AUTOLOGIN = "AUTOLOGIN";
            LoginStatus =  "LoginStatus";
            MVal = "MVal";
            Pdainfo = "Pdainfo";
            WWTracking = "WWTracking";
            BelvaRexCorp = "BelvaRexCorp";
        }
    }

    /**
     * Shared by all instances and guarded by memberFoodsLock; MemberFoods callers wait on it.
     */
    private static boolean memberFoodsIsUpdating;
    /**
     * Serves as both the monitor and the wait set for the MemberFoods gate, and being static it
     * spans every instance. notifyAll wakes every waiter, and each one re-tests
     * memberFoodsIsUpdating in its while loop, so one proceeds and the rest wait again.
     */
    private static final Object memberFoodsLock = new Object();

    /**
     * Raw text of the status and Message elements from the last VersionCheckService reply that
     * passed the XML check. versionStatus is the text that method parses into the int it returns.
     */
    private static String versionStatus = "";
    private static String versionMessage = "";

    /**
     * Empty until setUserAgent runs from the constructor. Header lists built before any init()
     * call send an empty User-Agent.
     */
    public static String UserAgent = "";

    /**
     * Evaluated once when the class initializes, which already calls getAppVersionWithoutPeriods;
     * setXMLVersionInfo rebuilds it with the same expression. This variant fills Build from
     * WWApplication.BUILD_NUMBER. CHECKVERSIONS_XML on the next line leaves Build empty and is
     * what VersionCheckService sends.
     */
    public static String VERSIONS_XML = "<Versions><ApplicationVersion type=\"ApplicationVersion\"><AppID>70</AppID><VersionID>"+getAppVersionWithoutPeriods()+"</VersionID><VersionDescription>Android Application</VersionDescription><Major>"+WWApplication.MAJOR_VERSION+"</Major><Minor>"+WWApplication.MINOR_VERSION+"</Minor><Build>"+WWApplication.BUILD_NUMBER+"</Build><VersionDescription>Android Tracker App</VersionDescription></ApplicationVersion></Versions>";
    public static String CHECKVERSIONS_XML = "<Versions><ApplicationVersion type=\"ApplicationVersion\"><AppID>70</AppID><VersionID>"+getAppVersionWithoutPeriods()+"</VersionID><VersionDescription>Android Application</VersionDescription><Major>"+WWApplication.MAJOR_VERSION+"</Major><Minor>"+WWApplication.MINOR_VERSION+"</Minor><Build></Build><VersionDescription>Android Tracker App</VersionDescription></ApplicationVersion></Versions>";
    /**
     * Concatenation copies the text VERSIONS_XML holds at this moment. A later reassignment of
     * VERSIONS_XML does not reach this string until setXMLVersionInfo rebuilds both.
     */
    public static String SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>"+VERSIONS_XML+"</SoftwareApplication>";
    public static String VERSION_SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>"+CHECKVERSIONS_XML+"</SoftwareApplication>";

    /**
     * Statement order matters. The two SoftwareApplication wrappers are built from VERSIONS_XML
     * and CHECKVERSIONS_XML, so those two must be reassigned first; otherwise the wrappers would
     * embed the old text.
     */
    public static void setXMLVersionInfo() {
        VERSIONS_XML = "<Versions><ApplicationVersion type=\"ApplicationVersion\"><AppID>70</AppID><VersionID>"+getAppVersionWithoutPeriods()+"</VersionID><VersionDescription>Android Application</VersionDescription><Major>"+WWApplication.MAJOR_VERSION+"</Major><Minor>"+WWApplication.MINOR_VERSION+"</Minor><Build>"+WWApplication.BUILD_NUMBER+"</Build><VersionDescription>Android Tracker App</VersionDescription></ApplicationVersion></Versions>";
        CHECKVERSIONS_XML = "<Versions><ApplicationVersion type=\"ApplicationVersion\"><AppID>70</AppID><VersionID>"+getAppVersionWithoutPeriods()+"</VersionID><VersionDescription>Android Application</VersionDescription><Major>"+WWApplication.MAJOR_VERSION+"</Major><Minor>"+WWApplication.MINOR_VERSION+"</Minor><Build></Build><VersionDescription>Android Tracker App</VersionDescription></ApplicationVersion></Versions>";
        SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>"+VERSIONS_XML+"</SoftwareApplication>";
        VERSION_SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>"+CHECKVERSIONS_XML+"</SoftwareApplication>";
    }

    /**
     * Creates the tracker state on first use and registers it in the application state before
     * seeding it. The seeding calls getTodayTrackerDay and getTodayTrackerWeek re-enter this
     * method. The class lock is reentrant and the state is already registered, so they return the
     * new object's values instead of recursing again.
     */
    private static synchronized WWTrackerState getTrackerState() {
        WWTrackerState state = WWApplication.getState().get(WWTrackerState.class);
        if (state == null) {
            state = new WWTrackerState();
            WWApplication.getState().set(WWTrackerState.class, state);
            state.setTodayTrackerDay(getTodayTrackerDay());
            state.setTodayTrackerWeek(getTodayTrackerWeek());
        }
        return state;
    }

    /**
     * Lazily creates the web-services state holder inside the application state container. Being
     * static synchronized, it shares the class lock with every other static synchronized method
     * here, including writeXMLToDatabase while that one waits for a database upgrade.
     */
    private static synchronized WWWebServicesState getState() {
        WWWebServicesState state = WWApplication.getState().get(WWWebServicesState.class);
        if (state == null) {
            state = new WWWebServicesState();
            WWApplication.getState().set(WWWebServicesState.class, state);
        }
        return state;
    }

    /**
     * StatFs reports block size and block count as int. Assigning them to long before multiplying
     * keeps volumes of 2 GiB and more from overflowing int arithmetic.
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks*blockSize;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports a different state string and gives
     * false.
     */
    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns 0 when external storage is not mounted, which formatSize then shows in the
     * User-Agent as "0".
     */
    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks*blockSize;
        } else {
            return 0;
        }
    }

    public static String getInternalMemory() {
        return formatSize(getTotalInternalMemorySize());
    }

    public static String getExternalMemory() {
        return formatSize(getTotalExternalMemorySize());
    }

    /**
     * Builds the User-Agent text that the request methods send, from the OS release, the memory
     * sizes, build and device fields, and the version stored through setAppVersion. It runs from
     * the constructor, so each init() call refreshes this shared static string for all instances.
     */
    public static void setUserAgent () {
        UserAgent = "Mozilla/5.0 (Android; (OS " + Build.VERSION.RELEASE
                + ") (IM " + getInternalMemory() + ") (EM " + getExternalMemory()
                + ") (Build " + Build.DISPLAY + ") (Model " + Build.MODEL + ")  (Brand "
                + Build.BRAND + ")) WW_Mobile_Android/" + getAppVersion();
    }

    /**
     * Divides by 1024 at most twice, with integer division, so the unit never goes above MB.
     * Traced: 512 gives "512". 5,000,000 gives 4882 and then 4, so "4MB". 3,221,225,472 gives
     * 3072, printed with the default locale's grouping, for example "3,072MB".
     */
    public static String formatSize(long size) {
        String suffix = "";

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        return NumberFormat.getNumberInstance().format(size) + suffix;
    }

    /**
     * Returns null instead of throwing when construction fails, so callers must check the result.
     * The constructor's work can throw, for example when the installed version string has no dot
     * and getAppVersionWithoutPeriods indexes past the split array.
     */
    public static WWWebServices init() {
        WWWebServices services;
        try {
            services = new WWWebServices();
        } catch (Exception ex) {
            Log.e("WWWebServices", "Failed to instantiate WS exception", ex);
            services = null;
        }
        return services;
    }

    /**
     * Refreshes the static version XML and the User-Agent on every construction; since those
     * fields are static, this affects all instances.
     */
    private WWWebServices() {
        setXMLVersionInfo();
        setUserAgent();
    }

    /**
     * Wraps the command in a WebServiceRequest with a null first argument and hands it to the
     * shared thread pool. The int returned is whatever the pool's execute reports.
     */
    public static int postCommand(WWCommand command) {
        return WWThreadPoolExecutor.getInstance().execute(new WebServiceRequest(null, command));
    }

    /**
     * Stores the raw MeetingFinder reply in the shared state; getMapData reads it back.
     */
    public static void setMapData(String mapData) {
        getState().setMapData(mapData);
    }

    public static String getMapData() {
        return getState().getMapData();
    }

    /**
     * Stores the raw GetImageUrls reply in the shared state.
     */
    public static void setImageRequestData(String imageRequestData) {
        getState().setImageRequestData(imageRequestData);
    }

    /**
     * Both tracker setters change the in-memory tracker state first and then call sync() on the
     * application state container.
     */
    public static void setTodayTrackerDay(TrackerDay todayTrackerDay) {
        getTrackerState().setTodayTrackerDay(todayTrackerDay);
        WWApplication.getState().sync();
    }

    public static void setTodayTrackerWeek(LightTrackerWeek todayTrackerWeek) {
        getTrackerState().setTodayTrackerWeek(todayTrackerWeek);
        WWApplication.getState().sync();
    }

    public static TrackerDay getTodayTrackerDay() {
        return getTrackerState().getTodayTrackerDay();
    }

    public static LightTrackerWeek getTodayTrackerWeek() {
        return getTrackerState().getTodayTrackerWeek();
    }

    /**
     * Holds the last reply stored by GetTrackerFoodEntry, GetTrackerRecipeEntry,
     * GetTrackerMealEntry or GetTrackerActivityEntry. On failure the meal lookup stores null,
     * while the food and recipe lookups store the empty string.
     */
    public static String getTrackerData() {
        return getState().getTrackerData();
    }

    /**
     * Restores the tracker day and the light week for a date from the object cache, using the keys
     * that persistTrackerDay and persistLightTrackerWeek write. Entries up to 900,000 ms (15
     * minutes) old are accepted. The cached objects are JSON strings, so they are cast to String
     * and turned back into models with JsonModel.fromJson.
     */
    public static boolean updateTrackerDay(String date) {
        try {
            boolean ret = false;
            TrackerDay day = JsonModel.fromJson((String) getObjectFromDatabase("GetTrackerDay_"
                    + WWApplication.getUserState().getEscapedUsername() + "_" + date, 900000L), TrackerDay.class);
            LightTrackerWeek week = JsonModel.fromJson((String) getObjectFromDatabase("GetLightTrackerWeek_"
                    + WWApplication.getUserState().getEscapedUsername() + "_" + date, 900000L), LightTrackerWeek.class);
            // Both entries must be present and fresh. If either is missing or stale, the in-memory
            // tracker state is left as it was and the method returns false.
            if (day != null && week != null) {
                setTodayTrackerDay(day);
                setTodayTrackerWeek(week);
                try {
                    // Only days before now update the member's food system
                    if (new Date().after(Constants.SIMPLE_DATE_FORMAT.parse(date))) {
                        WWApplication.getMemberUser().setFoodSystem(day.FoodSystem);
                    }
                } catch (ParseException e) {
                    // By this point setTodayTrackerDay and setTodayTrackerWeek have already run,
                    // so returning false here does not undo them. The finally block still syncs.
                    LogIt.e(getContext(), e);
                    return false;
                }
                ret = true;
                WWApplication.getState().sync();
            }
            return ret;
        } catch (Exception ex) {
            Log.e("WWWebServices", "updateTrackerDay exception", ex);
            return false;
        } finally {
            // Runs on every exit, including the ParseException return and the outer catch, so
            // state changes made before a failure are still synced.
            WWApplication.getState().sync();
        }
    }

    /**
     * Raw weight-tracker reply, written by GetWeightTrackerDisplayData and SetWeightEntryData.
     * GetWeightTrackerDisplayData sets it to null before each request.
     */
    public static String getTrackerWeightData() {
        return getState().getWeightTrackerData();
    }

    public static void setTrackerWeightData(String trackerweightdata) {
        getState().setWeightTrackerData(trackerweightdata);
    }

    /**
     * Reads the milestones reply cached up to one hour ago, and returns null on a miss or a stale
     * row. GetWeightTrackerMilestones writes the key with the escaped username, so callers must
     * pass that escaped form to reach the same row.
     */
    public static List<WWMilestone> getTrackerMilestones(String username) {
        String data = getXMLFromDatabase("Milestones" + username, DateUtils.HOUR_IN_MILLIS);
        return data != null ? getMilestones(data) : null;
    }

    /**
     * Allows 600,000 ms (ten minutes) of age for the profile that GetUserProfile caches under the
     * same UserProfile key prefix.
     */
    public static String getUserProfile(String username) {
        return getXMLFromDatabase("UserProfile" + username, 600000L);
    }

    /**
     * Reads the reply that GetHealthyChecks caches under GetHealthyChecks plus the escaped
     * username, if it is at most one hour old.
     */
    public static String getHealthyChecks() {
        return getXMLFromDatabase("GetHealthyChecks" + WWApplication.getUserState().getEscapedUsername(), DateUtils.HOUR_IN_MILLIS);
    }

    public static int getLastCommandCompleted() {
        return lastCommandCompleted;
    }

    /**
     * Keeps the highest command number seen, so completions that arrive out of order never lower
     * it. Completing 7 and then 4 leaves 7.
     */
    public static synchronized void setLastCommandCompleted(int comm) {
        lastCommandCompleted = Math.max(lastCommandCompleted, comm);
    }

    private List<BasicNameValuePair> cachedHeaders;

    /**
     * Merges the Set-Cookie headers of a reply into the stored cookie list. Each value is cut to
     * its name=value; part, and the ASPXAUTH name marks the user as a subscriber and stamps the
     * login time. AUTOLOGIN and names starting with BIGi are skipped; an entry with the same name
     * is overwritten in place, and a new name is appended. Unlike setCookies, it keeps arrival
     * order and does not sync the application state.
     */
    public void updateCookies(List<BasicNameValuePair> responseHeaders) {
        // dropped, not emptied: another request may be sending the old list right now
        if (cachedHeaders != null) {
            cachedHeaders = null;
        }

        CookieCalls();

        String wrkstr;
        // Header names are compared ignoring case, so Set-Cookie and set-cookie both match. Each
        // value must contain ';' and '='. Without ';' the cut leaves an empty string, and the name
        // lookup below throws StringIndexOutOfBoundsException.
        for (int i = 0; i < responseHeaders.size(); i++) {
            if (responseHeaders.get(i).getName().equalsIgnoreCase("set-cookie")) {
                wrkstr = responseHeaders.get(i).getValue();
                // Keeps everything up to and including the first ';'. Traced: ".ASPXAUTH=abc;
                // path=/; HttpOnly" becomes ".ASPXAUTH=abc;", and the name below becomes
                // ".ASPXAUTH" with its leading dot, which matches the dotted ASPXAUTH names
                // CookieCalls sets.
                wrkstr = wrkstr.substring(0, wrkstr.indexOf(";") + 1);
                String namestr = wrkstr.substring(0, wrkstr.indexOf("="));
                if (namestr.equals(WWWebServices.ASPXAUTH)) {
                    WWApplication.getUserState().setUserType("Subscriber");
                    WWApplication.getUserState().setLoginStaleDate(System.currentTimeMillis());
                }
                if (!namestr.equals(AUTOLOGIN)) {
                    if (!namestr.startsWith("BIGi")) {
                        boolean found = false;
                        // The shared list is created for the first cookie worth keeping and
                        // registered in the state, so later getState().getCookies() calls return
                        // this same list.
                        List<String> list = getState().getCookies();
                        if (list == null) {
                            list = new ArrayList<String>();
                            getState().setCookies(list);
                        }
                        String wrkstr2;
                        // Stored entries have the same name=value; shape, so the text before the
                        // first '=' is the stored name.
                        for (int j = 0; j < list.size(); j++) {
                            wrkstr2 = list.get(j);
                            if (wrkstr2.substring(0, wrkstr2.indexOf("=")).equals(namestr)) {
                                list.set(j, wrkstr);
                                found = true;
                                break;
                            }
                        }
                        // An overwrite continues without calling dirty(); only the append path
                        // below marks the state dirty.
                        if (found)
                            continue;
                        list.add(wrkstr);
                        getState().dirty();
                    }
                }
            }
        }
    }


    /**
     * Stores Set-Cookie headers like updateCookies, with two differences. A cookie not yet stored
     * is inserted in case-insensitive sorted position, and the LoginStatus cookie is stored twice:
     * once under its own name and once renamed to the MVal name. The state is marked dirty on
     * overwrite and on insert, and the application state is synced once at the end. LoginService
     * and UserInfoService call this with their reply headers.
     */
    public void setCookies(List<BasicNameValuePair> responseHeaders) {
    	
    	CookieCalls();

        String wrkstr;
        for (int i = 0; i < responseHeaders.size(); i++) {
            if (responseHeaders.get(i).getName().equalsIgnoreCase("set-cookie")) {
                wrkstr = responseHeaders.get(i).getValue();
                wrkstr = wrkstr.substring(0, wrkstr.indexOf(";") + 1);

                String namestr = wrkstr.substring(0, wrkstr.indexOf("="));
            	if (namestr.equals(WWWebServices.ASPXAUTH))
            	{
                    WWApplication.getUserState().setUserType("Subscriber");
                    WWApplication.getUserState().setLoginStaleDate(System.currentTimeMillis());
          	   		}
            	if (!namestr.equals(AUTOLOGIN))
                {
            		// Unlike updateCookies, this creates the list even when the BIGi check then
            		// skips the cookie.
            		List<String> list = getState().getCookies();
            		if (list == null) {
            			list = new ArrayList<String>();
            			getState().setCookies(list);
            		}
            		
                    if (!namestr.startsWith("BIGi")) {
                        boolean found = false;
                        String wrkstr2;
                        for (int j = 0; j < list.size(); j++) {
                            wrkstr2 = list.get(j);
                            if (wrkstr2.substring(0, wrkstr2.indexOf("=")).equals(namestr)) {
                                list.set(j, wrkstr);
                                // Overwriting an existing entry skips the sorted insert below, so
                                // a stored MVal copy is not rewritten when LoginStatus arrives
                                // again.
                                getState().dirty();
                                found = true;

                                break;
                            }
                        }
                        if (found)
                            continue;
                        boolean done = false;
                        // Finds the first stored entry that sorts after the new cookie, comparing
                        // the bare name against the whole stored text without regard to case.
                        // Traced with ["alpha=1;", "zeta=2;"] and a new "mid=3;": "mid" sorts
                        // before "zeta=2;" at index 1, so the list becomes alpha, mid, zeta.
                        for (int j = 0; j < list.size(); j++) {
                            if (namestr.compareToIgnoreCase(list.get(j)) < 0) {
                            	if (namestr.equals(LoginStatus))
                            	{
                            		// Also keep a copy of the LoginStatus cookie under the MVal name
                            		String buffer = wrkstr.replace(LoginStatus, MVal);
                            		// The copy is inserted at j first and the original at j next,
                            		// which shifts the copy one place right, so the original
                            		// always sits just before its MVal twin. replace swaps every
                            		// occurrence of the name, value included, so "LoginStatus=1;"
                            		// becomes "MVal=1;" in the default locale.
                            		list.add(j, buffer);
                            	}

                                	list.add(j, wrkstr);
                                	getState().dirty();
                                	done = true;
                                	break;
                            }
                        }
                        // Reached when no stored entry sorts after the name, which includes an
                        // empty list. The cookie goes last, followed by its MVal copy when it is
                        // the LoginStatus cookie.
                        if (!done)
                        {
                            list.add(wrkstr);
                            if (namestr.equals(LoginStatus))
                        	{
                                String buffer = wrkstr.replace(LoginStatus, MVal);
                                list.add(buffer);
                        	}
                            
                            getState().dirty();
                        
                        }
                    }
                }
            }
        }
        // One sync for the whole batch of headers rather than one per cookie.
        WWApplication.getState().sync();
    }

    /**
     * Joins every stored entry with single spaces. Entries keep their trailing ';', so ["a=1;",
     * "b=2;"] gives "a=1; b=2;". A null list gives the empty string.
     */
    public static String getCookies() {
        String result = "";
        String wrkstr;
        List<String> list = getState().getCookies();
        for (int i = 0; list != null && i < list.size(); i++) {
            wrkstr = list.get(i);
            result += " " + wrkstr;
        }
        return result.trim();
    }

    /**
     * Same join as getCookies, limited to entries whose name equals one of the six CookieCalls
     * names other than AUTOLOGIN, for the current locale. UserInfoService sends this as its Cookie
     * header.
     */
    public static String getLoginCookies() {
        String result = "";
        String wrkstr;
        List<String> list = getState().getCookies();
        CookieCalls();

        for (int i = 0; list != null && i < list.size(); i++) {
            wrkstr = list.get(i);
            // Stored entries already end at their first ';', so this cut changes nothing; it only
            // separates the name for the comparisons below.
            wrkstr = wrkstr.substring(0, wrkstr.indexOf(";") + 1);
            String namestr = wrkstr.substring(0, wrkstr.indexOf("="));
            boolean addit = false;
            if (namestr.equals(ASPXAUTH))
                addit = true;
            if (namestr.equals(LoginStatus))
                addit = true;
            if (namestr.equals(MVal))
                addit = true;
            if (namestr.equals(Pdainfo))
                addit = true;
            if (namestr.equals(WWTracking))
                addit = true;
            if (namestr.equals(BelvaRexCorp))
                addit = true;
            
            if (addit)
            	result += " " + list.get(i);
        }
        return result.trim();
    }

    public List<String> getCookieEntries() {
        return getState().getCookies();
    }

    /**
     * Same join as getCookies, but with the first and last stored entries moved to the end:
     * entries 1 through size-2 come first, then entry 0, then the last one. Traced: [a, b, c, d]
     * gives "b c a d". An empty or null list gives the empty string. The planner setters and
     * lookups send this as their Cookie header.
     */
    public String getCookiesSetEntry() {
        String result = "";
        String wrkstr;
        List<String> list = getState().getCookies();
        if (list != null && list.size() > 0) {
            for (int i = 1; i < list.size() - 1; i++) {
                wrkstr = list.get(i);
                result += " " + wrkstr;
            }
            result += " " + list.get(0);
            result += " " + list.get(list.size() - 1);
        }
        return result.trim();
    }

    /**
     * Returns the value of the first stored entry whose text contains the ASPXAUTH name. That
     * value is the text after the first '=' with its last character, the trailing ';', removed.
     * Traced: ".ASPXAUTH=abc;" gives "abc". Returns the empty string when no entry matches or no
     * list exists.
     */
    public static String getAuthCookie() {

        CookieCalls();
        String result;
        List<String> list = getState().getCookies();
        if (list != null) {
            for (String item: list) {
                if (item.contains(ASPXAUTH)) {
                    result = item.split("=", 2)[1];
                    result = result.substring(0, result.length() - 1);
                    return result;
                }
            }
        }
        return "";
    }

    /**
     * Drops the whole list; the next setCookies or updateCookies call starts a new one.
     */
    public void clearCookies() {
        getState().setCookies(null);
        getState().dirty();
    }

    // Installs a TLS socket factory that uses the platform's default trust managers
    private static void trustEveryone() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Referrer starts as the empty string because the request methods test it with equals("") to
	 * choose a default Referrer header; a null Referrer makes most of them throw. Id, Date and the
	 * other request fields come from ItemEntry.
	 */
	public class IdEntry extends ItemEntry {
		public String username;
		public String Referrer = "";
	}

	/**
	 * The adjustment values travel as strings and go into the XML as written; both default to "0".
	 */
	public class PointsEntry extends ItemEntry {
		public String DPT = "0";
		public String WPA = "0";
		public String Referrer = "";
	}

	/**
	 * Posts the check variant of the version XML twice, as clientInfo and as xml, with an empty
	 * Cookie header. Returns the parsed status element. It returns -1 when the reply is empty,
	 * holds an Error element or DOCTYPE, or has a status that is not an integer.
	 */
	public int VersionCheckService(){
		String result;
		int res = -1;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent",UserAgent));
		headers.add(new BasicNameValuePair("Accept-Language",LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Cookie",""));
		headers.add(new BasicNameValuePair("Accept","*/*"));
		headers.add(new BasicNameValuePair("Accept-Encoding","gzip, deflate"));
		headers.add(new BasicNameValuePair("Referrer","WW_Mobile_iPhone"));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Connection","close"));

		addAuthorizationHeader(headers);

		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/global/VersionCheckService.aspx?method=CheckVersion");
		Log.d("LOGIN","Version check url: " + httpURL);
		Log.d("LOGIN","UserAgent="+UserAgent);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("clientInfo=");
		bodydata.append(VERSION_SOFTWARE_APPLICATION_XML);
		Log.d("LOGIN", "Version check clientInfo: " + CHECKVERSIONS_XML);
		bodydata.append("&xml=");
		bodydata.append(VERSION_SOFTWARE_APPLICATION_XML);
		bodydata.append("&method=CheckVersion");

		String tmpstr = bodydata.toString();
		Log.d("LOGIN","Version check payload='" + tmpstr + "'");
		// minimal escaping of the XML payload for the form-encoded body
		tmpstr = tmpstr.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");

		// The body's own '&' separators survive the escaping above because '&' is not among the
		// replaced characters.
		result = HTTPUtil.executePostClient(httpURL, tmpstr, headers,null);
		if (isResultXMLAndNotError(result) ) {
			try {
				versionMessage = Utils.getXMLElementValue(result, "Message");
				versionStatus = Utils.getXMLElementValue(result, "status");
				// A non-numeric status throws into the catch below and gives -1. The
				// lastVersionCheck stamp is written only after this parse succeeds.
				res = Integer.parseInt(versionStatus);

				SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName() + ".preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsed2 = prefs.edit();
				// getDateStamp returns a day of the month, so the stored value records which day
				// of some month the check ran, not a full time.
				prefsed2.putLong("lastVersionCheck", getDateStamp());
				prefsed2.commit();
			} catch (Exception ex ) {
				Log.e("WWWebServices", "VersionCheckService exception: result=" + (result == null ? "<null>" : result), ex);
				res = -1;
			}
		}
		return res;
	}

	/**
	 * Returns the day of the month, 1 to 31, not a timestamp: the 5th of any month gives 5.
	 * Several last-update preferences store this value.
	 */
	public static int getDateStamp() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Sends the app version and a device record whose specification value is the telephony device
	 * id. Returns true when the reply is non-empty and contains no text starting with "<Error",
	 * which also catches Error tags that carry attributes.
	 */
	public boolean SaveDeviceInfo() {
		String result;
		boolean res = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent",UserAgent));
		headers.add(new BasicNameValuePair("Accept-Language",LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Cookie",getCookies()));
		headers.add(new BasicNameValuePair("Accept","*/*"));
		headers.add(new BasicNameValuePair("Accept-Encoding","gzip, deflate"));
		headers.add(new BasicNameValuePair("Referrer","WW_Mobile_iPhone"));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Connection","close"));

		addAuthorizationHeader(headers);

		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/global/MemberDeviceService.aspx?method=SaveDeviceInfo");
		Log.d("WWWebServices","Host: " + httpURL);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("clientInfo=");
		bodydata.append("<ClientInfo type=\"SoftwareApplication\"><AppID>70</AppID><Versions><ApplicationVersion type=\"ApplicationVersion\"><Major>" +
					WWApplication.MAJOR_VERSION + "</Major><Minor>" +
					WWApplication.MINOR_VERSION + "</Minor><Build/></ApplicationVersion></Versions></ClientInfo>");

		String udid = null;
		final TelephonyManager mgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if(mgr != null) udid = mgr.getDeviceId();
		// getDeviceId can return null, and the telephony service may be missing; either way the
		// fixed placeholder text is sent instead.
		if (udid == null) udid = "Device Unique ID not found";

		bodydata.append("&xml=<Device><ID>30</ID><DESCRIPTION/><Specifications><DeviceSpecification type=\"DeviceSpecification\"><ID>1001</ID><Value>" + udid + "</Value></DeviceSpecification></Specifications></Device>");
		bodydata.append("&method=SaveDeviceInfo");

		String tmpstr = bodydata.toString();
		// Same five-character escaping as VersionCheckService. The device id goes into the XML
		// with no escaping of its own.
		tmpstr = tmpstr.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");

		result = HTTPUtil.executePostClient(httpURL, tmpstr, headers,null);
		if (result.length() > 0){
			if (result.indexOf("<Error") == -1){
				res = true;
			}
		}
		return res;
	}

	/**
	 * Subscribes the address in params.username to two subscription types, with a header list
	 * built fresh on each call. Success is the default and turns false only when a non-empty reply
	 * contains "<Error>", so an empty reply still returns true.
	 */
	public boolean SubscribeNewsletter(IdEntry params) {
		String result;
		boolean success = true;
		// Local list, so the session headers cached for the other calls stay untouched.
		List<BasicNameValuePair> cachedHeaders = null;

		if (cachedHeaders == null) {
			
			cachedHeaders = new ArrayList<BasicNameValuePair>();
			cachedHeaders.add(new BasicNameValuePair("User-Agent",UserAgent));
			cachedHeaders.add(new BasicNameValuePair("Accept-Language",LocaleUtil.getHttpAcceptLanguage()));
			cachedHeaders.add(new BasicNameValuePair("Cookie",""));
			cachedHeaders.add(new BasicNameValuePair("Accept","*/*"));
			cachedHeaders.add(new BasicNameValuePair("Accept-Encoding","gzip, deflate"));
			cachedHeaders.add(new BasicNameValuePair("Referrer","WW_Mobile_iPhone"));
			cachedHeaders.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
			cachedHeaders.add(new BasicNameValuePair("Connection","close"));

			addAuthorizationHeader(cachedHeaders);
		}

		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/EmailSubscriptions/EmailSubscriptionService.aspx?method=Subscribe");
		Log.d("WWWebServices", "Host: " + httpURL);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("clientInfo=");
		bodydata.append(SOFTWARE_APPLICATION_XML);
		bodydata.append("&xml=");
		bodydata.append("<EmailSubscriber><user><EMail>" + params.username + "</EMail></user><subscriptions><EmailSubscription type=\"EmailSubscription\"><Type>10</Type><Subscribe>True</Subscribe></EmailSubscription><EmailSubscription type=\"EmailSubscription\"><Type>1000</Type><Subscribe>True</Subscribe></EmailSubscription></subscriptions></EmailSubscriber>");
		bodydata.append("&method=Subscribe");

		String tmpstr = bodydata.toString();
		tmpstr = tmpstr.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");

		result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders,null);
		if (result.length() > 0){
			if (result.indexOf("<Error>") != -1){
				success = false;
			}
		}
		return success;
	}

	/**
	 * Answers question 2 with params.Id through the ProcessPPQ method and merges the reply's
	 * cookies. Any non-empty reply counts as success. Because updateCookies drops cachedHeaders,
	 * the next request that uses the shared list rebuilds its Cookie value.
	 */
	public boolean SetLosingMaintenance(IdEntry params) {
		String result;
		boolean ret = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent",UserAgent));
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language",LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding","gzip, deflate"));
		if (params.Referrer.equals("")) headers.add(new BasicNameValuePair("Referrer","WW_Mobile_iPhone"));
		else headers.add(new BasicNameValuePair("Referrer",params.Referrer));
		headers.add(new BasicNameValuePair("Accept","*/*"));
		headers.add(new BasicNameValuePair("Cookie",getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection","close"));

		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/GettingStarted/GettingStartedService.aspx");
		Log.d("WWWebServices","Host: " + httpURL);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("method=ProcessPPQ&xml=");
		bodydata.append("<QuestionCollection><Question><ID>2</ID><Answers><Answer><Value>" + params.Id + "</Value></Answer></Answers></Question></QuestionCollection>");

		String tmpstr = bodydata.toString();
		tmpstr = tmpstr.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();
		result = HTTPUtil.executePostClient(httpURL, tmpstr, headers,resultheaders);

		if (result.length() > 0){
			ret = true;
			updateCookies(resultheaders);
		}
		return ret;
	}

	/**
	 * Sends params.Id as the member's food system together with params.Date as given. Success and
	 * cookie handling match SetLosingMaintenance.
	 */
	public boolean SetTrackingFilling(IdEntry params) {
		String result;
		boolean ret = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent",UserAgent));
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language",LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding","gzip, deflate"));
		if (params.Referrer.equals("")) headers.add(new BasicNameValuePair("Referrer","WW_Mobile_iPhone"));
		else headers.add(new BasicNameValuePair("Referrer",params.Referrer));
		headers.add(new BasicNameValuePair("Accept","*/*"));
		headers.add(new BasicNameValuePair("Cookie",getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection","close"));

		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/Global/UserInfoService.aspx?method=UpdateCurrentPlan");
		Log.d("WWWebServices", "Host: " + httpURL);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("xml=<UserInfo><FoodSystem>" + params.Id + "</FoodSystem></UserInfo>");
		bodydata.append("&xml2=<DateTime>" + params.Date + "</DateTime>&method=UpdateCurrentPlan");

		String tmpstr = bodydata.toString();
		tmpstr = tmpstr.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();
		result = HTTPUtil.executePostClient(httpURL, tmpstr, headers,resultheaders);

		if (result.length() > 0){
			ret = true;
			updateCookies(resultheaders);
		}
		return ret;
	}

	/**
	 * Sends the two point adjustments from a PointsEntry along with the app version. Success and
	 * cookie handling match SetLosingMaintenance.
	 */
	public boolean SetPointsAdjustment(PointsEntry params) {
		String result;
		boolean ret = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent",UserAgent));
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language",LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding","gzip, deflate"));
		if (params.Referrer.equals("")) headers.add(new BasicNameValuePair("Referrer","WW_Mobile_iPhone"));
		else headers.add(new BasicNameValuePair("Referrer",params.Referrer));
		headers.add(new BasicNameValuePair("Accept","*/*"));
		headers.add(new BasicNameValuePair("Cookie",getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection","close"));

		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/Global/UserInfoService.aspx?method=SetPointsAdjustment");
		Log.d("WWWebServices", "Host: " + httpURL);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("clientInfo=<ClientInfo type=\"SoftwareApplication\"><AppID>70</AppID><Versions><ApplicationVersion type=\"ApplicationVersion\"><Major>" +
					WWApplication.MAJOR_VERSION + "</Major><Minor>" +
					WWApplication.MINOR_VERSION + "</Minor><Build/></ApplicationVersion></Versions></ClientInfo>");
		bodydata.append("&xml=<UserInfo><DPT_Adjustment>" + params.DPT +
				"</DPT_Adjustment><WPA_Adjustment>" + params.WPA + "</WPA_Adjustment></UserInfo>&method=SetPointsAdjustment");

		String tmpstr = bodydata.toString();
		tmpstr = tmpstr.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();
		result = HTTPUtil.executePostClient(httpURL, tmpstr, headers,resultheaders);

		if (result.length() > 0){
			ret = true;
			updateCookies(resultheaders);
		}
		return ret;
	}


	/**
	 * Sends a meal entry to the tracker. The meal's own fields always go out; when Dirty is "1",
	 * the points value and one nested entry per params.FoodEntries item are added. Unlike the
	 * setters that merge cookies, this one ignores the reply headers, and any non-empty reply
	 * counts as success.
	 */
	public boolean SetTrackerMealEntry(MealItemEntry params)
	{
		boolean ret = false;
		
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		
		headers.add(new BasicNameValuePair("User-Agent", UserAgent));
		WWWebServices.addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil
				.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		if (params.Referrer.equals("")) {
			headers.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
		} else {
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		}
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));
		
		String httpURL = Host.WWAW_SVCS
				.getUrl("/httpservices/planmanager/trackerweekservice.aspx?method=SetTrackerEntry");

		Log.d("WWWebServices", "Host: " + httpURL);

		StringBuffer bodydata = new StringBuffer();
		
		bodydata.append("xml=");
		bodydata.append("<MealEntry type=\"MealEntry\">");
			bodydata.append("<DirtyState>" + params.Dirty + "</DirtyState>");
			// padDate sets the record date to midnight, so a date with or without a time part
			// sends the same day.
			bodydata.append("<RecordDate>" + padDate(params.Date) + "</RecordDate>");
			bodydata.append("<TimeDay>" + params.TimeDay + "</TimeDay>");
			bodydata.append("<ServingCount>" + params.ServingCount + "</ServingCount>");
			bodydata.append("<FoodItem type=\"Meal\">");
				bodydata.append("<IsExpress>" + params.IsExpress + "</IsExpress>");
				bodydata.append("<Id>" + params.Id + "</Id>");
				bodydata.append("<Name><![CDATA[" + params.Name + "]]></Name>");
				// params.IsCore must be non-null here. The nested entries below also accept null
				// and treat it as false.
				if (params.IsCore.equals("N"))
				{
					bodydata.append("<IsCore>false</IsCore>");
				}
				else
				{
					bodydata.append("<IsCore>true</IsCore>");
				}
				bodydata.append("<IsPV2Converted>true</IsPV2Converted>");
			bodydata.append("</FoodItem>");
			
			// Any Dirty value other than "1" sends only the meal header and its FoodItem, with no
			// points and no items.
			if (params.Dirty.equals("1"))
			{	
				bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + params.Points + "</Value></PointsValue>");
				bodydata.append("<MealEntryItems>");
				
				for (int i=0; i< params.FoodEntries.size(); i++ )
				{

					FoodItemEntry foodEntry =  params.FoodEntries.get(i);

					// Recipe entries carry no portion and no member-food flag. Plain food entries
					// carry both, plus the portion id.
					if (foodEntry.IsRecipe)
					{
						bodydata.append("<RecipeEntry type=\"RecipeEntry\">");
						bodydata.append("<TimeDay>" + foodEntry.TimeDay + "</TimeDay>");
						bodydata.append("<ServingCount>" + foodEntry.ServingCount + "</ServingCount>");
						bodydata.append("<FoodItem type=\"Recipe\">");
							bodydata.append("<IsExpress>" + foodEntry.IsExpress + "</IsExpress>");
							bodydata.append("<Id>" + foodEntry.Id + "</Id>");
							bodydata.append("<Name><![CDATA[" + foodEntry.Name + "]]></Name>");
							if (foodEntry.IsCore == null || foodEntry.IsCore.equals("N"))
							{
								bodydata.append("<IsCore>false</IsCore>");
							}
							else
							{
								bodydata.append("<IsCore>true</IsCore>");
							}
							bodydata.append("<IsPV2Converted>true</IsPV2Converted>");
						bodydata.append("</FoodItem>");
						bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + foodEntry.Points + "</Value></PointsValue>");
						bodydata.append("</RecipeEntry>");
					}
					else
					{
						bodydata.append("<FoodItemEntry type=\"FoodItemEntry\">");
						bodydata.append("<TimeDay>" + foodEntry.TimeDay + "</TimeDay>");
						// For foods, an empty serving count is sent as 0; recipe entries above
						// send their value unchanged.
						bodydata.append("<ServingCount>" + (StringUtil.isEmpty(foodEntry.ServingCount) ? "0" : foodEntry.ServingCount) + "</ServingCount>");
						bodydata.append("<FoodItem type=\"Food\">");
						bodydata.append("<IsExpress>" + foodEntry.IsExpress + "</IsExpress>");
						bodydata.append("<IsMemberFood>" + foodEntry.IsMemberFood + "</IsMemberFood>");
						bodydata.append("<Id>" + foodEntry.Id + "</Id>");
						bodydata.append("<Name><![CDATA[" + foodEntry.Name + "]]></Name>");
						if (foodEntry.IsCore == null || foodEntry.IsCore.equals("N"))
						{
							bodydata.append("<IsCore>false</IsCore>");
						}
						else
						{
							bodydata.append("<IsCore>true</IsCore>");
						}
						bodydata.append("<IsPV2Converted>true</IsPV2Converted>");
						bodydata.append("</FoodItem>");
						bodydata.append("<ServingSize type=\"Portion\">");
						bodydata.append("<Id>" + foodEntry.portionID + "</Id>");
						bodydata.append("<SetPointsFlag>false</SetPointsFlag>");
						bodydata.append("</ServingSize>");
						bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + foodEntry.Points + "</Value></PointsValue>");
						bodydata.append("</FoodItemEntry>");

					}					
				}		
				bodydata.append("</MealEntryItems>");
			}
		bodydata.append("</MealEntry>");

		// Escaping runs in a fixed order. The replacements for quotes, plus signs, brackets and
		// spaces create no '&'. Then each source '&' goes through the two-step replace described
		// in SetTrackerRecipeEntry, a few symbols get fixed escapes, and internationalCharcters
		// handles letters and punctuation last. The method parameter is appended after all of
		// this, so its '&' stays a real separator.
		String tmpstr = bodydata.toString(); 
		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");
		tmpstr = tmpstr.replace("[", "%5B");
		tmpstr = tmpstr.replace("]", "%5D");
		tmpstr = tmpstr.replace("&", "&amp;");
		tmpstr = tmpstr.replace("&", "%26");		
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE");
		tmpstr = tmpstr.replace("\u2122", "%E2%84%A2");
		tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC");
		tmpstr = tmpstr.replace("\u00a3", "%C2%A3");
		tmpstr = tmpstr.replace("\u00a9", "%C2%A9");
		tmpstr = tmpstr.replace("\u0099", "%C2%99");
		tmpstr=internationalCharcters(tmpstr);
		tmpstr += "&method=SetTrackerEntry";
		
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();

		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
				
		// Any non-empty reply counts, including one that carries an Error element.
		if ( result.length() > 0 ) 
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * Sends an activity entry to the tracker. When Dirty is "1", the intensity, the points and the
	 * member's current weight go out as well; otherwise only the duration follows the activity
	 * item.
	 */
	public boolean SetTrackerActivityEntry(ActivityItemEntry params)
	{
		boolean ret = false;
		
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		
		headers.add(new BasicNameValuePair("User-Agent", UserAgent));
		WWWebServices.addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil
				.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		if (params.Referrer.equals("")) {
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
		} else {
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		}
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));		
		
		String httpURL = Host.WWAW_SVCS
				.getUrl("/httpservices/planmanager/trackerweekservice.aspx?method=SetTrackerEntry");

		Log.d("WWWebServices", "Host: " + httpURL);

		StringBuffer bodydata = new StringBuffer();
		
		bodydata.append("xml=");
		bodydata.append("<ActivityEntry type=\"ActivityEntry\">");
			bodydata.append("<DirtyState>" + params.Dirty + "</DirtyState>");
			bodydata.append("<RecordDate>" + padDate(params.Date) + "</RecordDate>");
			bodydata.append("<ActivityItem type=\"Activity\">");
				bodydata.append("<IsExpress>" + params.IsExpress + "</IsExpress>");
				bodydata.append("<Id>" + params.Id + "</Id>");
				bodydata.append("<Name><![CDATA[" + params.Name + "]]></Name>");
				
				// Both branches emit the closing ActivityItem tag; in the first it comes after
				// Intensity. The intensity therefore sits inside the item, while duration, points
				// and weight follow it.
				if (params.Dirty.equals("1"))
				{		
					bodydata.append("<Intensity>" + params.Intensity + "</Intensity>");
				
					bodydata.append("</ActivityItem>");
				
					bodydata.append("<Duration>" + params.Duration + "</Duration>");
					bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + params.Points + "</Value></PointsValue>");
					// Reads the current member's weight, so a member user must be loaded before a
					// dirty activity is sent.
					bodydata.append("<Weight>" + WWApplication.getMemberUser().getWeight() + "</Weight>");
				}
				else
				{
					bodydata.append("</ActivityItem>");
						
					bodydata.append("<Duration>" + params.Duration + "</Duration>");
				}
		bodydata.append("</ActivityEntry>");
		
		String tmpstr = bodydata.toString(); 
		// This chain also escapes '$' and turns '&' straight into %26, without the &amp; step that
		// the meal and favorite setters use. A name "A&B" therefore arrives here as A%26B.
		tmpstr = tmpstr.replace("$", "%24");
		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");
		tmpstr = tmpstr.replace("[", "%5B");
		tmpstr = tmpstr.replace("]", "%5D");
		tmpstr = tmpstr.replace("&", "%26");
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE");
		tmpstr = tmpstr.replace("\u2122", "%E2%84%A2");
		tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC");
		tmpstr = tmpstr.replace("\u00a3", "%C2%A3");
		tmpstr = tmpstr.replace("\u00a9", "%C2%A9");
		tmpstr = tmpstr.replace("\u0099", "%C2%99");
		tmpstr=internationalCharcters(tmpstr);
		tmpstr += "&method=SetTrackerEntry";
		
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();

		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		
		// Accepted when the reply is non-error XML, or when it contains exception id 11710 at any
		// position after its first character. Every other reply is logged and returns false.
		if (isResultXMLAndNotError(result)) 
		{
			ret = true;
		} 
		else 
		{
			if (result != null) 
			{
				if (result.indexOf("<ExceptionId>11710</ExceptionId>") > 0) 
				{
					ret = true;
				}
			}
			Log.e("WWWebServices", "SetTrackerActivityEntry failed: response=" + result);
		}

		return ret;
	}

	/**
	 * Sends a food favorite entry with its serving count, portion and dirty state. Unlike the
	 * other favorite setters, it also accepts a null Referrer. Any non-empty reply counts as
	 * success.
	 */
	public boolean SetFavoriteFood(FoodItemEntry params) 
	{
		boolean ret = false;
		
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		
		headers.add(new BasicNameValuePair("User-Agent", UserAgent));
		WWWebServices.addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil
				.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		if (params.Referrer == null || params.Referrer.equals("")) {
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
		} else {
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		}
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));
		
		String httpURL = Host.WWAW_SVCS
				.getUrl("/httpservices/PlanManager/FavouritesService.aspx?method=SetFavourites");

		Log.d("WWWebServices", "Host: " + httpURL);

		// params.ServingSize is sent as the portion Id.
		String tmpstr = "xml=<FoodEntryCollection>" +
							"<FoodItemEntry type=\"FoodItemEntry\">" +
								"<ServingCount>" + params.ServingCount + "</ServingCount>" +
									"<ServingSize type=\"Portion\">" +
										"<Id>" + params.ServingSize + "</Id>" +
									"</ServingSize>" +
								"<DirtyState>" + params.Dirty + "</DirtyState>" +
								"<FoodItem type=\"Food\">" +
									"<Id>" + params.Id + "</Id>" +
							"</FoodItem></FoodItemEntry></FoodEntryCollection>"; 
		
		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");
		tmpstr = tmpstr.replace("[", "%5B");
		tmpstr = tmpstr.replace("]", "%5D");
		tmpstr = tmpstr.replace("&", "&amp;");
		tmpstr = tmpstr.replace("&", "%26");		
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE");
		tmpstr = tmpstr.replace("\u2122", "%E2%84%A2");
		tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC");
		tmpstr = tmpstr.replace("\u00a3", "%C2%A3");
		tmpstr = tmpstr.replace("\u00a9", "%C2%A9");
		tmpstr = tmpstr.replace("\u0099", "%C2%99");
		tmpstr=internationalCharcters(tmpstr);
		tmpstr += "&method=SetFavourites";
		
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();

		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
				
		if ( result.length() > 0 ) 
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * Sends a meal favorite by id with its dirty state. Escaping and the success rule match
	 * SetFavoriteFood.
	 */
	public boolean SetFavoriteMeal(MealItemEntry params) 
	{
		boolean ret = false;
		
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		
		headers.add(new BasicNameValuePair("User-Agent", UserAgent));
		WWWebServices.addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil
				.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		if (params.Referrer.equals("")) {
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
		} else {
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		}
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));		
		
		String httpURL = Host.WWAW_SVCS
				.getUrl("/httpservices/PlanManager/FavouritesService.aspx?method=SetFavourites");

		Log.d("WWWebServices", "Host: " + httpURL);

		String tmpstr = "xml=<FoodEntryCollection><MealEntry type=\"MealEntry\"><DirtyState>" + params.Dirty + "</DirtyState>" +
								"<FoodItem type=\"Meal\"><Id>" + params.Id + "</Id></FoodItem></MealEntry></FoodEntryCollection>";
		
		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");
		tmpstr = tmpstr.replace("[", "%5B");
		tmpstr = tmpstr.replace("]", "%5D");
		tmpstr = tmpstr.replace("&", "&amp;");
		tmpstr = tmpstr.replace("&", "%26");		
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE");
		tmpstr = tmpstr.replace("\u2122", "%E2%84%A2");
		tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC");
		tmpstr = tmpstr.replace("\u00a3", "%C2%A3");
		tmpstr = tmpstr.replace("\u00a9", "%C2%A9");
		tmpstr = tmpstr.replace("\u0099", "%C2%99");
		tmpstr=internationalCharcters(tmpstr);
		tmpstr += "&method=SetFavourites";
		
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();

		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
				
		if ( result.length() > 0 ) 
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * Uses the shared cachedHeaders. Its Cookie value is whatever was current when that list was
	 * built, and its Referrer is whatever the first builder added. Success is the default and
	 * turns false only when a non-empty reply contains "<Error>".
	 */
	public boolean SetFavoriteActivity(ActivityItemEntry params) 
	{
		boolean success = true;
		if (cachedHeaders == null)
		{
			cachedHeaders = new ArrayList<BasicNameValuePair>();
			cachedHeaders.add(new BasicNameValuePair("User-Agent", UserAgent));
			WWWebServices.addAuthorizationHeader(cachedHeaders);
			cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
			cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
			cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
			cachedHeaders.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
			cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
			cachedHeaders.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
			cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
		}		
		
		String httpURL = Host.WWAW_SVCS
				.getUrl("/httpservices/PlanManager/FavouritesService.aspx?method=SetFavouriteActivities");

		Log.d("WWWebServices", "Host: " + httpURL);

		String tmpstr = "xml=<ActivityEntryCollection><ActivityEntry type=\"ActivityEntry\"><ActivityItem type=\"Activity\">" +
								"<Id>" + params.Id + "</Id></ActivityItem><Duration>" + params.Duration + 
								"</Duration><DirtyState>" + params.Dirty + "</DirtyState></ActivityEntry></ActivityEntryCollection>";		
		
		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");
		tmpstr = tmpstr.replace("[", "%5B");
		tmpstr = tmpstr.replace("]", "%5D");
		tmpstr = tmpstr.replace("&", "&amp;");
		tmpstr = tmpstr.replace("&", "%26");		
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE");
		tmpstr = tmpstr.replace("\u2122", "%E2%84%A2");
		tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC");
		tmpstr = tmpstr.replace("\u00a3", "%C2%A3");
		tmpstr = tmpstr.replace("\u00a9", "%C2%A9");
		tmpstr = tmpstr.replace("\u0099", "%C2%99");
		tmpstr=internationalCharcters(tmpstr);
		tmpstr += "&method=SetFavouriteActivities"; 
		
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();

		String result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders, resultheaders);
		
	
		if (result.length() > 0 
				&& result.indexOf("<Error>") != -1)
		{
			Log.e("WWWebServices", "SetFavoriteActivity failed: " + result);
			success = false;
		}
		
		return success;
	}

	/**
	 * Sends a recipe favorite by id with its dirty state; any non-empty reply counts as success.
	 */
	public boolean SetFavoriteRecipe(ItemEntry params) 
	{
		boolean ret = false;
		
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		
		headers.add(new BasicNameValuePair("User-Agent", UserAgent));
		WWWebServices.addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil
				.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		if (params.Referrer.equals("")) {
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
		} else {
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		}
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));		
		
		String httpURL = Host.WWAW_SVCS
				.getUrl("/httpservices/PlanManager/FavouritesService.aspx?method=SetFavourites");

		Log.d("WWWebServices", "Host: " + httpURL);

		String tmpstr = "xml=<FoodEntryCollection><RecipeEntry type=\"RecipeEntry\"><DirtyState>" + params.Dirty + "</DirtyState>" +
								"<FoodItem type=\"Recipe\"><Id>" + params.Id + "</Id></FoodItem></RecipeEntry></FoodEntryCollection>";		
		
		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");
		tmpstr = tmpstr.replace("[", "%5B");
		tmpstr = tmpstr.replace("]", "%5D");
		tmpstr = tmpstr.replace("&", "&amp;");
		tmpstr = tmpstr.replace("&", "%26");		
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE");
		tmpstr = tmpstr.replace("\u2122", "%E2%84%A2");
		tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC");
		tmpstr = tmpstr.replace("\u00a3", "%C2%A3");
		tmpstr = tmpstr.replace("\u00a9", "%C2%A9");
		tmpstr = tmpstr.replace("\u0099", "%C2%99");
		tmpstr=internationalCharcters(tmpstr);
		tmpstr += "&method=SetFavourites";
		
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();

		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		
	
		if ( result.length() > 0 ) 
		{
			ret = true;
		}

		return ret;
	}


	/**
	 * Referrer has no default here, so callers must set it before GetImageUrls, which tests it
	 * with equals.
	 */
	public class ImageRequestEntry {
    	public String Referrer;
        public String name;
        public String caption;
        public String section;
	}

	/**
	 * Asks the community content service for the URLs of a named image with its caption, and
	 * stores the raw reply through setImageRequestData. Any non-empty reply counts as success.
	 */
	public boolean GetImageUrls(ImageRequestEntry params) {
    	
        boolean res = false;
        List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        headers.add(new BasicNameValuePair("User-Agent", UserAgent));
        addAuthorizationHeader(headers);
        headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
        headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
        headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
        if (params.Referrer.equals("")) {
            headers.add(new BasicNameValuePair("Referrer", "PMMyProfileController"));
        } else {
            headers.add(new BasicNameValuePair("Referrer", params.Referrer));
        }
        headers.add(new BasicNameValuePair("Accept", "*/*"));
        headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
        headers.add(new BasicNameValuePair("Connection", "close"));

    	String httpURL = Host.COMMUNITY.getUrl("/Services/ContentServicePage.aspx");
        Log.d("WWWebServices", "Host: " + httpURL);
        // Only the caption is escaped. The name, the section and the surrounding XML go into the
        // body unescaped, and the body as a whole gets no escaping.
        String capstr = params.caption;
        capstr = capstr.replace("\"", "%22");
        capstr = capstr.replace("+", "%2B");
        capstr = capstr.replace("<", "%3C");
        capstr = capstr.replace(">", "%3E");
        capstr = capstr.replace(" ", "%20");
        capstr = capstr.replace("[", "%5B");
        capstr = capstr.replace("]", "%5D");
        capstr = capstr.replace("&", "&amp;");
        capstr = capstr.replace("&", "%26");
        capstr = capstr.replace("®", "%C2%AE");
        capstr = capstr.replace("™", "%E2%84%A2");
        capstr = capstr.replace("€", "%E2%82%AC");
        capstr = capstr.replace("£", "%C2%A3");
        capstr = capstr.replace("©", "%C2%A9");
        capstr = capstr.replace("\u0099", "%C2%99");
    	
        capstr = internationalCharcters(capstr);
        // Escaping has already turned '[' into %5B, but a caption that held a CDATA block still
        // contains the word CDATA, so it is not wrapped a second time.
        if (capstr.indexOf("CDATA")<0) {
            capstr = "<![CDATA[" + capstr + "]]>";
        }
        
        String tmpstr = "method=GetImageUrls&xmlInput=<input><ImageRequest><ImageName>" + params.name + "</ImageName><ImageCaption>" + capstr + "</ImageCaption><Section>" + params.section + "</Section></ImageRequest></input>";

        List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();        
        String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
        if (result.length()>0) {
            res = true;
            setImageRequestData(result);
        }
        
        return res;
	}

	/**
	 * Sends a single food entry to the tracker. It is accepted when the reply is non-error XML, or
	 * when the reply contains exception id 11710 after its first character, as in
	 * SetTrackerActivityEntry.
	 */
	public boolean SetTrackerFoodEntry(FoodItemEntry params) {

	    boolean ret = false;
        List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        headers.add(new BasicNameValuePair("User-Agent", UserAgent));
        addAuthorizationHeader(headers);
        headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
        headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
        headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
        if (params.Referrer.equals("")) {
            headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
        } else {
            headers.add(new BasicNameValuePair("Referrer", params.Referrer));
        }
        headers.add(new BasicNameValuePair("Accept", "*/*"));
        headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
        headers.add(new BasicNameValuePair("Connection", "close"));

    	String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/planmanager/trackerweekservice.aspx?method=SetTrackerEntry");
        Log.d("WWWebServices", "Host: " + httpURL);
        
        StringBuffer bodydata = new StringBuffer(); 
        
        bodydata.append("xml=");
        bodydata.append("<FoodItemEntry type=\"FoodItemEntry\">");

        // Dirty must be numeric; a non-numeric value throws NumberFormatException out of this
        // method.
        int Dirty = Integer.parseInt(params.Dirty);
        bodydata.append("<DirtyState>" + params.Dirty + "</DirtyState>");
        bodydata.append("<RecordDate>" + padDate(params.Date) + "</RecordDate>");
        bodydata.append("<TimeDay>" + params.TimeDay + "</TimeDay>");
        // Only the ServingCount line depends on this test. The indented lines after it run for
        // every Dirty value.
        if (Dirty==1)
            bodydata.append("<ServingCount>" + params.ServingCount + "</ServingCount>");
            bodydata.append("<FoodItem type=\"Food\">");
            bodydata.append("<IsExpress>" + params.IsExpress + "</IsExpress>");
            bodydata.append("<IsMemberFood>" + params.IsMemberFood + "</IsMemberFood>");
            // Negative ids are sent as 0: -5 becomes 0, and 12 stays 12.
            bodydata.append("<Id>" + Math.max(params.Id, 0L) + "</Id>");
            bodydata.append("<Name><![CDATA[" + params.Name + "]]></Name>");
            if (params.IsCore==null || params.IsCore.equals("N")) {
                bodydata.append("<IsCore>false</IsCore>");
            } else {
                bodydata.append("<IsCore>true</IsCore>");
            }
            bodydata.append("<IsPV2Converted>true</IsPV2Converted>");
            bodydata.append("</FoodItem>");
            bodydata.append("<ServingSize type=\"Portion\">");
            bodydata.append("<Id>" + params.ServingSize + "</Id>");
            bodydata.append("<SetPointsFlag>").append(params.isSetPoints).append("</SetPointsFlag>");
            bodydata.append("</ServingSize>");
    	
            bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + params.Points + "</Value></PointsValue>");
            bodydata.append("</FoodItemEntry>");
        
            // Unlike the meal setter, this chain turns '&' straight into %26, and three more code
            // points get fixed escapes before internationalCharcters runs.
            String tmpstr = bodydata.toString();

            tmpstr = tmpstr.replace("\"", "%22");
            tmpstr = tmpstr.replace("+", "%2B");
            tmpstr = tmpstr.replace("<", "%3C");
            tmpstr = tmpstr.replace(">", "%3E");
            tmpstr = tmpstr.replace(" ", "%20");
            tmpstr = tmpstr.replace("[", "%5B");
            tmpstr = tmpstr.replace("]", "%5D");
            tmpstr = tmpstr.replace("&", "%26");
            tmpstr = tmpstr.replace("®", "%C2%AE");
            tmpstr = tmpstr.replace("™", "%E2%84%A2");
            tmpstr = tmpstr.replace("€", "%E2%82%AC");
            tmpstr = tmpstr.replace("£", "%C2%A3");
            tmpstr = tmpstr.replace("©", "%C2%A9");
            tmpstr = tmpstr.replace("\u0099", "%C2%99");
            tmpstr = tmpstr.replace("\u0096", "%C2%96");
            tmpstr = tmpstr.replace("\u0097", "%C2%97");
            tmpstr = tmpstr.replace("\u0098", "%C2%98");
            tmpstr = internationalCharcters(tmpstr);
        
            tmpstr = tmpstr + "&method=SetTrackerEntry";

            List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();        
            String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
            if (isResultXMLAndNotError(result)) {
                ret = true;
            
            } else {
                // exception 11710 in the response still counts as success
                if (result!=null && result.indexOf("<ExceptionId>11710</ExceptionId>")>0) {
                    ret = true;
                }
                Log.e("WWWebServices", "SetTrackerFoodEntry failed: response="+result);
            }
        
	    return ret;
	}

    /**
     * Creates a member food with one serving-sized portion built from the nutrient fields. It
     * stores the id the server returns, or 0 for an error reply, for getSaveMemberFoodId.
     * Exceptions are logged and give false, and they leave the stored id unchanged.
     */
    public boolean SaveMemberFood(MemberFoodItemEntry params) {

        boolean ret = false;
        try {
            List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
            headers.add(new BasicNameValuePair("User-Agent", UserAgent));
            addAuthorizationHeader(headers);
            headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
            headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
            headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
            if (params.Referrer.equals("")) {
                headers.add(new BasicNameValuePair("Referrer", "PMFoodCalculatorController"));
            } else {
                headers.add(new BasicNameValuePair("Referrer", params.Referrer));
            }
            headers.add(new BasicNameValuePair("Accept", "*/*"));
            headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
            headers.add(new BasicNameValuePair("Connection", "close"));

            String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/Food/FoodService.aspx?SaveMemberFoods");
            Log.d("WWWebServices", "Host: " + httpURL);

            StringBuffer bodydata = new StringBuffer(); 

            bodydata.append("xml=");
            bodydata.append("<FoodItem type=\"Food\">");
            // A new food goes out with Id 0. Its default portion and its single listed portion
            // carry identical nutrient values, each with portion Id 1.
            bodydata.append("<ItemSeq>0</ItemSeq>");
            bodydata.append("<PointsValuePV2 type=\"PointsUnit\"><Value>" + params.Points + "</Value></PointsValuePV2>");
            bodydata.append("<IsCore>false</IsCore>");
            bodydata.append("<IsMemberFood>true</IsMemberFood>");
            bodydata.append("<IsExpress>False</IsExpress>");
            bodydata.append("<IsBranded>False</IsBranded>");
            bodydata.append("<Note></Note>");
            bodydata.append("<Id>0</Id>");
            bodydata.append("<Name><![CDATA[" + params.Name + "]]></Name>");
            bodydata.append("<IsObsolete>False</IsObsolete>");
            bodydata.append("<IsDirty>False</IsDirty>");
            bodydata.append("<DefaultPortion type=\"Portion\">");
            bodydata.append("<DefaultQuantity>1</DefaultQuantity>");
            bodydata.append("<Energy>" + params.Energy + "</Energy>");
            bodydata.append("<Fiber>" + params.Fiber + "</Fiber>");
            bodydata.append("<TotalLipid>" + params.Fat + "</TotalLipid>");
            bodydata.append("<MonoUnsaturatedLipid>0</MonoUnsaturatedLipid>");
            bodydata.append("<PolyUnsaturatedLipid>0</PolyUnsaturatedLipid>");
            bodydata.append("<SaturatedLipid>0</SaturatedLipid>");
            bodydata.append("<TransLipid>0</TransLipid>");
            bodydata.append("<SugarAlcohol>0</SugarAlcohol>");
            bodydata.append("<Protein>" + params.Protein + "</Protein>");
            bodydata.append("<TotalCarb>" + params.Carbs + "</TotalCarb>");
            bodydata.append("<Alcohol>0</Alcohol>");
            bodydata.append("<Id>1</Id>");
            bodydata.append("<Name>serving(s)</Name>");
            bodydata.append("<TextName>serving(s)</TextName>");
            bodydata.append("<Note></Note>");
            bodydata.append("<PreparationStyle></PreparationStyle>");
            bodydata.append("<ShowPortionWeight>0</ShowPortionWeight>");
            bodydata.append("<Weight>0</Weight>");
            bodydata.append("<WeightType/>");
            bodydata.append("</DefaultPortion>");
            bodydata.append("<Portions><Portion type=\"Portion\">");
            bodydata.append("<DefaultQuantity>1</DefaultQuantity>");
            bodydata.append("<Energy>" + params.Energy + "</Energy>");
            bodydata.append("<Fiber>" + params.Fiber + "</Fiber>");
            bodydata.append("<TotalLipid>" + params.Fat + "</TotalLipid>");
            bodydata.append("<MonoUnsaturatedLipid>0</MonoUnsaturatedLipid>");
            bodydata.append("<PolyUnsaturatedLipid>0</PolyUnsaturatedLipid>");
            bodydata.append("<SaturatedLipid>0</SaturatedLipid>");
            bodydata.append("<TransLipid>0</TransLipid>");
            bodydata.append("<SugarAlcohol>0</SugarAlcohol>");
            bodydata.append("<Protein>" + params.Protein + "</Protein>");
            bodydata.append("<TotalCarb>" + params.Carbs + "</TotalCarb>");
            bodydata.append("<Alcohol>0</Alcohol>");
            bodydata.append("<Id>1</Id>");
            bodydata.append("<Name>serving(s)</Name>");
            bodydata.append("<TextName>serving(s)</TextName>");
            bodydata.append("<Note></Note>");
            bodydata.append("<PreparationStyle></PreparationStyle>");
            bodydata.append("<ShowPortionWeight>0</ShowPortionWeight>");
            bodydata.append("<Weight>0</Weight>");
            bodydata.append("<WeightType/>");
            bodydata.append("</Portion></Portions>");
            bodydata.append("</FoodItem>");

            String tmpstr = bodydata.toString();
            tmpstr = tmpstr.replace("\"", "%22");
            tmpstr = tmpstr.replace("+", "%2B");
            tmpstr = tmpstr.replace("<", "%3C");
            tmpstr = tmpstr.replace(">", "%3E");
            tmpstr = tmpstr.replace(" ", "%20");
            tmpstr = tmpstr.replace("[", "%5B");
            tmpstr = tmpstr.replace("]", "%5D");
            tmpstr = tmpstr.replace("&", "%26");
            tmpstr = tmpstr.replace("®", "%C2%AE");
            tmpstr = tmpstr.replace("™", "%E2%84%A2");
            tmpstr = tmpstr.replace("€", "%E2%82%AC");
            tmpstr = tmpstr.replace("£", "%C2%A3");
            tmpstr = tmpstr.replace("©", "%C2%A9");
            tmpstr = tmpstr.replace("\u0099", "%C2%99");
            tmpstr = internationalCharcters(tmpstr);

            tmpstr = tmpstr + "&method=SaveMemberFoods";

            List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();        
            String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
            if (isResultXMLAndNotError(result)) {
                ret = true;
                // The new id is read from the reply's Int64 element.
                getState().setSaveMemberFoodId(Utils.getXMLElementLongValue(result, "Int64"));

            } else {
                getState().setSaveMemberFoodId(0L);
            }
        } catch (Exception ex) {
            Log.e("WWWebServices", "SaveMemberFood", ex);
        }

        return ret;
    }

	// Percent-encodes accented letters as UTF-8 bytes, plus some punctuation marks
	private String internationalCharcters(String tmpstr) {
		// Each replace scans the whole string, in the order listed. Callers run this after their
		// own escapes, whose output consists only of '%', digits and letters, so none of these
		// rules rewrites an escape a caller has already produced.
		tmpstr = tmpstr.replace("À", "%c3%80");
		tmpstr = tmpstr.replace("Á", "%c3%81");
		tmpstr = tmpstr.replace("Â", "%c3%82");
		tmpstr = tmpstr.replace("Ã", "%c3%83");
		tmpstr = tmpstr.replace("Ä", "%c3%84");
		tmpstr = tmpstr.replace("Å", "%c3%85");
		tmpstr = tmpstr.replace("Æ", "%c3%86");
		tmpstr = tmpstr.replace("Ç", "%c3%87");
		tmpstr = tmpstr.replace("È", "%c3%88");
		tmpstr = tmpstr.replace("É", "%c3%89");
		tmpstr = tmpstr.replace("Ê", "%c3%8a");
		tmpstr = tmpstr.replace("Ë", "%c3%8b");
		tmpstr = tmpstr.replace("Ì", "%c3%8c");
		tmpstr = tmpstr.replace("Í", "%c3%8d");
		tmpstr = tmpstr.replace("Î", "%c3%8e");
		tmpstr = tmpstr.replace("Ï", "%c3%8f");

		tmpstr = tmpstr.replace("Ð", "%c3%90");
		tmpstr = tmpstr.replace("Ñ", "%c3%91");
		tmpstr = tmpstr.replace("Ò", "%c3%92");
		tmpstr = tmpstr.replace("Ó", "%c3%93");
		tmpstr = tmpstr.replace("Ô", "%c3%94");
		tmpstr = tmpstr.replace("Õ", "%c3%95");
		tmpstr = tmpstr.replace("Ö", "%c3%96");
		tmpstr = tmpstr.replace("×", "%c3%97");
		tmpstr = tmpstr.replace("Ø", "%c3%98");
		tmpstr = tmpstr.replace("Ù", "%c3%99");
		tmpstr = tmpstr.replace("Ú", "%c3%9a");
		tmpstr = tmpstr.replace("Û", "%c3%9b");
		tmpstr = tmpstr.replace("Ü", "%c3%9c");
		tmpstr = tmpstr.replace("Ý", "%c3%9d"); 
		tmpstr = tmpstr.replace("Þ", "%c3%9e");
		tmpstr = tmpstr.replace("ß", "%c3%9f");

		tmpstr = tmpstr.replace("à", "%c3%a0");
		tmpstr = tmpstr.replace("á", "%c3%a1");
		tmpstr = tmpstr.replace("â", "%c3%a2");
		tmpstr = tmpstr.replace("ã", "%c3%a3");
		tmpstr = tmpstr.replace("ä", "%c3%a4");
		tmpstr = tmpstr.replace("å", "%c3%a5");
		tmpstr = tmpstr.replace("æ", "%c3%a6");
		tmpstr = tmpstr.replace("ç", "%c3%a7");
		tmpstr = tmpstr.replace("è", "%c3%a8");
		tmpstr = tmpstr.replace("é", "%c3%a9");
		tmpstr = tmpstr.replace("ê", "%c3%aa");
		tmpstr = tmpstr.replace("ë", "%c3%ab");
		tmpstr = tmpstr.replace("ì", "%c3%ac");
		tmpstr = tmpstr.replace("í", "%c3%ad");
		tmpstr = tmpstr.replace("î", "%c3%ae");
		tmpstr = tmpstr.replace("ï", "%c3%af");

		tmpstr = tmpstr.replace("ð", "%c3%b0");
		tmpstr = tmpstr.replace("ñ", "%c3%b1");
		tmpstr = tmpstr.replace("ò", "%c3%b2");
		tmpstr = tmpstr.replace("ó", "%c3%b3");
		tmpstr = tmpstr.replace("ô", "%c3%b4");
		tmpstr = tmpstr.replace("õ", "%c3%b5");
		tmpstr = tmpstr.replace("ö", "%c3%b6");
		tmpstr = tmpstr.replace("÷", "%c3%b7");
		tmpstr = tmpstr.replace("ø", "%c3%b8");
		tmpstr = tmpstr.replace("ù", "%c3%b9");
		tmpstr = tmpstr.replace("ú", "%c3%ba");
		tmpstr = tmpstr.replace("û", "%c3%bb");
		tmpstr = tmpstr.replace("ü", "%c3%bc");
		tmpstr = tmpstr.replace("ý", "%c3%bd");
		tmpstr = tmpstr.replace("þ", "%c3%be");
		tmpstr = tmpstr.replace("ÿ", "%c3%bf");   
		tmpstr = tmpstr.replace("§", "%c2%a7"); 

		tmpstr = tmpstr.replace("Ą", "%c4%84"); 
		tmpstr = tmpstr.replace("ą", "%c4%85");
		tmpstr = tmpstr.replace("Ć", "%c4%86");
		tmpstr = tmpstr.replace("ć", "%c4%87");
		tmpstr = tmpstr.replace("ċ", "%c4%8b");
		tmpstr = tmpstr.replace("Č", "%c4%8c");
		tmpstr = tmpstr.replace("č", "%c4%8d");
		tmpstr = tmpstr.replace("Ď", "%c4%8e"); 
		tmpstr = tmpstr.replace("Ę", "%c4%98");
		tmpstr = tmpstr.replace("ę", "%c4%99");
		tmpstr = tmpstr.replace("Ě", "%c4%9a");
		tmpstr = tmpstr.replace("ě", "%c4%9b");
		tmpstr = tmpstr.replace("Ğ", "%c4%9d");
		tmpstr = tmpstr.replace("ğ", "%c4%9f");
		tmpstr = tmpstr.replace("İ", "%c4%b0");
		tmpstr = tmpstr.replace("ı", "%c4%b1");

		tmpstr = tmpstr.replace("Ł", "%c5%81");
		tmpstr = tmpstr.replace("ł", "%c5%82");
		tmpstr = tmpstr.replace("Ĺ", "%c4%b9");
		tmpstr = tmpstr.replace("ĺ", "%c4%ba");
		tmpstr = tmpstr.replace("Ľ", "%c4%bd");
		tmpstr = tmpstr.replace("ľ", "%c4%be");
		tmpstr = tmpstr.replace("Ń", "%c5%83");
		tmpstr = tmpstr.replace("ń", "%c5%84");
		tmpstr = tmpstr.replace("Ň", "%c5%87");
		tmpstr = tmpstr.replace("ň", "%c5%88");
		tmpstr = tmpstr.replace("Œ", "%c5%92");
		tmpstr = tmpstr.replace("œ", "%c5%93");
		tmpstr = tmpstr.replace("Ő", "%c5%90");   
		tmpstr = tmpstr.replace("ő", "%c5%91");   

		tmpstr = tmpstr.replace("Ř", "%c5%98");
		tmpstr = tmpstr.replace("ř", "%c5%99");
		tmpstr = tmpstr.replace("Ŕ", "%c5%94");
		tmpstr = tmpstr.replace("ŕ", "%c5%95");
		tmpstr = tmpstr.replace("Ś", "%c5%9a");
		tmpstr = tmpstr.replace("ś", "%c5%9b");
		tmpstr = tmpstr.replace("Ş", "%c5%9e");
		tmpstr = tmpstr.replace("ş", "%c5%9f");
		tmpstr = tmpstr.replace("Š", "%c5%a0");
		tmpstr = tmpstr.replace("š", "%c5%a1");
		tmpstr = tmpstr.replace("Ţ", "%c5%a2"); 
		tmpstr = tmpstr.replace("ţ", "%c5%a3");
		tmpstr = tmpstr.replace("Ť", "%c5%a4");
		tmpstr = tmpstr.replace("ť", "%c5%a5");
		tmpstr = tmpstr.replace("Ů", "%c5%ae");
		tmpstr = tmpstr.replace("ů", "%c5%af");
		tmpstr = tmpstr.replace("Ű", "%c5%b0");   
		tmpstr = tmpstr.replace("ű", "%c5%b1");   

		tmpstr = tmpstr.replace("Ź", "%c5%b9");
		tmpstr = tmpstr.replace("ź", "%c5%ba");
		tmpstr = tmpstr.replace("Ż", "%c5%bb");
		tmpstr = tmpstr.replace("ż", "%c5%bc");
		tmpstr = tmpstr.replace("Ž", "%c5%bd");
		tmpstr = tmpstr.replace("ž", "%c5%be");

		// Punctuation Marks
		tmpstr = tmpstr.replace("/", "%2F");
		// The punctuation rules can run last because their characters never occur in the letter
		// escapes above. Number fields pass through as well, so a points value 1.5 leaves as
		// 1%2E5, which form decoding turns back into 1.5.
		tmpstr = tmpstr.replace("(", "%28");
		tmpstr = tmpstr.replace(")", "%29");
		tmpstr = tmpstr.replace("-", "%2D");
		tmpstr = tmpstr.replace(":", "%3A");
		tmpstr = tmpstr.replace(".", "%2E");
		tmpstr = tmpstr.replace(",", "%2C");
		tmpstr = tmpstr.replace(",", "%2C");
		tmpstr = tmpstr.replace("£", "%A3");
		tmpstr = tmpstr.replace("¿", "%BF");
		tmpstr = tmpstr.replace("ñ", "%F1");
		tmpstr = tmpstr.replace("é", "%E9");

		return tmpstr;
	}

	/**
	 * checks[i] is sent as health check Id i+1, and negative values are left out of the request.
	 * Referrer defaults to the empty string, which SaveHealthyChecks replaces with its own
	 * default.
	 */
	public class HealthChecksEntry {
		public String Date;
		public int[] checks;
		public String Referrer = "";
	}

	/**
	 * Fields handed to HTTPUtil.uploadImage. url is the full upload address, not a path on one of
	 * the Host entries.
	 */
	public class ImageUpload {
		public String Referrer;
		public int height;
		public Uri image;
		public String url;
		public int width;
	}

	/**
	 * Ids of the photo and of the thread it belongs to, sent by DeleteThreadPhoto.
	 */
	public class ThreadPhotoEntry {
		public String ImageId;
		public String Referrer;
		public String ThreadId;
	}

	/**
	 * Day-only dates: GetWeightTrackerDisplayData appends T00:00:00 to both. Referrer defaults to
	 * the empty string.
	 */
	public class RangeDateEntry {
		public String StartDate;
		public String StopDate;
		public String Referrer = "";
	}

	/**
	 * Value, WholeValue and FractionalValue are sent side by side as given. DateEntered and the
	 * display-data dates are day-only, since T00:00:00 is appended to each. ReturnData and
	 * ReturnMilestones default to the text True.
	 */
	public class SetWeightEntry {
		public String Dirty;
		public String Location;
		public String Note;
		public String DateEntered = "";
		public String Value = "";
		public String WholeValue = "";
		public String FractionalValue = "";
		public String ReturnData = "True";
		public String ReturnMilestones = "True";
		public String DataStartDate = "";
		public String DataEndDate = "";
		public String Referrer = "";
	}

	/**
	 * Saves the day's health checks. When this method builds cachedHeaders it leaves Referrer out;
	 * each call then copies the list and adds its Referrer to the copy, so the shared list is not
	 * changed. Success is the default and turns false only when a non-empty reply contains
	 * "<Error>".
	 */
	public boolean SaveHealthyChecks(HealthChecksEntry params) {
		boolean success = true;
		
		if(cachedHeaders == null) {
			cachedHeaders = new ArrayList<BasicNameValuePair>();
			cachedHeaders.add(new BasicNameValuePair("User-Agent", UserAgent));
			addAuthorizationHeader(cachedHeaders);
			cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
			cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
			cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
			cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
			cachedHeaders.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
			cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
		}
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(cachedHeaders);
		if(params.Referrer.equals("")) {
			headers.add(new BasicNameValuePair("Referrer", "PMHealthChecksController"));
		} else {
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		}
		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/planmanager/trackerweekservice.aspx?method=SaveHealthyChecks");
		Log.d("WWWebServices", "Host: " + httpURL);
		
		StringBuffer bodydata = new StringBuffer();
		bodydata.append("xml=");
		bodydata.append("<TrackerDayCollection><TrackerDay type=\"TrackerDay\"><HealthyItems>");
		// Traced: checks {2, -1, 0} produce an entry with Id 1 and Value 2 and an entry with Id 3
		// and Value 0; the -1 is skipped.
		for(int i = 0; i < params.checks.length; i++) {
			if(params.checks[i] >= 0) {
				bodydata.append("<HealthCheckEntry type=\"HealthCheckEntry\">");
				bodydata.append("<Id>" + (i+1) + "</Id>");						
				bodydata.append("<Value>" + params.checks[i] + "</Value>");
				bodydata.append("</HealthCheckEntry>");
			}						
		}
		bodydata.append("</HealthyItems><ApplicableDate>" + params.Date + "</ApplicableDate>");
		bodydata.append("</TrackerDay></TrackerDayCollection>");
		
		String tmpstr = bodydata.toString();		
		tmpstr = tmpstr.replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">","%3E").replace(" ", "%20");		
		// The clientInfo part is appended after escaping, so its XML goes out with raw angle
		// brackets and quotes.
		tmpstr = tmpstr + "&clientInfo=<ClientInfo type=\"SoftwareApplication\">"+
		                            VERSIONS_XML+"</ClientInfo>";
		tmpstr = tmpstr + "&method=SaveHealthyChecks";

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		if(result.length() >  0){
			if(result.indexOf("<Error>") != -1){
	        	success = false;
	        }
		}
		return success;
	}

	/**
	 * Returns the time portion of an iso 8601 date, starting at the "T"
	 */
	public static String stripTime(String recordDate) {
		// Returns the text from the first 'T' onward: "<day>T12:30:00" gives "T12:30:00". A string
		// without 'T', a string whose only 'T' is its first character, and null all come back
		// unchanged.
		if (recordDate != null && recordDate.indexOf("T") > 0) {
			return recordDate.substring(recordDate.indexOf("T"));
		} else {
			return recordDate;
		}
	}

	/**
	 * Pad server data out to iso 8601 date and set all times to zero
	 */
	public static String padDate(String recordDate) {
		// Keeps the text before the first 'T' and appends T00:00:00, so "<day>T08:15:00" and
		// "<day>" both become "<day>T00:00:00". null comes back as null.
		if(recordDate == null) return recordDate;
		if (recordDate.indexOf("T") > 0) {
			return recordDate.substring(0,recordDate.indexOf("T"))+"T00:00:00";
		} else {
			return recordDate + "T00:00:00";
		}
	}

	/**
	 * Sends a recipe entry to the tracker; any non-empty reply counts as success.
	 */
	public boolean SetTrackerRecipeEntry(ItemEntry params){
		boolean ret = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent", UserAgent));
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		if(params.Referrer.equals("")) {
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
		} else {
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		}
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));
		
		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/planmanager/trackerweekservice.aspx?method=SetTrackerEntry");
		Log.d("WWWebServices", "Host: " + httpURL);	
		
	    StringBuffer bodydata = new StringBuffer();		
		bodydata.append("xml=");
		bodydata.append("<RecipeEntry type=\"RecipeEntry\">");
		bodydata.append("<DirtyState>" + params.Dirty + "</DirtyState>");		
		bodydata.append("<RecordDate>" + padDate(params.Date) + "</RecordDate>");
		bodydata.append("<TimeDay>" + params.TimeDay + "</TimeDay>");
		bodydata.append("<ServingCount>" + params.ServingCount + "</ServingCount>");			
		bodydata.append("<FoodItem type=\"Recipe\">");
		bodydata.append("<IsExpress>" + params.IsExpress + "</IsExpress>");			
		bodydata.append("<IsMemberFood>" + params.IsMemberFood + "</IsMemberFood>");
		bodydata.append("<Id>" + params.Id + "</Id>");
		// Here the name goes in without a CDATA wrapper, unlike in the food and meal setters, so
		// only the percent escapes below protect markup characters in it.
		bodydata.append("<Name>" + params.Name + "</Name>");			
		// params.IsCore must be non-null.
		if(params.IsCore.equals("N")) {
			bodydata.append("<IsCore>false</IsCore>");
		} else {
			bodydata.append("<IsCore>true</IsCore>");
		}			
		bodydata.append("</FoodItem>");
		bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + params.Points + "</Value></PointsValue>");			
		bodydata.append("</RecipeEntry>");				
	      
	    String tmpstr = bodydata.toString();
		// Order matters here. Quotes, plus signs, angle brackets, spaces and square brackets
		// become percent escapes first. Then every "&" becomes "&amp;", and that text has its "&"
		// turned into "%26", so "A&B" ends as "A%26amp;B". No step leaves a bare "&", so the XML
		// stays one form field until "&method=" is added.
		tmpstr = tmpstr.replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">","%3E").replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26");
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE").replace("\u2122", "%E2%84%A2").replace("\u20ac", "%E2%82%AC").replace("\u00a3", "%C2%A3").replace("\u00a9", "%C2%A9").replace("\u0099", "%C2%99");			
		tmpstr = internationalCharcters(tmpstr);
		tmpstr = tmpstr + "&method=SetTrackerEntry";	
			
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		if(result.length() > 0)
			ret = true;
		
		return ret;
    }

    /**
     * Fetches weight-tracker display data between two days and stores the raw reply for
     * getTrackerWeightData. The stored value is cleared first, so readers see null while the
     * request runs and after a failure.
     */
    public static boolean GetWeightTrackerDisplayData(RangeDateEntry params){
    	boolean ret = false;
    	
    	setTrackerWeightData(null);  
    	List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
    	headers.add(new BasicNameValuePair("User-Agent", UserAgent));
    	addAuthorizationHeader(headers);
    	headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
    	headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
    	headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
    	if(params.Referrer.equals("")) {
    		headers.add(new BasicNameValuePair("Referrer", "PMTrackerController"));
    	} else {
    		headers.add(new BasicNameValuePair("Referrer", params.Referrer));
    	}
    	headers.add(new BasicNameValuePair("Accept", "*/*"));
    	// The weight-tracker calls send every stored cookie through getCookies, whereas the
    	// planner calls use the reordered getCookiesSetEntry.
    	headers.add(new BasicNameValuePair("Cookie", getCookies()));
    	headers.add(new BasicNameValuePair("Connection", "close"));
    	
    	String httpURL = Host.WWW.getUrl("/httpservices/WeightTracker/WeightTrackerService.aspx?GetWeightTrackerDisplayData");
      	Log.d("WWWebServices", "Host: "+httpURL);
      	
      	// Only the service token is escaped, '=' first and then '+', before the rest of the body
      	// is appended. A token "a+b=" becomes "a%2Bb%3D".
      	String tmpstr = "wwcom-token="+WWApplication.getUserState().getServiceToken().replace("=","%3D");
      	tmpstr = tmpstr.replace("+","%2B");
      	// The XML parts after the token go out unescaped.
      	tmpstr = tmpstr + "&xml=<StartDate>"+params.StartDate+"T00:00:00</StartDate>&xml2=<EndDate>"+params.StopDate+"T00:00:00</EndDate>&ClientInfo=<ClientInfo type=\"SoftwareApplication\">"+
	                              VERSIONS_XML+"</ClientInfo>";      
		tmpstr = tmpstr + "&method=GetWeightTrackerDisplayData";
					
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		if(result.length() > 0){
			setTrackerWeightData(result);		
			ret = true;
		}
		return ret;
   }

    /**
     * Fetches today's weight-tracker data. For a non-empty reply and a non-visitor user, it stores
     * the reply, loads the start and goal weights into the member user, and records whether a
     * weight was entered, setting the badge preference to match.
     */
    public static boolean GetCurrentWeights() {
    	boolean ret = false;
    	getState().setCurrentWeightsData(null);
    	List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
    	headers.add(new BasicNameValuePair("User-Agent", UserAgent));
    	addAuthorizationHeader(headers);
    	headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
    	headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
    	headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
    	headers.add(new BasicNameValuePair("Referrer", "PMTrackerController"));
    	headers.add(new BasicNameValuePair("Accept", "*/*"));
    	headers.add(new BasicNameValuePair("Cookie", getCookies()));
    	headers.add(new BasicNameValuePair("Connection", "close"));
    	String httpURL = Host.WWW.getUrl("/httpservices/WeightTracker/WeightTrackerService.aspx?GetWeightTrackerDisplayData");
      	Log.d("WWWebServices", "Host: "+httpURL);
      	
      	SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
      	// Today's date in the device's default time zone, used as both the start and the end.
      	String datestr = df1.format(new Date());

      	String tmpstr = "wwcom-token="+WWApplication.getUserState().getServiceToken().replace("=","%3D");
      	tmpstr = tmpstr.replace("+","%2B");
      	tmpstr = tmpstr + "&xml=<StartDate>"+datestr+"T00:00:00</StartDate>&xml2=<EndDate>"+datestr+"T00:00:00</EndDate>&ClientInfo=<ClientInfo type=\"SoftwareApplication\">"+
	                              VERSIONS_XML+"</ClientInfo>";      
		tmpstr = tmpstr + "&method=GetWeightTrackerDisplayData";
					
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		// Visitors never reach the parsing below, so false is returned and their member weights
		// stay untouched, even when the server answered.
		if(result.length() > 0 && !WWApplication.getUserState().isVisitor()){
			String tstr;
			ret = true;			
			getState().setCurrentWeightsData(result);
			tstr = Utils.getXMLElement(result, "StartWeight");
			Utils.loadWeight(WWApplication.getMemberUser().getStartWeight(), tstr);			
			tstr = Utils.getXMLElement(result, "GoalWeight");
			Utils.loadWeight(WWApplication.getMemberUser().getGoalWeight(), tstr);			
			
			// A non-empty Weight element means a weight was entered and the badge text is cleared;
			// otherwise the badge preference is set to "red,!".
			tmpstr = Utils.getXMLElement(result, "Weight");
			 SharedPreferences prefs = getContext().getSharedPreferences("WWWeightTracker",Context.MODE_PRIVATE);
			if(!StringUtil.isEmpty(tmpstr)) {
								
				SharedPreferences.Editor prefsed2 = prefs.edit();
				WWApplication.getMemberUser().setIsWeightEntered(true);
				prefsed2.putString("badge_preference", "");
				prefsed2.commit();
			}
			else {
				WWApplication.getMemberUser().setIsWeightEntered(false);
				SharedPreferences prefs1 = getContext().getSharedPreferences("WWWeightTracker",Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsed2 = prefs1.edit();
				prefsed2.putString("badge_preference", "red,!");
				prefsed2.commit();
			}
		}
		return ret;
    }

	 /**
	  * Asks the community service to remove an image from a thread; any non-empty reply counts as
	  * success.
	  */
	 public boolean DeleteThreadPhoto(ThreadPhotoEntry params){
	    	boolean ret = false;
	    	
	    	List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
	    	headers.add(new BasicNameValuePair("User-Agent", UserAgent));
	    	addAuthorizationHeader(headers);
	    	headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
	    	headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
	    	headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		    	if(params.Referrer.equals("")) {
		    		headers.add(new BasicNameValuePair("Referrer", "PMTrackerController"));
		    	} else {
		    		headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		    	}
	    	headers.add(new BasicNameValuePair("Accept", "*/*"));
	    	headers.add(new BasicNameValuePair("Cookie", getCookies()));
	    	headers.add(new BasicNameValuePair("Connection", "close"));
	    	
	    	String httpURL = Host.COMMUNITY.getUrl("/Services/ContentServicePage.aspx");
	      	Log.d("WWWebServices", "Host: "+httpURL);
	      	
	      	String tmpstr = "method=RemovePhoto&xmlInput=<input><ThreadId>"+params.ThreadId+"</ThreadId><ImageId>"+params.ImageId+"</ImageId></input>"; 
			List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
			String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
			if(result.length() > 0)
				ret = true;
			
			return ret;
	   }

	   /**
	    * Uploads an image through HTTPUtil.uploadImage, with a multipart Content-Type whose
	    * boundary is fixed in the header. Any non-empty reply counts as success.
	    */
	   public boolean UploadImageData(ImageUpload params){
	    	boolean res = false;
	    	
	    	List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
	    	headers.add(new BasicNameValuePair("User-Agent", UserAgent));
	    	addAuthorizationHeader(headers);
	    	headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
	    	headers.add(new BasicNameValuePair("Content-Type", "multipart/form-data; boundary=WWMobileFormBoundary"));
	    	headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		    	if(params.Referrer.equals("")) {
		    		headers.add(new BasicNameValuePair("Referrer", "PMTrackerController"));
		    	} else {
		    		headers.add(new BasicNameValuePair("Referrer", params.Referrer));
		    	}
	    	headers.add(new BasicNameValuePair("Accept", "*/*"));
	    	headers.add(new BasicNameValuePair("Cookie", getCookies()));
	    	headers.add(new BasicNameValuePair("Connection", "close"));
	    	Log.d("WWWebServices", "Host: "+params.url);	    	
	    	List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();
	    	String result = HTTPUtil.uploadImage(WWWebServices.getContext(), 
	    			                             params.url, 
	    			                             params.image, 
	    			                             params.height, 
	    			                             params.width, 
	    			                             headers, 
	    			                             resultheaders);
	    	if(result.length() > 0)
				res = true;
	    	
	    	return res;
	   }

    /**
     * Saves one weight entry and, in the same call, asks for display data and milestones. It then
     * stores the reply as the weight-tracker data and merges cookies. Any non-empty reply counts
     * as success.
     */
    public boolean SetWeightEntryData(SetWeightEntry params){
    	boolean ret = false;
    	
    	List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
    	headers.add(new BasicNameValuePair("User-Agent", UserAgent));
    	addAuthorizationHeader(headers);
    	headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
    	headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
    	headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
    	if(params.Referrer.equals("")) {
    		headers.add(new BasicNameValuePair("Referrer", "PMTrackerController"));
    	} else {
    		headers.add(new BasicNameValuePair("Referrer", params.Referrer));
    	}
      	headers.add(new BasicNameValuePair("Accept", "*/*"));
      	headers.add(new BasicNameValuePair("Cookie", getCookies()));
      	headers.add(new BasicNameValuePair("Connection", "close"));
      	
      	String httpURL = Host.WWW.getUrl("/httpservices/WeightTracker/WeightTrackerService.aspx?SetWeightEntriesWithCriteriaV2");
      	Log.d("WWWebServices", "Host: "+httpURL);
      	
      	String tmpstr = "wwcom-token="+WWApplication.getUserState().getServiceToken().replace("=","%3D");
      	tmpstr = tmpstr.replace("+","%2B");
      	tmpstr = tmpstr + "&ClientInfo=<ClientInfo type=\"SoftwareApplication\">"+
                                 VERSIONS_XML+"</ClientInfo>&xmlData=";      	
      	// The quoted part is literal, so formatting any time gives the day followed by T00:00:00.
      	SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");
      	String xml = "<WeightEntryCollection><WeightEntry><DateEntered>"+params.DateEntered+
      	             "T00:00:00</DateEntered><Weight type=\"MassMeasure\"><Value>"+params.Value+
      	             "</Value><WholeValue>"+params.WholeValue+
      	             "</WholeValue><FractionalValue>"+params.FractionalValue+
      			     "</FractionalValue></Weight><WeighInLocation>"+params.Location+
      			     "</WeighInLocation><Note><![CDATA["+params.Note+
      			     "]]></Note><DirtyState>"+params.Dirty+
      			     "</DirtyState></WeightEntry></WeightEntryCollection>";      	
      	// This first XML payload gets the bracket, '&' and ® escapes. The remaining symbol escapes
      	// on the next line apply to tmpstr, not to this payload.
      	xml = xml.replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">","%3E").replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26").replace("\u00ae", "%C2%AE");      	
      	tmpstr = tmpstr.replace("\u2122", "%E2%84%A2").replace("\u20ac", "%E2%82%AC").replace("\u00a3", "%C2%A3").replace("\u00a9", "%C2%A9").replace("\u0099", "%C2%99");	
      	// internationalCharcters runs on the body built so far, token and ClientInfo included. The
      	// entry XML is appended afterwards, so it passes through internationalCharcters only at
      	// the second call below.
      	tmpstr = internationalCharcters(tmpstr);      			     
      	tmpstr = tmpstr + xml+ 
      			 "&xmlData1="; 
      	
      	xml = "<ServiceInputCriteria><ClientTodaysDate>"+df1.format(new Date())+
      			"</ClientTodaysDate><RemoveHtml>True</RemoveHtml><ReturnWTDisplayData>"+params.ReturnData+
      			"</ReturnWTDisplayData><ReturnMilestones>"+params.ReturnMilestones+
      			"</ReturnMilestones><WTDisplayDataStartDate>"+params.DataStartDate+
      			"T00:00:00</WTDisplayDataStartDate><WTDisplayDataEndDate>"+params.DataEndDate+       			
      			"T00:00:00</WTDisplayDataEndDate></ServiceInputCriteria>";      	
      	xml = xml.replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">","%3E").replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26").replace("\u00ae", "%C2%AE").replace("\u2122", "%E2%84%A2");
      	tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC").replace("\u00a3", "%C2%A3").replace("\u00a9", "%C2%A9").replace("\u0099", "%C2%99");	
      	// The criteria XML is appended after this call, so it carries only the escapes from its
      	// own chain. The earlier parts of the body go through internationalCharcters a second
      	// time, which leaves already escaped text unchanged.
      	tmpstr = internationalCharcters(tmpstr);      			     
      	tmpstr = tmpstr + xml; 
      	
		tmpstr = tmpstr + "&method=SetWeightEntriesWithCriteriaV2";
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		if(result.length() > 0){
			getState().setWeightTrackerData(result);
			updateCookies(resultheaders);
			ret = true;
		}
		return ret;
   }


	/**
	 * An empty field makes MeetingFinder send a nil element or a default: page 1, 10 locations,
	 * and a search distance of 75.
	 */
	public class MapEntry
	{
		public String latitude = "";
		public String longitude = "";
		public String zipcode = "";
		public String city = "";
		public String state = "";
		public String distance = "";
		public String count = "";
		public String pagenumber = "";
		public String Referrer = "";
	}

	/**
	 * Resets the goal weight from the Value, WholeValue and FractionalValue of a SetWeightEntry.
	 * The body is sent unescaped. Any non-empty reply counts as success, after which cookies are
	 * merged.
	 */
	public boolean SetGoalWeightEntry(SetWeightEntry params)
	{
		boolean ret = false;

		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers
		headers.add(new BasicNameValuePair("User-Agent", UserAgent)); //User Agent
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		
		
		
		if (params.Referrer.equals("")){
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerController")); 		
		} else{
			headers.add(new BasicNameValuePair("Referrer", params.Referrer)); 		
		}
		
		
		
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", WWWebServices.getCookies()));

		headers.add(new BasicNameValuePair("Connection", "close"));

		String host = Host.WWW.getUrl("/httpservices/WeightTracker/WeightTrackerService.aspx?ResetGoalWeight");
		Log.d("WWWebServices", "Host: " +  host);

		// The token parameter is the literal text (null), not the stored service token.
		String tmpstr = "wwcom-token=(null)";
		
		
		tmpstr = tmpstr + "&ClientInfo=<ClientInfo type=\"SoftwareApplication\">" + VERSIONS_XML + "</ClientInfo>";

		//Send the goal weight
		tmpstr = tmpstr + "&xml=<Weight type=\"MassMeasure\"><Value>" + params.Value + "</Value><WholeValue>" +params.WholeValue + "</WholeValue><FractionalValue>" + params.FractionalValue + "</FractionalValue></Weight>" ;

		tmpstr = tmpstr + "&method=ResetGoalWeight";

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers

		String result = HTTPUtil.executePostClient(host, tmpstr, headers, resultheaders);

		if (result.length() > 0){
			ret = true;
			updateCookies(resultheaders);
		}

		return ret;
	}

	//************************* Tracking Items	
	public boolean GetTrackerRecipeEntry(IdEntry params)
	{
		// Fetches recipe details by id into the tracker data. An empty reply stores the empty
		// string and returns false; any non-empty reply is stored and returns true.
		boolean ret = false;

		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers
		headers.add(new BasicNameValuePair("User-Agent", UserAgent)); //User Agent
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		
		
		
		if (params.Referrer.equals("")){
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));		
		} else{
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));		
		}
		
		
		
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));

		String host = Host.WWAW_SVCS.getUrl("/httpservices/Food/FoodService.aspx");
		Log.d("WWWebServices", "Host: " +  host);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("xml=<foodItem type=\"Recipe\"><Id>" + params.Id + "</Id></foodItem>");

		String tmpstr = bodydata.toString().replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26").replace("\u00AE", "%C2%AE").replace("\u2122", "%E2%84%A2").replace("\u20AC", "%E2%82%AC").replace("\u00A3", "%C2%A3").replace("\u00A9", "%C2%A9").replace("\u0099", "%C2%99");
		tmpstr = internationalCharcters(tmpstr);
		tmpstr = tmpstr + "&method=GetFoodDetails";

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers

		String result = HTTPUtil.executePostClient(host, tmpstr, headers, resultheaders);
		
	
		
		if (result.length() > 0)
		{
			ret = true;					
			getState().setTrackerData(result);
		}
		else
		{
		
			getState().setTrackerData("");
		}
		
		return ret;
	}

	/**
	 * Same as the recipe lookup, with the Food item type.
	 */
	public boolean GetTrackerFoodEntry(IdEntry params)
	{
		boolean ret = false;

		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers
		headers.add(new BasicNameValuePair("User-Agent", UserAgent)); //User Agent
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		
		
		if (params.Referrer.equals("")){
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController")); 		
		} else{
			headers.add(new BasicNameValuePair("Referrer", params.Referrer)); 		
		}
		
	
		
		
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));

		String host = Host.WWAW_SVCS.getUrl("/httpservices/Food/FoodService.aspx");
		Log.d("WWWebServices", "Host: " +  host);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("xml=<foodItem type=\"Food\"><Id>" + params.Id + "</Id></foodItem>");

		String tmpstr = bodydata.toString().replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26").replace("\u00AE", "%C2%AE").replace("\u2122", "%E2%84%A2").replace("\u20AC", "%E2%82%AC").replace("\u00A3", "%C2%A3").replace("\u00A9", "%C2%A9").replace("\u0099", "%C2%99");
		tmpstr = internationalCharcters(tmpstr);
		tmpstr = tmpstr + "&method=GetFoodDetails";

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers

		String result = HTTPUtil.executePostClient(host, tmpstr, headers, resultheaders);

		
		if (result.length() > 0){
			
			getState().setTrackerData(result);
			ret = true;
		}else{
			
			getState().setTrackerData("");
		}
		return ret;
	}

	/**
	 * Meal lookup. Unlike the food and recipe lookups, success needs non-error XML, and a failed
	 * call stores null instead of the empty string.
	 */
	public boolean GetTrackerMealEntry(IdEntry params)
	{
		boolean ret = false;

		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers
		headers.add(new BasicNameValuePair("User-Agent", UserAgent)); //User Agent
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		
		
		
		
		if (params.Referrer.equals("")){
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController")); 		
		} else{
			headers.add(new BasicNameValuePair("Referrer", params.Referrer)); 		
		}
		
		
		
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));
		

		String host = Host.WWAW_SVCS.getUrl("/httpservices/Food/FoodService.aspx");
		Log.d("WWWebServices", "Host: " +  host);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("xml=<foodItem type=\"Meal\"><Id>" + params.Id + "</Id></foodItem>");

		String tmpstr = bodydata.toString().replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26").replace("\u00AE", "%C2%AE").replace("\u2122", "%E2%84%A2").replace("\u20AC", "%E2%82%AC").replace("\u00A3", "%C2%A3").replace("\u00A9", "%C2%A9").replace("\u0099", "%C2%99");
		tmpstr = internationalCharcters(tmpstr);
		tmpstr = tmpstr + "&method=GetFoodDetails";

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers

		String result = HTTPUtil.executePostClient(host, tmpstr, headers, resultheaders);

		
		if (isResultXMLAndNotError(result)){	
			
			getState().setTrackerData(result);
			
			ret = true;
		}
		else{
				
						
			getState().setTrackerData(null);
		}



		return ret;
	}

	/**
	 * Sends a SOAP location search with a fixed day list and fixed map-provider settings. The
	 * reply is stored through setMapData whatever it contains, and the method always returns true.
	 */
	public boolean MeetingFinder(MapEntry params)
	{
		boolean success = true;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers
		headers.add(new BasicNameValuePair("User-Agent", UserAgent)); //User Agent
		headers.add(new BasicNameValuePair("Soapaction", "http://tempuri.org/ILocationFinderContract/GetMeetingLocations"));	
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","text/xml; charset=utf-8;"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		
		
		
		if (params.Referrer.equals("")){
			headers.add(new BasicNameValuePair("Referrer", "MFRootController"));		
		} else{
			headers.add(new BasicNameValuePair("Referrer", params.Referrer));		
		}
		
		
		
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", WWWebServices.getCookies()));
		headers.add(new BasicNameValuePair("Connection", "close"));

		String host = Host.MFS_SVCS.getUrl("/MeetingFinderService.svc");
		Log.d("WWWebServices", "Host: " +  host);

		String tmpstr ="<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n";
		tmpstr += "	<s:Body>\r\n";
		tmpstr += "		<GetMeetingLocations xmlns=\"http://tempuri.org/\">\r\n";
		tmpstr += "			<searchCriteria xmlns:a=\"http://schemas.datacontract.org/2004/07/WW.Service.MF.Contract.SearchCriteria\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n";
		tmpstr += "				<a:Address xmlns:b=\"http://schemas.datacontract.org/2004/07/WW.COM.Business.Common.Structures\">\r\n";
		tmpstr += "					<b:Address1 i:nil=\"true\"/>\r\n";
		tmpstr += "					<b:Address2 i:nil=\"true\"/>\r\n";
		// user-entered search text is escaped before it goes into the SOAP body
		if (params.city.equals("")){
			tmpstr += "					<b:City i:nil=\"true\"/>\r\n";			
		}else{
			tmpstr += "					<b:City>"+TextUtils.htmlEncode(params.city)+"</b:City>\r\n";
		}
		tmpstr += "					<b:Country i:nil=\"true\"/>\r\n";
		tmpstr += "					<b:CountryID i:nil=\"true\"/>\r\n";
		tmpstr += "					<b:GPSCoordinates>\r\n";
		if (params.latitude.equals("")){
			tmpstr += "						<b:Latitude i:nil=\"true\"/>\r\n";
		}else{
			// Latitude and longitude, like the page, count and distance below, are inserted
			// without encoding.
			tmpstr += "						<b:Latitude>"+params.latitude+"</b:Latitude>\r\n";
		}
		if (params.longitude.equals("")){
			tmpstr += "						<b:Longitude i:nil=\"true\"/>\r\n";
		}else{
			tmpstr += "						<b:Longitude>"+params.longitude+"</b:Longitude>\r\n";
		}
		tmpstr += "					</b:GPSCoordinates>\r\n";
		if (params.state.equals("")){
			tmpstr += "					<b:State i:nil=\"true\"/>\r\n";
		}else{
			tmpstr += "					<b:State>"+TextUtils.htmlEncode(params.state)+"</b:State>\r\n";
		}
		tmpstr += "					<b:StateID i:nil=\"true\"/>\r\n";
		tmpstr += "					<b:StateName i:nil=\"true\"/>\r\n";
		if (params.zipcode.equals("")){
			tmpstr += "					<b:ZipCode i:nil=\"true\"/>\r\n";
		}else{
			tmpstr += "					<b:ZipCode>"+TextUtils.htmlEncode(params.zipcode)+"</b:ZipCode>\r\n";

		}
		tmpstr += "				</a:Address>\r\n";
		if (params.pagenumber.equals("")){
			tmpstr += "				<a:CurrentPageNumber>1</a:CurrentPageNumber>\r\n";
		}else{
			tmpstr += "				<a:CurrentPageNumber>"+params.pagenumber+"</a:CurrentPageNumber>\r\n";
		}
		tmpstr += "				<a:DayList xmlns:b=\"http://schemas.datacontract.org/2004/07/WW.COM.Business.Common.Structures\">\r\n";
		tmpstr += "					<b:WWDay>\r\n";
		tmpstr += "						<b:Abbreviation>Sun</b:Abbreviation>\r\n";
		tmpstr += "						<b:ID>1</b:ID>\r\n";
		tmpstr += "						<b:Name>Sunday</b:Name>\r\n";
		tmpstr += "					</b:WWDay>\r\n";
		tmpstr += "					<b:WWDay>\r\n";
		tmpstr += "						<b:Abbreviation>Mon</b:Abbreviation>\r\n";
		tmpstr += "						<b:ID>2</b:ID>\r\n";
		tmpstr += "						<b:Name>Monday</b:Name>\r\n";
		tmpstr += "					</b:WWDay>\r\n";
		tmpstr += "					<b:WWDay>\r\n";
		tmpstr += "						<b:Abbreviation>Tue</b:Abbreviation>\r\n";
		tmpstr += "						<b:ID>3</b:ID>\r\n";
		tmpstr += "						<b:Name>Tuesday</b:Name>\r\n";
		tmpstr += "					</b:WWDay>\r\n";
		tmpstr += "					<b:WWDay>\r\n";
		tmpstr += "						<b:Abbreviation>Wed</b:Abbreviation>\r\n";
		tmpstr += "						<b:ID>4</b:ID>\r\n";
		tmpstr += "						<b:Name>Wednesday</b:Name>\r\n";
		tmpstr += "					</b:WWDay>\r\n";
		tmpstr += "					<b:WWDay>\r\n";
		tmpstr += "						<b:Abbreviation>Thu</b:Abbreviation>\r\n";
		tmpstr += "						<b:ID>5</b:ID>\r\n";
		tmpstr += "						<b:Name>Thursday</b:Name>\r\n";
		tmpstr += "					</b:WWDay>\r\n";
		tmpstr += "					<b:WWDay>\r\n";
		tmpstr += "						<b:Abbreviation>Fri</b:Abbreviation>\r\n";
		tmpstr += "						<b:ID>6</b:ID>\r\n";
		tmpstr += "						<b:Name>Friday</b:Name>\r\n";
		tmpstr += "					</b:WWDay>\r\n";
		tmpstr += "					<b:WWDay>\r\n";
		tmpstr += "						<b:Abbreviation>Sat</b:Abbreviation>\r\n";
		tmpstr += "						<b:ID>7</b:ID>\r\n";
		tmpstr += "						<b:Name>Saturday</b:Name>\r\n";
		tmpstr += "					</b:WWDay>\r\n";
		tmpstr += "				</a:DayList>\r\n";
		tmpstr += "				<a:DistanceUnit i:nil=\"true\"/>\r\n";
		tmpstr += "				<a:LocationId>0</a:LocationId>\r\n";
		tmpstr += "				<a:MapProviderCriteria>\r\n";
		tmpstr += "					<a:DataSourceType>MapPointDefaultDataSource</a:DataSourceType>\r\n";
		tmpstr += "					<a:LocationType i:nil=\"true\"/>\r\n";
		tmpstr += "					<a:PropertyCriteria xmlns:b=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\"/>\r\n";
		tmpstr += "				</a:MapProviderCriteria>\r\n";
		tmpstr += "				<a:MeetingTypeCategories xmlns:b=\"http://schemas.datacontract.org/2004/07/WW.Service.MF.Contract\"/>\r\n";
		if (params.count.equals("")){
			tmpstr += "				<a:NumberOfLocationsToReturn>10</a:NumberOfLocationsToReturn>\r\n";
		}else{
			tmpstr += "				<a:NumberOfLocationsToReturn>"+params.count+"</a:NumberOfLocationsToReturn>\r\n";
		}
		tmpstr += "				<a:PreviewDate>2009-04-28T13:13:55</a:PreviewDate>\r\n";
		if (params.distance.equals("")){
			tmpstr += "				<a:SearchDistance>75</a:SearchDistance>\r\n";
		}else{
			tmpstr += "				<a:SearchDistance>"+params.distance+"</a:SearchDistance>\r\n";
		}
		tmpstr += "				<a:SiteId i:nil=\"true\"/>\r\n";
		tmpstr += "				<a:TimeOfDay>All</a:TimeOfDay>\r\n";
		tmpstr += "			</searchCriteria>\r\n";
		tmpstr += "		</GetMeetingLocations>\r\n";
		tmpstr += "	</s:Body>\r\n";
		tmpstr += "</s:Envelope>";
		
		


		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers

		String result = HTTPUtil.executePostClient(host, tmpstr, headers, resultheaders);

		// Stored even when empty, so getMapData reflects the latest call rather than the last
		// successful one.
		setMapData(result);
		return success;
	}

    /**
     * Fetches activity details into the tracker data through the shared cachedHeaders. Returns
     * false only for a non-empty reply that contains "<Error>"; an empty reply returns true and
     * stores nothing.
     */
    public boolean GetTrackerActivityEntry(IdEntry params) {
        boolean success = true;
        if (this.cachedHeaders == null) {
            this.cachedHeaders = new ArrayList<BasicNameValuePair>();
            this.cachedHeaders.add(new BasicNameValuePair("User-Agent", UserAgent));
            addAuthorizationHeader(this.cachedHeaders);
            this.cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
            this.cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
            this.cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
            this.cachedHeaders.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
            this.cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
            this.cachedHeaders.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
            this.cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
        }
        String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/Food/FoodService.aspx");
        Log.d("WWWebServices", "Host: " + httpURL);
        StringBuffer bodydata = new StringBuffer();
        bodydata.append("xml=<activityItem type=\"Activity\"><Id>" + params.Id + "</Id></activityItem>");
        String tmpstr = bodydata.toString().replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;");
        tmpstr = tmpstr.replace("&", "%26");
        tmpstr = tmpstr.replace("®", "%C2%AE");
        tmpstr = tmpstr.replace("™", "%E2%84%A2");
        tmpstr = tmpstr.replace("€", "%E2%82%AC");
        tmpstr = tmpstr.replace("£", "%C2%A3");
        tmpstr = tmpstr.replace("©", "%C2%A9");
        tmpstr = tmpstr.replace("\u0099", "%C2%99");
        tmpstr = internationalCharcters(tmpstr);
        tmpstr = tmpstr + "&method=GetActivityDetails";
        List<BasicNameValuePair> resultheaders = new ArrayList();
        String result = HTTPUtil.executePostClient(httpURL, tmpstr, this.cachedHeaders, resultheaders);
        if (result.length() > 0) {
            if (result.indexOf("<Error>") != -1) {
                success = false;
            } else {
                getState().setTrackerData(result);
            }
        }
        return success;
    }

    /**
     * Loads the member profile for subscribers and returns whether one was loaded; non-subscribers
     * return true without a request. A good reply is cached under getClientInfo plus the escaped
     * username and parsed field by field into the member user. At the end, login cookies, the
     * service token and a completion flag are saved to preferences.
     */
    public boolean UserInfoService() {
        userInfoMessage = "";
        if (!WWApplication.getUserState().isSubscriber()) {
            return true;
        }
        boolean loaded = false;
        try {
            List<BasicNameValuePair> headers = new ArrayList();
            headers.add(new BasicNameValuePair("User-Agent", UserAgent));
            headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
            headers.add(new BasicNameValuePair("Cookie", getLoginCookies()));
            headers.add(new BasicNameValuePair("Accept", "*/*"));
            headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
            headers.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
            headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
            headers.add(new BasicNameValuePair("Connection", "close"));
            headers.add(new BasicNameValuePair("Pragma", "no-cache"));
            addAuthorizationHeader(headers);
            String httpURL = Host.WWW.getUrl("/httpservices/Global/UserInfoService.aspx?method=GetUserInfo");
            Log.d("WWWebServices", "Host: " + httpURL);
            String tmpstr = "xml=";
            tmpstr = tmpstr + "<RequestedDate>";
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");
            tmpstr = (tmpstr + "") + df1.format(new Date());
            tmpstr = tmpstr + "</RequestedDate>";
            tmpstr = tmpstr + "&ClientInfo=";
            tmpstr = tmpstr + "<ClientInfo type=\"SoftwareApplication\">";
            tmpstr = tmpstr + VERSIONS_XML;
            tmpstr = tmpstr + "</ClientInfo>";
            tmpstr = tmpstr + "&method=GetUserInfo";
            // Up to three attempts, one second apart, while the service answers with an error
            int counts = 3;
            boolean success = false;
            List<BasicNameValuePair> resultheaders;
            String result;
            // Traced from counts = 3: every failed attempt sleeps one second, the third included,
            // so three failures take about three seconds before the loop ends.
            do {
                counts--;
                resultheaders = new ArrayList();
                result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
                Log.v("UserInfoService-url", httpURL);
                Log.v("UserInfoService-body", tmpstr);
                Log.v("UserInfoService-headers", String.valueOf(headers.size()));
                Log.v("UserInfoService-resultheaders", String.valueOf(resultheaders.size()));
                Log.v("UserInfoService-result", result);
                // An attempt counts as good when the reply has no Error element. This test does
                // not reject a DOCTYPE page; isResultXMLAndNotError below does.
                if (Utils.getXMLElement(result, "Error").equals("")) {
                    counts = 0;
                    success = true;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("WWWebServices", "getClientInfo", e);
                    }
                }
            } while (counts > 0);
            // Forces GetTrackerActivityEntry to rebuild its headers with the cookies set below. The
            // old list is dropped, not emptied: another request may be sending it right now.
            if (this.cachedHeaders != null) {
                this.cachedHeaders = null;
            }
            // Only the headers of the last attempt are merged.
            setCookies(resultheaders);
            if (!success) {
                // Offline, fall back to the copy cached under the same key written below. The
                // DAY_IN_MILLIS passed is 24 hours in milliseconds. When online, a failed call yields
                // null and nothing is loaded.
                if (!EnvUtil.hasConnectivity(getContext())) {
                    result = getXMLFromDatabase("getClientInfo" + WWApplication.getUserState().getEscapedUsername(), DateUtils.DAY_IN_MILLIS);
                } else {
                    Log.d("LOGIN", "UserInfoService call failed: " + result);
                    result = null;
                }
            } else if (isResultXMLAndNotError(result)) {
                // Only a reply that passed both checks is cached, so the offline fallback never
                // returns a stored error page.
                writeXMLToDatabase("getClientInfo" + WWApplication.getUserState().getEscapedUsername(), result);
            }
            if (isResultXMLAndNotError(result)) {
                loaded = true;
                if (WWApplication.getMemberUser() == null) {
                    WWApplication.setMemberUser(new WWMemberUser());
                }
                tmpstr = Utils.getXMLElement(result, "MemberNumber");
                // No MemberNumber element means the account is treated as a visitor: the user type
                // becomes Visitor and the stale date is cleared.
                if (tmpstr.equals("")) {
                    WWApplication.getUserState().setUserType("Visitor");
                    WWApplication.getUserState().setLoginStaleDate(null);
                } else {
                    WWMemberUser user;
                    String memberNumber;
                    String disableManualActivityTracking;
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    // Never load external entities referenced by the response
                    builder.setEntityResolver(new EntityResolver() {
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    // The DOM parse only provides root to XmlUtil for the two mobile-alert
                    // elements below; every other field is read by string search on result.
                    Document dom = builder.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));
                    Element root = dom.getDocumentElement();
                    user = WWApplication.getMemberUser();
                    memberNumber = Utils.getXMLValue(tmpstr);
                    WWApplication.getMemberUser().setMemberNumber(memberNumber);
                    user.setFirstName(Utils.getXMLValue(Utils.getXMLElement(result, "FirstName")));
                    // Each Integer.parseInt and Float.parseFloat assumes its element is present
                    // and numeric. The first failure jumps to the outer catch, which returns false
                    // and leaves the fields already set in place.
                    user.setGender(Integer.parseInt(Utils.getXMLValue(Utils.getXMLElement(result, "Gender"))));
                    user.setWeight(Float.parseFloat(Utils.getXMLValue(Utils.getXMLElement(result, "Weight"))));
                    user.setHeight(Float.parseFloat(Utils.getXMLValue(Utils.getXMLElement(result, "Height"))));
                    user.setGettingStartedCompleted(Boolean.parseBoolean(Utils.getXMLValue(Utils.getXMLElement(result, "GettingStartedCompleted"))));
                    user.setBirthDate(Utils.getXMLDate(Utils.getXMLElement(result, "BirthDate")));
                    user.setPointsTarget(Integer.parseInt(Utils.getXMLValue(Utils.getXMLElement(result, "PointsTarget"))));
                    user.setWeighInDay(Integer.parseInt(Utils.getXMLValue(Utils.getXMLElement(result, "WeighInDay"))));
                    user.setFoodSystem(Integer.parseInt(Utils.getXMLValue(Utils.getXMLElement(result, "FoodSystem"))));
                    user.setIsInMaintenance(Boolean.parseBoolean(Utils.getXMLValue(Utils.getXMLElement(result, "IsInMaintenance"))));
                    tmpstr = Utils.getXMLElementUnit(result, "EnergyUnit");
                    Utils.parseEnergyUnit(user.getEnergyUnit(), tmpstr);
                    tmpstr = Utils.getXMLElementUnit(result, "WeightUnit");
                    Utils.parseWeightUnit(user.getWeightUnit(), tmpstr);
                    user.setLastWeighInDate(Utils.getXMLDate(Utils.getXMLElement(result, "LastWeighInDate")));
                    tmpstr = Utils.getXMLElementMassMeasure(result, "GoalWeight");
                    Utils.parseWeight(user.getGoalWeight(), tmpstr);
                    user.setAge(Integer.parseInt(Utils.getXMLValue(Utils.getXMLElement(result, "Age"))));
                    user.setRoles(Utils.getXMLValue(Utils.getXMLElement(result, "Roles")));
                    user.setEnrollmentDate(Utils.getXMLDate(Utils.getXMLElement(result, "EnrollmentDate")));
                    user.setNursingStatus(Integer.parseInt(Utils.getXMLValue(Utils.getXMLElement(result, "NursingStatus"))));
                    user.setPV2LaunchDate(Utils.getXMLDate(Utils.getXMLElement(result, "PV2LaunchDate")));
                    user.setPV2ArchivalDays(Integer.parseInt(Utils.getXMLValue(Utils.getXMLElement(result, "PV2ArchivalDays"))));
                    user.setPV2CutoffDate(Utils.getXMLDate(Utils.getXMLElement(result, "PV2CutOffDate")));
                    user.setIsWeightEntered(Boolean.parseBoolean(Utils.getXMLValue(Utils.getXMLElement(result, "IsWeightEntered"))));
                    tmpstr = Utils.getXMLElement(result, "HealthyBMIRange");
                    Utils.parseHealthyBMIRange(user.getHealthyBMIRange(), tmpstr);
                    user.setOrientationStatus(Utils.getXMLValue(Utils.getXMLElement(result, "OrientationStatus")));
                    // NPPAcceptStatus is optional; an empty value leaves the previous flag.
                    tmpstr = Utils.getXMLElementValue(result, "NPPAcceptStatus");
                    if (!StringUtil.isEmpty(tmpstr)) {
                        user.setNPPAccepted(Boolean.parseBoolean(tmpstr));
                    }
                    user.setAlias(XmlUtil.getElementText(root, "MemberMobileAlias"));
                    // Push eligibility needs both the server flag and LocaleUtil.isPushActive().
                    user.setPushEligible(Boolean.parseBoolean(XmlUtil.getElementText(root, "MemberMobileAlertsEligible")) && LocaleUtil.isPushActive());
                    disableManualActivityTracking = Utils.getXMLElement(result, "DisableManualActivityTracking");
                    user.setIsManualActivityTrackingDisabled(Boolean.parseBoolean(Utils.getXMLValue(disableManualActivityTracking)));
                    String activeLinkString = Utils.getXMLElement(result, "IsALSubscriber");
                    user.setIsActiveLink(Boolean.parseBoolean(Utils.getXMLValue(activeLinkString)));
                    String lastActiveLinkSyncDateString = Utils.getXMLElement(result, "LastALSyncDate");
                    user.setLastActiveLinkSyncDate(Utils.getXMLDate(lastActiveLinkSyncDateString));
                    SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName() + ".preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsed2 = prefs.edit();
                    // The preference keys end with the raw username. The auth cookie value, the
                    // whole LoginStatus cookie entry and the service token are saved under them.
                    prefsed2.putString("loginCookie" + WWApplication.getUserState().getUsername(), getAuthCookie());
                    prefsed2.putString("loginStatus" + WWApplication.getUserState().getUsername(), getLoginCookie(LoginStatus));
                    prefsed2.putString("loginService" + WWApplication.getUserState().getUsername(), WWApplication.getUserState().getServiceToken());
                    prefsed2.putBoolean("loginCompleted" + WWApplication.getUserState().getUsername(), true);
                    prefsed2.commit();
                    // A start weight of exactly 0 triggers GetCurrentWeights, which fills the
                    // start and goal weights from the weight tracker.
                    if (user.getStartWeight().getValue() == 0.0d) {
                        GetCurrentWeights();
                    }
                }
            } else {
                Log.d("LOGIN", "UserInfoService returned " + result);
            }
        } catch (Exception e2) {
            Log.e("WWWebServices", "UserInfoService exception", e2);
            loaded = false;
        }
        return loaded;
    }

    /**
     * Every environment except PSQA gets an Authorization header with an empty value. In PSQA the
     * Basic value is encoded once into wirelessAuthHeader and reused after that.
     */
    public static void addAuthorizationHeader(List<BasicNameValuePair> headers) {
        if (Env.getEnv() != Env.PSQA) {
            headers.add(new BasicNameValuePair("Authorization", ""));
            return;
        }
        if (wirelessAuthHeader == null) {
            wirelessAuthHeader = Base64.encodeBytes("QA_USER:QA_PASSWORD".getBytes());
        }
        headers.add(new BasicNameValuePair("Authorization", "Basic " + wirelessAuthHeader));
        Log.d("LOGIN", "Authorization: Basic header added");
    }

    /**
     * One Role element from the login reply; LoginService parses the Id and both names.
     */
    public class LoginRole {

        public int Id;
        public String Name;
        public String NormalizedName;
    }

    /**
     * Performs a login operation on the WW services.
     *
     * @return true on success false otherwise
     */
    public boolean LoginService(LoginEntry params) {

        // Logs in through executeSecurePost and returns true only for a non-error reply whose
        // LoginStatus is 1 and whose Roles element is non-empty. Any reply that passes the XML
        // check replaces mLoginStatus, stores cookies and clears the service token, even when the
        // login itself is refused.
        boolean result = false;
        List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();

        headers.add(new BasicNameValuePair("User-Agent", UserAgent));
        headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
        headers.add(new BasicNameValuePair("Cookie", ""));
        headers.add(new BasicNameValuePair("Accept", "*/*"));
        headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
        headers.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
        headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
        headers.add(new BasicNameValuePair("Connection", "close"));
        addAuthorizationHeader(headers);

        StringBuffer url = new StringBuffer();
        url.append(Host.WWW.getUrl("/httpservices/Login/LoginService.aspx"));
        String httpURL = url.toString();
        Log.d("LOGIN", "LoginService URL: " + httpURL);
        StringBuffer bodydata = new StringBuffer();
        bodydata.append("clientInfo=");
        bodydata.append("<ClientInfo type=\"SoftwareApplication\">");
        bodydata.append(VERSIONS_XML);
        bodydata.append("</ClientInfo>");
        bodydata.append("&xmlTarget=");
        bodydata.append("<ClientInfo type=\"SoftwareApplication\">");
        bodydata.append(VERSIONS_XML);
        bodydata.append("</ClientInfo>");
        StringBuffer tmp = new StringBuffer("");
        tmp.append("&xmlUserData=");
        tmp.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        tmp.append("<User type=\"User\">");

        // Credentials are URL-encoded with URLEncoder and wrapped in CDATA before the body
        // escaping. Traced: a password "a b" becomes a+b here, and the '+' escape below turns it
        // into a%2Bb.
        String uname = "<![CDATA[" + URLEncoder.encode(params.Username) + "]]>";
        String pass = "<![CDATA[" + URLEncoder.encode(params.Password) + "]]>";

        uname = uname.replace("&", "%26");
        pass = pass.replace("&", "%26");

        tmp.append("<Username>" + uname + "</Username>");
        tmp.append("<Password>" + pass + "</Password>");
        tmp.append("<AutoLogin>true</AutoLogin>");

        tmp.append("</User>");
        tmp.append("&method=Login");

        bodydata.append(tmp);

        String tmpstr = bodydata.toString();
        tmpstr = tmpstr.replace("\"", "%22");
        tmpstr = tmpstr.replace("+", "%2B");
        tmpstr = tmpstr.replace("<", "%3C");
        tmpstr = tmpstr.replace(">", "%3E");
        tmpstr = tmpstr.replace(" ", "%20");
        tmpstr = tmpstr.replace("[", "%5B");
        tmpstr = tmpstr.replace("]", "%5D");

        List<BasicNameValuePair> responseheaders = new ArrayList<BasicNameValuePair>();

        String data;
        try {
            // Any exception from the secure post returns false before mLoginStatus or the cookies
            // are touched.
            data = HTTPUtil.executeSecurePost(httpURL, tmpstr, headers, responseheaders);
        } catch (Exception e) {
            return result;
        }

        if (isResultXMLAndNotError(data)) {

            setCookies(responseheaders);
            // Cleared first, so a login whose roles grant no token keeps no token from an earlier
            // session.
            WWApplication.getUserState().setServiceToken("");

            mLoginStatus = new LoginStatus();

            // setCookies has just run CookieCalls, so the static LoginStatus field holds the
            // element name here. In this method a bare LoginStatus used as an expression means
            // that field.
            tmpstr = Utils.getXMLElementValue(data, LoginStatus);
            if (!tmpstr.equals("")) {
                mLoginStatus.LoginStatus = Integer.parseInt(Utils.stripCDATA(tmpstr));
            }

            tmpstr = Utils.getXMLElementValue(data, "RBStatus");
            if (!tmpstr.equals("")) {
                mLoginStatus.RBStatus = Integer.parseInt(Utils.stripCDATA(tmpstr));
            }

            String lockingStatusStr = Utils.getXMLElementValue(data, "LockingStatus");
            if (!lockingStatusStr.equals("")) {
                mLoginStatus.LockingStatus = Integer.parseInt(lockingStatusStr);
                Log.d("Locking Status", "Account Lockout:" + mLoginStatus.LockingStatus);
            }

            String messageStr = Utils.getXMLElementValue(data, "Message");
            if (!TextUtils.isEmpty(messageStr)) {
                mLoginStatus.Message = Utils.stripCDATA(messageStr);
            }

            tmpstr = Utils.getXMLElementValue(data, "Roles");
            // Traced through the loop below: roles [online, registered] first set Subscriber with
            // the service token, then Registered with the role registered while the token stays.
            // The last matching role in reply order decides the user type.
            if (!TextUtils.isEmpty(tmpstr) && mLoginStatus.LoginStatus == 1) {
                result = true;
                // Defaults before the role loop are visitor, no role and no monthly pass; the
                // roles below raise them. Coaching is only ever set to true in this method.
                WWApplication.getUserState().setUserType("Visitor");
                WWApplication.getUserState().setUserRole("");
                WWApplication.getUserState().setHasMonthlyPass(false);
                // Each pass reads the first remaining Role element and cuts it from tmpstr, so the
                // loop ends once no Role element is left.
                String wrkstr = Utils.getXMLElement(tmpstr, "Role");
                while (!wrkstr.equals("")) {
                    tmpstr = Utils.cutXMLElement(tmpstr, "Role");
                    LoginRole wrkRole = new LoginRole();
                    // A non-numeric role Id throws NumberFormatException out of this method after
                    // result has already been set to true.
                    wrkRole.Id = Integer.parseInt(Utils.getXMLElementValue(wrkstr, "Id"));
                    wrkRole.Name = Utils.getXMLElementValue(wrkstr, "Name");
                    wrkRole.NormalizedName = Utils.getXMLElementValue(wrkstr, "NormalizedName");
                    mLoginStatus.Roles.add(wrkRole);

                    //set flag for Coaching status
                    if (wrkRole.Id == 21) {
                        WWApplication.getUserState().setHasCoaching(true);
                    }

                    //set flag for Monthly pass
                    if (wrkRole.Id == 5) {
                        WWApplication.getUserState().setHasMonthlyPass(true);
                    }

                    //If etools is a valid role, user type would be Subscriber, set it here.
                    if (wrkRole.NormalizedName.equals("etools")) {
                        // The etools and online branches both store the service token from the
                        // same reply, with CDATA stripped.
                        WWApplication.getUserState().setUserRole(wrkRole.NormalizedName);
                        WWApplication.getUserState().setUserType("Subscriber");
                        WWApplication.getUserState().setServiceToken(Utils.stripCDATA(Utils.getXMLElementValue(data, "ServiceToken")));
                    }
                    //If online is a valid role, user type would be Subscriber, set it here.
                    if (wrkRole.NormalizedName.equals("online")) {
                        WWApplication.getUserState().setUserRole(wrkRole.NormalizedName);
                        WWApplication.getUserState().setUserType("Subscriber");
                        WWApplication.getUserState().setServiceToken(Utils.stripCDATA(Utils.getXMLElementValue(data, "ServiceToken")));
                    }
                    //If registered is a valid role, user type would be Registered, set it here.
                    if (wrkRole.NormalizedName.equals("registered")) {
                        WWApplication.getUserState().setUserRole(wrkRole.NormalizedName);
                        WWApplication.getUserState().setUserType("Registered");

                        if (WWApplication.getMemberUser() == null) {
                            WWApplication.setMemberUser(new WWMemberUser());
                        }
                    }

                    wrkstr = Utils.getXMLElement(tmpstr, "Role");
                }
            }

        } else {
            Log.d("LOGIN", "LoginService call failed: " + data);
        }

        return result;
    }

    /**
     * Returns the first stored entry whose text contains search anywhere, in the name or the
     * value, or the empty string.
     */
    private String getLoginCookie(String search) {
        String cookie = "";
        List<String> cookies = getState().getCookies();
        for (int i = 0; cookies != null && i < cookies.size(); i++) {
            if (cookies.get(i).indexOf(search) != -1) {
                cookie = cookies.get(i);
                break;
            }
        }
        return cookie;
    }

    /**
     * Downloads all favorites to <user>_favs.xml in app storage, records the refresh time, reopens
     * the file and parses it into the database as FAVORITE items, then runs the update-favorites
     * script. Being static synchronized, it holds the class lock for the whole download and parse.
     */
    public static synchronized boolean loadFavorites() {
        boolean res = false;

        // The name becomes part of a file name passed to openFileInput, which does not accept path
        // separators, so '/' is removed; '*' is removed as well.
        String username = WWApplication.getUserState().getUsername().replace("*", "");
        username = username.replace("/", "");
        BufferedReader reader = null;
        InputStream is = null;

        SharedPreferences appPrefs = getContext().getSharedPreferences(getContext().getPackageName() + ".preferences", android.content.Context.MODE_PRIVATE);
        try {

            Log.d("Favorites", "WWWebServices.loadFavorites for " + WWApplication.getUserState().getUsername() + ": " + (is != null ? "<in cache>" : "<no cache>"));

            // is starts as null, so this branch runs on every call.
            if (is == null) {
                List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
                headers.add(new BasicNameValuePair("User-Agent", UserAgent));
                headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
                headers.add(new BasicNameValuePair("Cookie", getCookies()));
                headers.add(new BasicNameValuePair("Accept", "*/*"));
                headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
                headers.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
                headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
                headers.add(new BasicNameValuePair("Connection", "close"));
                headers.add(new BasicNameValuePair("Pragma", "no-cache"));
                addAuthorizationHeader(headers);

                StringBuffer bodydata = new StringBuffer();
                String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/PlanManager/FavouritesService.aspx?method=GetAllFavItemsByWithRecipeIngredientsFlag");
                Log.d("WWWebServices", "Host: " + httpURL);
                bodydata.append("ClientInfo=");
                bodydata.append("<ClientInfo type=\"SoftwareApplication\">");
                bodydata.append(VERSIONS_XML);
                bodydata.append("</ClientInfo>");
                bodydata.append("&xml=");
                bodydata.append("<bool>False</bool>");

                bodydata.append("&method=GetAllFavItemsByWithRecipeIngredientsFlag");
                try {
                    reader = HTTPUtil.executePostClientStream(httpURL, bodydata.toString(), headers, null);
                    // A failed write returns false before the refresh time is updated; the finally
                    // block still closes the reader.
                    if (writeDataToDisk(reader, username + "_favs.xml")) {
                        // Successfully wrote favorites to disk
                        SharedPreferences.Editor prefsed = appPrefs.edit();
                        prefsed.putLong(username + "_lastFavsRefresh", System.currentTimeMillis());
                        prefsed.commit();
                    } else {
                        //error so return false
                        Log.e("Favorites", "Failed to write XML to disk");
                        return false;
                    }
                }finally {
                    if(reader != null){
                        reader.close();
                    }
                }

                is = readDataFromDisk(username + "_favs.xml");
            }

            // Parse the favorites into the database
            if (is != null) {
                res = true;
                Log.d("Favorites", "WWWebServices parseFavoritesToDb acquired lock " + new Date().toString());
                //Parse new favorites
                try {
                    Log.d("Favorites", "WWWebServices parseFavoritesToDb drop/create");
                    DatabaseHelper db = WWApplication.getDatabase();
                    long startTime = System.currentTimeMillis();
                    DataUpdateSAXParser parser = new DataUpdateSAXParser(getContext(), db, ModelFactory.Type.FAVORITE);
                    // A failed parse sets false, but the update-favorites script below still runs.
                    if (!parser.parseDocument(is)) {
                        res = false;
                    }
                    // The script receives the raw username, not the escaped form used in the cache
                    // keys.
                    Map<String, Object> paramMap = new MapBuilder<String, Object>().put(new Object[][]{{"username", WWApplication.getUserState().getUsername()},}).toMap();
                    WWApplication.getDatabase().runScriptFromAssets("update-favorites", paramMap);
                } catch (Exception ex) {
                    Log.e("WWWebServices", "parseFavoritesToDB", ex);
                    res = false;
                }
                Log.d("Favorites", "WWWebServices parseFavoritesToDb releasing lock " + new Date().toString());
            }
            if (is != null) {
                is.close();
            }
        } catch (Exception ex) {
            Log.e("WWWebServices", "loadFavorites exception; ", ex);
        }

        return res;
    }

    /**
     * Pages member foods from the GetFoods service into the database. Calls are serialized across
     * all instances: a caller waits while memberFoodsIsUpdating is set, then sets it itself, and
     * the finally block clears it and wakes the waiters.
     */
    public boolean MemberFoods(GetFoodEntry params) {

        // Only a single thread at a time is allowed to run MemberFoods.
        synchronized (memberFoodsLock) {
            while (WWWebServices.memberFoodsIsUpdating) {
                try {
                    memberFoodsLock.wait();
                } catch (InterruptedException e) {
                    // This caller never set the flag, and the return comes before the try, so the
                    // flag is left for its owner to clear.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            WWWebServices.memberFoodsIsUpdating = true;
        }
        try {

            boolean result = false;
            String username = WWApplication.getUserState().getUsername().replace("*", "");
            username = username.replace("/", "");
            String requestStr;
            int offset;
            int max;
            int newItemCount = 0;

            SharedPreferences appPrefs = getContext().getSharedPreferences(getContext().getPackageName() + ".preferences", android.content.Context.MODE_PRIVATE);
            try {

                InputStream is = null;

                Log.d("MemberFoods", "WWWebServices.MemberFoods for " + WWApplication.getUserState().getUsername() + ": " + (is != null ? "<in cache>" : "<no cache>"));

                // Uses the shared cachedHeaders. If this method builds the list, its Cookie value
                // stays fixed until the list is reset.
                if (cachedHeaders == null) {
                    //Establish required headers
                    cachedHeaders = new ArrayList<BasicNameValuePair>();
                    cachedHeaders.add(new BasicNameValuePair("User-Agent", UserAgent));
                    addAuthorizationHeader(cachedHeaders);
                    cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
                    cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
                    cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
                    cachedHeaders.add(new BasicNameValuePair("Referrer", "PMTrackerFoodDetailsController"));
                    cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
                    cachedHeaders.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
                    cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
                }

                StringBuffer url = new StringBuffer();
                url.append(Host.WWAW_SVCS.getUrl("/httpservices/Food/FoodService.aspx?GetFoods"));
                String httpURL = url.toString();
                Log.d("WWWebServices", "Host: " + httpURL);

                String lastUpdateDate = params.LastUpdateDate;
                // ResultOffset and MaxRecords must be numeric; a bad value throws into the catch
                // below, and the method returns false.
                offset = Integer.parseInt(params.ResultOffset);
                max = Integer.parseInt(params.MaxRecords);

                StringBuilder xmlReq = new StringBuilder();
                xmlReq.append("ClientInfo=<ClientInfo type=\"SoftwareApplication\">");
                xmlReq.append(VERSIONS_XML);
                xmlReq.append("</ClientInfo>");
                xmlReq.append("&xml=");
                xmlReq.append("<SearchCriteria>");
                xmlReq.append("<QueryFood>");
                xmlReq.append(params.QueryFood);
                xmlReq.append("</QueryFood>");
                xmlReq.append("<QueryRecipe>");
                xmlReq.append(params.QueryRecipe);
                xmlReq.append("</QueryRecipe>");
                xmlReq.append("<QueryMeal>");
                xmlReq.append(params.QueryMeal);
                xmlReq.append("</QueryMeal>");
                xmlReq.append("<SearchOptions>");
                xmlReq.append(params.SearchOptions);
                xmlReq.append("</SearchOptions>");
                xmlReq.append("<LastUpdateDate>");
                xmlReq.append(lastUpdateDate);
                xmlReq.append("</LastUpdateDate>");
                requestStr = xmlReq.toString();

                long startTime = System.currentTimeMillis();
                do {

                    // Losing connectivity ends paging with the result of the last page; on the
                    // first pass that result is false.
                    if (!EnvUtil.hasConnectivity(getContext())) {
                        break;
                    }

                    Log.d("MemberFoods", "LastUpdateDate=" + lastUpdateDate + ";offset=" + offset + ";max=" + max);

                    // Each page rebuilds the criteria from the fixed prefix plus the current max
                    // and offset.
                    xmlReq = new StringBuilder(requestStr);
                    xmlReq.append("<MaxRecords>");
                    xmlReq.append(max);
                    xmlReq.append("</MaxRecords>");
                    xmlReq.append("<ResultOffset>");
                    xmlReq.append(offset);
                    xmlReq.append("</ResultOffset>");
                    xmlReq.append("</SearchCriteria>");

                    String requestStrTmp = xmlReq.toString();
                    // URL-encode the request body
                    requestStrTmp += "&method=GetFoods";
                    requestStrTmp = requestStrTmp.replace("\"", "%22");
                    requestStrTmp = requestStrTmp.replace("+", "%2B");
                    requestStrTmp = requestStrTmp.replace("<", "%3C");
                    requestStrTmp = requestStrTmp.replace(">", "%3E");
                    requestStrTmp = requestStrTmp.replace(" ", "%20");

                    // Reset before each request, so a page that fails to open or parse ends the
                    // loop with false.
                    result = false;
                    is = HTTPUtil.executePostClientInputStream(httpURL, requestStrTmp, cachedHeaders, null);
                    if (is != null) {
                        result = true;
                        // Write data to database
                        try {
                            DatabaseHelper db = WWApplication.getDatabase();
                            DataUpdateSAXParser parser = new DataUpdateSAXParser(getContext(), db, ModelFactory.Type.ITEM);
                            // getTotalCount reports how many items this page added. The sync time
                            // is stamped after each good page.
                            if (parser.parseDocument(is)) {
                                newItemCount = parser.getTotalCount();
                                WWApplication.getUserState().setLastMemberFoodSync(System.currentTimeMillis());
                                WWApplication.getState().sync();
                            } else {
                                result = false;
                                newItemCount = 0;
                            }
                        } catch (Exception ex) {
                            Log.e("WWWebServices", "parseMemberFoodsToDB", ex);
                            result = false;
                        }
                        Log.d("MemberFoods", "WWWebServices parseMemberFoodsToDb releasing lock " + new Date().toString());
                    }
                    if (is != null) {
                        is.close();
                    }
                    // Traced with offset 0 and max 100: requests go out for offsets 0, 100, 200
                    // and so on, and stop at the first page that adds no items, fails, or finds no
                    // connectivity.
                    offset += max;
                } while (newItemCount > 0 && result);

            } catch (Exception ex) {
                Log.e("WWWebServices", "MemberFoods exception; ", ex);
            }

            return result;
        } finally {
            synchronized (memberFoodsLock) {
                WWWebServices.memberFoodsIsUpdating = false;
                memberFoodsLock.notifyAll();
            }
        }
    }

	/**
	 * Fetches the tracker day for params.Date, or for today when params or its date is null,
	 * persists it through parseGetTrackerDayXML, and stamps lastTrackerDayUpdate for the user.
	 * When the fetched day is today, the health-check badge is refreshed.
	 */
	public static boolean GetTrackerDay(DateEntry params) {
		boolean res = false;
		
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent", UserAgent));
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil
				.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Cookie", getCookies()));
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		if (params != null && params.Referrer != null) {
			if (params.Referrer.equals("")) {
				headers.add(new BasicNameValuePair("Referrer",
						"WW_Mobile_iPhone"));
			} else {
				headers.add(new BasicNameValuePair("Referrer", params.Referrer));
			}
		} else {
			headers.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
		}
		headers.add(new BasicNameValuePair("Content-Type",
				"application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Connection", "close"));
		headers.add(new BasicNameValuePair("Pragma", "no-cache"));

		addAuthorizationHeader(headers);

		final String httpURL = Host.WWAW_SVCS
				.getUrl("/httpservices/planmanager/trackerweekservice.aspx?method=GetTrackerDay");
		Log.d("WWWebServices", "Host: " + httpURL);

		String requestBody = "xml=";
		requestBody += "<InputDate>";
		Date theDate;
		String dateText;
		SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T00:00:00'");
		if (params != null && params.Date != null) {

			// DEBT: The next lines of code seem to do nothing, because they
			// don't affect the request
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				df.parse(params.Date);
			} catch (Exception e) {
				theDate = new Date();
			}

			// The today date must be set before the reply is parsed, because persistTrackerDay
			// builds its cache key from getTodayDate and the badge test below reads it too.
			WWApplication.getUserState().setTodayDate(params.Date);
			requestBody += params.Date;
			// Dates already ending in T00:00:00 are sent as they are; any other date gets the
			// suffix appended.
			if (!params.Date.endsWith("T00:00:00")) {
				requestBody += "T00:00:00";
			}
		} else {
			// With no date given, today is formatted with the midnight suffix, and its first ten
			// characters become the today date.
			theDate = new Date();
			dateText = dateFormat.format(theDate);
			WWApplication.getUserState()
					.setTodayDate(dateText.substring(0, 10));
			requestBody += dateText;
		}
		requestBody += "</InputDate>";
		requestBody = (requestBody + "&method=GetTrackerDay")
                .replace("\"", "%22")
                .replace("+", "%2B")
                .replace("<",  "%3C")
                .replace(">",  "%3E")
                .replace(" ",  "%20");
        String result = HTTPUtil.executePostClient(httpURL, requestBody,
                headers, null);

		if (isResultXMLAndNotError(result)) {
			// Persist result
			if (parseGetTrackerDayXML(result)) {
				// if we don't have a user yet, nothing more to do
				if (WWApplication.getUserState() == null) {
					// Returns false after the day has already been persisted; only the preference
					// stamp and the badge refresh are skipped.
					return false;
				}

				res = true;
				SharedPreferences prefs = getContext()
						.getSharedPreferences(
								getContext().getPackageName()
										+ ".preferences",
								0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(
						"lastTrackerDayUpdate"
								+ WWApplication.getUserState().getUsername(),
						System.currentTimeMillis());
				editor.commit();

				// update today's tracker badge
				final boolean isToday = Constants.SIMPLE_DATE_FORMAT.format(
						new Date()).equals(
						WWApplication.getUserState().getTodayDate());

				if (isToday) {
					WWHealthyChecks.refreshBadge(getContext());
				}
			}
		}
		return res;

	}

	/**
	 * Unmarshalls (SimpleXML) the GetTrackerDay Response XML string into model
	 * entities.
	 */
	protected static boolean parseGetTrackerDayXML(String xml) {

		// Reads the reply into a TrackerDay with SimpleXML and hands it to persistTrackerDay. Any
		// exception that reaches this method is logged and gives false.
		boolean parsed = false;

		if (isResultXMLAndNotError(xml)) {

			try {

				// A RegistryMatcher with nothing registered leaves SimpleXML's default value
				// conversion in place.
				Persister ser = new Persister(new RegistryMatcher());
				TrackerDay day = ser.read(TrackerDay.class, xml);

				// persist everything in the database
				persistTrackerDay(day);
				parsed = true;

			} catch (Exception e) {
				LogIt.e("WWWebServices", e, new Object[0]);
			}
		}
		return parsed;
	}

	/**
	 * Persist the set of TrackerDayItems. This does not socket request nor
	 * parse XML..
	 * 
	 * @see #parseGetTrackerDayXML(String)
	 */
	public static synchronized void persistTrackerDay(TrackerDay day) {

		// Inserts the day's activities, foods, meals and recipes as TRACK rows. It updates the
		// member's food system when the day's applicable date has passed, sets the in-memory day,
		// and caches its JSON under GetTrackerDay_ plus the escaped user and the today date. The
		// update-trackerday script runs in finally whenever an in-memory day exists.
		try {

			if (day.ActivityItems != null
					&& day.ActivityItems.ActivityEntry != null) {
				for (ActivityEntry a : day.ActivityItems.ActivityEntry) {

					WWApplication.getModelFactory().insertActivity(a,
							ModelFactory.Type.TRACK);
				}
			}

			if (day.FoodItems != null) {
				if (day.FoodItems.FoodItemEntry != null) {

					for (com.belvarex.mobile.net.model.FoodItemEntry f : day.FoodItems.FoodItemEntry) {

						WWApplication.getModelFactory().insertFood(f,
								ModelFactory.Type.TRACK);
					}
				}
				if (day.FoodItems.MealEntry != null) {

					for (MealEntry f : day.FoodItems.MealEntry) {

						WWApplication.getModelFactory().insertMeal(f,
								ModelFactory.Type.TRACK);
					}
				}
				if (day.FoodItems.RecipeEntry != null) {

					for (RecipeEntry f : day.FoodItems.RecipeEntry) {

						WWApplication.getModelFactory()
								.insertRecipe(f, ModelFactory.Type.TRACK);
					}
				}
			}

			/**
			 * Since the user could have foodSystem start on tomorrows date
			 * rather than the default, look at todays date and if the trackers
			 * foodsystem start date is before now, then use it for
			 * memberUser
			 */
			if (WWApplication.getMemberUser() != null) {
				// memberUser.foodsystem
				Date now = new Date();
				Date applicableTrackerDate = null;

				// A parse failure here jumps to the catch, which skips the in-memory update and
				// the JSON cache write below; the finally script still runs.
				applicableTrackerDate = Constants.SIMPLE_DATE_FORMAT
						.parse(day.ApplicableDate);
				if (now.after(applicableTrackerDate)) {
					WWApplication.getMemberUser().setFoodSystem(
							day.FoodSystem);
				}
			}

			// Set TrackerDay in memory
			setTodayTrackerDay(day);
			// save off JSON object
			WWWebServices.writeObjectToDatabase(
					"GetTrackerDay_"
							+ WWApplication.getUserState().getEscapedUsername()
							+ "_" + WWApplication.getUserState().getTodayDate(),
					day.toJson(false));

		} catch (Exception e) {
			LogIt.e("WWWebServices", e, new Object[0]);
		} finally {

			// NB: in case something goes wrong, we still want to trigger an
			// update.
			if (WWWebServices.getTodayTrackerDay() != null) {

				// Keep all the daily data in 'sync'

				Map<String, Object> args = new MapBuilder<String, Object>()
						.put(new Object[][] {
								{ "date", day.getShortDate() },
								{ "username",
										WWApplication.getUserState()
												.getUsername() } }).toMap();

				// Runs even after a failure above, as long as an in-memory day exists, using the
				// short date of the day passed in.
				WWApplication.getDatabase().runScriptFromAssets(
						"update-trackerday", args);
			}
		}

	} // end persistTrackerDay().

	/**
	 * Inspects the response string for common errors (not including network
	 * errors).
	 */
	public static boolean isResultXMLAndNotError(String result) {
		// DEBT Assuming a single error means failure of the response
		// contents, which is WRONG.
		// Errors should be created and accumulated by consumer
		// and the core purpose of this method should be to simply determine if
		// we have some parseable XML (which is the null/empty check).
		// The "error node detection" we are creating to support consumer need
		// of course is valuable and that fine.
		return !StringUtil.isEmpty(result) && !result.contains("<" + "Error>")
				&& !result.contains("DOCTYPE");
	}

	/**
	 * Refreshes recently added items at most once every 24 hours per user; within that window it
	 * returns true without a request. Otherwise it writes the reply to <user>_ra.xml and records
	 * the refresh time. It then parses the file into the database as RECENT items and runs the
	 * update-recentlyadded script.
	 */
	public boolean RecentlyAddedItems(DateEntry params) {
		boolean res = false;

		String username;
		username = WWApplication.getUserState().getUsername();
		username = username.replace("*", "");
		username = username.replace("/", "");
		InputStream is = null;
		BufferedReader reader = null;
		SharedPreferences prefs = getContext().getSharedPreferences(
				getContext().getPackageName()
						+ ".preferences",
				0);
		// 24 * 3600 * 1000 below is 86,400,000 ms. A user with no stored refresh time is compared
		// against 0 and always refreshes.
		long timeDiff = System.currentTimeMillis()
				- prefs.getLong(username + "_lastRARefresh", 0);

		// refresh at most once a day
		if (timeDiff < 24 * 3600 * 1000) {
			Log.d("RecentlyAdded",
					"timeDiff = 0 and we have a pref, so doing nothing");
			return true;
		}
		try {
			final String UA = UserAgent;

			List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
			headers.add(new BasicNameValuePair("User-Agent", UserAgent));
			headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil
					.getHttpAcceptLanguage()));
			headers.add(new BasicNameValuePair("Cookie", getCookies()));
			headers.add(new BasicNameValuePair("Accept", "*/*"));
			headers.add(new BasicNameValuePair("Accept-Encoding",
					"gzip, deflate"));
			if (params != null && params.Referrer != null
					&& !params.Referrer.equals("")) {
				headers.add(new BasicNameValuePair("Referrer", params.Referrer));
			} else {
				headers.add(new BasicNameValuePair("Referrer",
						"WW_Mobile_iPhone"));
			}
			headers.add(new BasicNameValuePair("Content-Type",
					"application/x-www-form-urlencoded"));
			headers.add(new BasicNameValuePair("Connection", "close"));
			headers.add(new BasicNameValuePair("Pragma", "no-cache"));

			addAuthorizationHeader(headers);

			final String httpURL = Host.WWAW_SVCS
					.getUrl("/httpservices/planmanager/RecentlyAddedItemsService.aspx?method=GetAllRecentlyAddedItems");
			Log.d("WWWebServices", "Host: " + httpURL);
			StringBuffer bodydata = new StringBuffer();
			bodydata.append("ClientInfo=");
			bodydata.append("<ClientInfo type=\"SoftwareApplication\">");
			bodydata.append(VERSIONS_XML);
			bodydata.append("</ClientInfo>");

			bodydata.append("&xml=<InputDate>");
			// Without params, the request uses today at midnight. With params, params.Date must be
			// day-only, since the suffix is always appended.
			if (params == null) {
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd'T00:00:00'");
				Calendar c = Calendar.getInstance();
				String timestr = df.format(c.getTime());
				bodydata.append("" + timestr);
			} else {
				bodydata.append(params.Date + "T00:00:00");
			}
			bodydata.append("</InputDate>");
			bodydata.append("&method=GetAllRecentlyAddedItems");

			try {
				reader = HTTPUtil.executePostClientStream(httpURL,
						bodydata.toString(), headers, null);
				// A failed write returns false without updating the refresh time, so the next call
				// tries again.
				if (writeDataToDisk(reader, username + "_ra.xml") == false) {
					Log.e("RecentlyAdded", "Failed to write XML to disk");
					return false;
				} else {
					// write out the last time we refreshed the RA database for
					// the current user
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong(
							username + "_lastRARefresh",
							System.currentTimeMillis());
					editor.commit();
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
			is = readDataFromDisk(username + "_ra.xml");
			if (is != null) {
				res = true;

				try {
					long t1 = System.currentTimeMillis();
					DataUpdateSAXParser parser = new DataUpdateSAXParser(
							getContext(), WWApplication.getDatabase(),
							ModelFactory.Type.RECENT);
					boolean succeeded = parser.parseDocument(is);
					if (succeeded == false) {
						res = false;
					}
					final Map<String, Object> args = new MapBuilder<String, Object>()
							.put(new Object[][] { { "username",
									WWApplication.getUserState().getUsername() }, })
							.toMap();

					WWApplication.getDatabase().runScriptFromAssets(
							"update-recentlyadded", args);

				} catch (Exception e) {
					Log.e("WWWebServices", "parseRecentlyAddedToDb", e);
					res = false;
				}
			}
			if (is != null) {
				is.close();
				is = null;
			}

			res = true;
		}

		catch (Exception e) {
			Log.e("WWWebServices", "RecentlyAddedItems", e);
		}
		return (res);
	}

	/**
	 * Fetches the light tracker week for params.Date, or for today, persists it through
	 * parseGetLightTrackerWeekXML, and stamps lastTrackerDayUpdate, the same preference key
	 * GetTrackerDay uses. Success means a non-empty reply and a non-null in-memory week after
	 * parsing.
	 */
	public static boolean GetLightTrackerWeek(DateEntry params) {
		boolean res = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent", UserAgent));
		headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil
				.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Cookie", getCookies()));
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		if (params != null && params.Referrer != null) {
			if (params.Referrer.equals("")) {
				headers.add(new BasicNameValuePair("Referrer",
						"WW_Mobile_iPhone"));
			} else {
				headers.add(new BasicNameValuePair("Referrer", params.Referrer));
			}
		} else {
			headers.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
		}
		headers.add(new BasicNameValuePair("Content-Type",
				"application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Connection", "close"));
		headers.add(new BasicNameValuePair("Pragma", "no-cache"));

		addAuthorizationHeader(headers);

		final String httpURL = Host.WWAW_SVCS
				.getUrl("/httpservices/PlanManager/LightTrackerWeekService.aspx?method=GetLightTrackerWeek");
		Log.d("WWWebServices", "Host: " + httpURL);

		String requestBody = "xml=";
		requestBody += "<d>";
		Date theDate;
		String dateText;
		String todayDate;
		SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T00:00:00'");
		theDate = new Date();
		dateText = dateFormat.format(theDate);
		todayDate = dateText.substring(0, 10);
		if (params != null && params.Date != null) {
			// The today date is set before parsing because persistLightTrackerWeek builds its
			// cache key from getTodayDate.
			WWApplication.getUserState().setTodayDate(stripTime(params.Date));
			requestBody += padDate(params.Date);
		} else {
			dateText = dateFormat.format(new Date());
			WWApplication.getUserState()
					.setTodayDate(dateText.substring(0, 10));
			requestBody += dateText;
		}
		requestBody += "</d>";
		requestBody = (requestBody + "&method=GetLightTrackerWeek")
                .replace("\"", "%22")
                .replace("+", "%2B")
                .replace("<",  "%3C")
                .replace(">",  "%3E")
                .replace(" ",  "%20");

        String result = HTTPUtil.executePostClient(httpURL, requestBody,
                headers, null);

		// If there is a response, parse it
		if (result.length() > 0) {
			// res is set before parsing and then corrected by the in-memory week check that
			// follows.
			res = true;
			parseGetLightTrackerWeekXML(result);
			if (WWWebServices.getTodayTrackerWeek() == null) {
				res = false;
			} else {
				SharedPreferences prefs = getContext()
						.getSharedPreferences(
								getContext().getPackageName()
										+ ".preferences",
								0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(
						"lastTrackerDayUpdate"
								+ WWApplication.getUserState().getUsername(),
						System.currentTimeMillis());
				editor.commit();
			}
		}
		return res;
	}

	/**
	 * Reads the reply into a LightTrackerWeek with SimpleXML and persists it. Non-XML or error
	 * replies, and parse failures, leave the stored week as it was.
	 */
	public static void parseGetLightTrackerWeekXML(String xml) {

		if (isResultXMLAndNotError(xml)) {

			try {

				Persister ser = new Persister(new RegistryMatcher());
				LightTrackerWeek week = ser
						.read(LightTrackerWeek.class, xml);

				// persist entities in the database
				persistLightTrackerWeek(week);

			} catch (Exception e) {
				LogIt.e("WWWebServices", e, new Object[0]);
			}
		}

	} // end parseGetLightTrackerWeekXML().

	/**
	 * Sets the in-memory week and caches its JSON under GetLightTrackerWeek_ plus the escaped user
	 * and the today date, the key updateTrackerDay reads.
	 */
	public static void persistLightTrackerWeek(LightTrackerWeek week) {
		// Set TrackerWeek in memory
		WWWebServices.setTodayTrackerWeek(week);
		// save off JSON object
		WWWebServices.writeObjectToDatabase("GetLightTrackerWeek_"
				+ WWApplication.getUserState().getEscapedUsername() + "_"
				+ WWApplication.getUserState().getTodayDate(), week.toJson(false));
	}

	/**
	 * Downloads the FeaturedRecipes RSS feed, stores it and parses out the
	 * recipes.
	 * 
	 * @see #parseFeaturedRecipes(String)
	 */
	public boolean DownloadRSSFeatureRecipes(String URL) {

		// Downloads the featured recipes feed with a GET, caches the raw XML under
		// FeaturedRecipes, parses the items into the database and stamps the day of the month.
		// Returns false for an empty or error reply.
		boolean result = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		headers.add(new BasicNameValuePair("Connection", "close"));

		addAuthorizationHeader(headers);
		String response = HTTPUtil.executeGet(URL, headers, null);

		Log.d("REFRESH", "DownloadRSSFeatureRecipes response: " + response);

		if (isResultXMLAndNotError(response)) {
			result = true;

			writeXMLToDatabase("FeaturedRecipes", response);

			parseFeaturedRecipes(response);

			// update preferences to later check if we need to refresh
			SharedPreferences prefs = WWApplication.getInstance()
					.getSharedPreferences(
							WWApplication.getInstance().getPackageName()
									+ ".preferences",
							0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastFeaturedRecipesUpdate",
					getDateStamp());
			editor.commit();
		}

		return result;
	}

	// Actually parse each of the items
	private static void parseFeaturedRecipes(String xml) {

		// Takes the first item element, cuts it from xml, and repeats until getXMLElement returns
		// the empty string. Only recipes whose isLocal() is false are filled and stored. An
		// exception, such as a non-numeric points value, ends the whole loop, so later items are
		// skipped.
		String item;
		try {
			do {
				item = Utils.getXMLElement(xml, "item");
				if (!item.equals("")) {
					xml = Utils.cutXMLElement(xml, "item");
					// Capture each value
					FeaturedRecipe r = new FeaturedRecipe();
					r.setRecipeId(Utils.getXMLElementLongValue(item,
							"ww:recipeID"));
					if (!r.isLocal()) {
						String ingredientsXML = "";
						String imagesXML = "";
						String instructionsXML[] = null;

						r.setTitle(Utils.getXMLElementValue(item, "title"));
						r.setLink(Utils.getXMLElementValue(item, "link"));
						r.setGuid(Utils.getXMLElementValue(item, "guid"));
						r.setDescription(Utils.getXMLElementValue(item,
								"description"));
						r.setPoints(Integer.parseInt(Utils.getXMLElementValue(
								item, "ww:points")));
						r.setServings(Integer.parseInt(Utils
								.getXMLElementValue(item, "ww:servings")));
						r.setPrepTime(Integer.parseInt(Utils
								.getXMLElementValue(item, "ww:prepTime")));
						r.setCookTime(Integer.parseInt(Utils
								.getXMLElementValue(item, "ww:cooktime")));
						r.setDifficulty(Utils.getXMLElementValue(item,
								"ww:difficulty"));
						r.setSimplyFilling(Utils.getXMLElementValue(item,
								"ww:simplyFilling"));
						r.setNote(Utils.getXMLElementValue(item, "ww:note"));

						ingredientsXML = Utils.getXMLElementValue(item,
								"ww:ingredients");
						List<FeaturedRecipeIngredient> ingredients = getXMLIngredients(
								r, ingredientsXML, "ww:ingredients",
								"ww:ingredient");

						imagesXML = Utils.getXMLElementValue(item, "ww:images");
						getXMLImages(r, imagesXML, "ww:images", "ww:image");

						instructionsXML = Utils.getXMLElementValues(item,
								"ww:instructions", "ww:instruction");
						List<FeaturedRecipeInstruction> instructions = getXMLInstructions(
								r, instructionsXML);

						// Images not yet held by the image manager are requested now.
						if (!WWApplication.getImageManager().hasImage(
								r.getMediumImageUrl())) {
							WWApplication.getImageManager()
									.getBitmap(r.getMediumImageUrl());

						}

						if (!WWApplication.getImageManager().hasImage(
								r.getLargeImageUrl())) {
							WWApplication.getImageManager()
									.getBitmap(r.getLargeImageUrl());

						}

						// always create recipe first. this is important because
						// it will create an ID
						// for the recipeID foreign key on the instructions and
						// ingredients tables

						WWApplication.getDatabase().getFeaturedRecipeDao().createOrUpdate(r);

						// now save everything
						for (FeaturedRecipeIngredient i : ingredients) {
							// Ingredient and instruction rows are created only when their own
							// isLocal() is false.
							if (!i.isLocal())
								WWApplication.getDatabase().getFeaturedRecipeIngredientDao().create(i);
						}
						for (FeaturedRecipeInstruction i : instructions) {
							if (!i.isLocal())
								WWApplication.getDatabase()
                                        .getFeaturedRecipeInstructionDao()
                                        .create(i);
						}
					}
				}
			} while (!item.equals(""));
		} catch (Exception ex) {
			Log.e(TAG, "parseRecipesXML", ex);
		}
	}


	/**
	 * Location goes into the geocode URL without encoding.
	 */
	public class GeoCodeEntry {
		public String Location;
	}

	/**
	 * max is inserted as the Count value; GetPhotoGallery sends an empty count when params is
	 * null.
	 */
	public class PhotoEntry {
		public String max;
		public String ownerId;
	}

	/**
	 * Fields of a wall post. PostWallThread URL-encodes text separately from the other fields.
	 */
	public class WallThreadPost {
		public String ownerId;
		public String text;
		public String threadId;
		public String replyItemId;
	}

	/**
	 * Parses image rows by string offsets and sets the small, medium or large URL on the recipe;
	 * other sizes are ignored. Each row must end with its closing tag followed by a carriage
	 * return, and must carry url="..." before " type and, later, a size="..." attribute.
	 */
	private static void getXMLImages(FeaturedRecipe recipe, String inStr, String nodestr, String rowstr) {
		String body = inStr;
		if (body != null && body.indexOf("<") > -1) {
			body = body.substring(body.indexOf("<"));

			while (!body.equals("")) {
				String tmpstr = "";
				String url = "";
				String size = "";

				// The end index adds 3 plus the row name's length to the start of the closing tag,
				// which covers "</" + rowstr + ">": for ww:image that is 3 + 8 = 11 characters.
				// replace then removes every identical copy of that row from body.
				tmpstr = body.substring(0, body.indexOf("</" + rowstr + ">\r") + 3 + rowstr.length());
				body = body.replace(tmpstr, "");
				tmpstr = tmpstr.substring(tmpstr.indexOf("url=\"") + 5);

				url = tmpstr.substring(0, tmpstr.indexOf("\" type"));

				// Skipping 8 characters passes over the quote, the space, size= and the opening
				// quote, leaving the size value up to the next quote.
				tmpstr = tmpstr.substring(tmpstr.indexOf("\" size") + 8);
				size = tmpstr.substring(0, tmpstr.indexOf("\""));

				if (size.equals("small")) {
					recipe.setSmallImageUrl(url);
				} else if (size.equals("medium")) {
					recipe.setMediumImageUrl(url);
				} else if (size.equals("large")) {
					recipe.setLargeImageUrl(url);
				}

				if (body.indexOf("<") >= 0) {
					body = body.substring(body.indexOf("<"));
				} else {
					body = "";
				}
			}
		}
	}

	/**
	 * Splits ingredient rows at the first '>' followed by a carriage return and reads each row's
	 * simplyfilling flag and text. Sequence numbers start at 1 and follow row order.
	 */
	private static List<FeaturedRecipeIngredient> getXMLIngredients(FeaturedRecipe recipe, String inStr,
			String nodestr, String rowstr) {

		List<FeaturedRecipeIngredient> ingredientList = new LinkedList<FeaturedRecipeIngredient>();

		String body = inStr;
		int start = body.indexOf("<");
		if (start != -1) {
			body = body.substring(start);
			int sequence = 0;
			while (!TextUtils.isEmpty(body)) {
				String text = "";
				boolean filling = false;
				String tmpstr = "";

				tmpstr = body.substring(0, body.indexOf(">\r") + 1);
				body = body.replace(tmpstr, "");
				// Skipping 15 characters passes over simplyfilling=" with its quote; the flag is
				// true only when the next four characters are True.
				tmpstr = tmpstr.substring(tmpstr.indexOf("simplyfilling=\"") + 15);
				if (tmpstr.substring(0, 4).equals("True"))
					filling = true;
				tmpstr = tmpstr.substring(tmpstr.indexOf(">") + 1);
				text = tmpstr.substring(0, tmpstr.indexOf("<"));

				FeaturedRecipeIngredient ingredient = new FeaturedRecipeIngredient();
				ingredient.setRecipe(recipe);
				ingredient.setName(text);
				ingredient.setSequence(++sequence);
				ingredient.setSimplyFilling(filling);
				ingredientList.add(ingredient);

				if (body.indexOf("<") >= 0) {
					body = body.substring(body.indexOf("<"));
				} else {
					body = "";
				}
			}
		}
		return ingredientList;
	}

	/**
	 * Turns each instruction string into a numbered instruction, starting at 1, after unescaping
	 * &lt; and &gt; and making root-relative links absolute. The caller's array is changed in
	 * place.
	 */
	private static List<FeaturedRecipeInstruction> getXMLInstructions(FeaturedRecipe recipe, String[] strings) {

		List<FeaturedRecipeInstruction> instructionList = new LinkedList<FeaturedRecipeInstruction>();

		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				strings[i] = strings[i].replaceAll("&lt;", "<");
				strings[i] = strings[i].replaceAll("&gt;", ">");
				strings[i] = strings[i].replaceAll("href=\"/", "href=\"http://www.belvarex.com/");

				FeaturedRecipeInstruction instruction = new FeaturedRecipeInstruction();
				instruction.setRecipe(recipe);
				instruction.setText(strings[i]);
				instruction.setSequence(i + 1);

				instructionList.add(instruction);
			}
		}

		return instructionList;
	}

	/**
	 * Queries a public geocoding endpoint for params.Location, with the device's default country
	 * as the region, and stores the raw reply. Only IOException is caught, and a malformed URL is
	 * one.
	 */
	public boolean GetGeoCodeApi(GeoCodeEntry params) {
		boolean success = false;
		try {
			URL url = new URL("http://maps.googleapis.com/maps/api/geocode/xml?address=" + params.Location + "&region="
					+ Locale.getDefault().getCountry());

			String result = IOUtil.readAsString(url.openStream());
			setGeocodeData(result);
			success = true;
		} catch (IOException e) {
			Log.e("WWWebServices", "GetGeoCodeApi failed exception=", e);
		}

		return success;
	}

	/**
	 * Downloads the articles feed and parses at most its first 10 items into DataArticles after
	 * clearing it. It then syncs the articles and picks a special message when any article
	 * qualifies. Returns false when the stream or the parse fails.
	 */
	public static boolean DownloadRSSArticles() {
		boolean result = false;
		String idStr = "";
		int idCount = 0;
		try {

			InputStream in = HTTPUtil.OpenHttpConnectionGet(Host.AKA_RSS.getUrl("/webservices/rssservice.asmx/articles?sc=706"));
			if (in != null) {
				Document doc = null;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities in the downloaded feed
				dbf.setExpandEntityReferences(false);
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					Log.w("WWWebServices", "XML parser does not support entity features", e);
				}
				DocumentBuilder db;
				try {
					db = dbf.newDocumentBuilder();
					doc = db.parse(in);
					doc.getDocumentElement().normalize();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						Log.w("WWWebServices", "Failed to close articles stream", e);
					}
				}

				if (doc == null) {
					return false;
				}
				long id = 0;
				DataArticles articles = DataArticles.get();
				// Cleared before the loop, so a failure while reading items leaves the list partly
				// filled.
				articles.clear();

				SharedPreferences prefs = getContext().getSharedPreferences(
						getContext().getPackageName() + ".preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsed = prefs.edit();
				prefsed.putLong("lastArticlesUpdate", getDateStamp());
				prefsed.commit();
				Map<Long, WWArticle> specialMessageMap = new HashMap<Long, WWArticle>();

				NodeList itemNodes = doc.getElementsByTagName("item");
				int lengthlimit = itemNodes.getLength();
				// Caps processing at the first 10 items of the feed.
				if (lengthlimit > 10) {
					lengthlimit = 10;
				}
				for (int i = 0; i < lengthlimit; i++) {
					Node itemNode = itemNodes.item(i);
					if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
						Element itemElement = (Element) itemNode;
						// A non-numeric articleID throws NumberFormatException, which this method
						// does not catch.
						id = Long.parseLong(Utils.getElementString(itemElement, "ww:articleID"));
						idStr += "," + id;
						idCount++;
						String title = Utils.getElementString(itemElement, "title");
						WWArticle wrkArticle = new WWArticle(id, title);

						wrkArticle.setLink(Utils.getElementString(itemElement, "link"));
						wrkArticle.setGuid(Utils.getElementString(itemElement, "guid"));
						wrkArticle.setAuthor(Utils.getElementString(itemElement, "author"));
						wrkArticle.setDescription(Utils.getElementString(itemElement, "description"));
						wrkArticle.setPubdate(Utils.getElementString(itemElement, "pubDate"));

						getElementImages(wrkArticle, itemElement, "ww:images", "ww:image");

						wrkArticle.setCategory(Utils.getElementString(itemElement, "ww:category"));
						wrkArticle.setSubcategory(Utils.getElementString(itemElement, "ww:subCategory"));
						wrkArticle.setQuote(Utils.getElementString(itemElement, "ww:quote"));

						articles.add(wrkArticle);

						if (wrkArticle.isSpecialMessage(getContext())) {
							specialMessageMap.put(id, wrkArticle);
						}
					}
				}

				articles.sync();
				result = true;
				idStr += ",";
				if (specialMessageMap.size() > 0) {
					// A HashMap has no defined iteration order, so when several special messages
					// exist, which one is chosen is unspecified.
					WWApplication.getAppState().setSpecialMessage(specialMessageMap.values().iterator().next());
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	/**
	 * Downloads success stories with a GET. For a non-error reply it stamps the day of the month,
	 * caches the raw XML under SuccessStories and parses it. Returns true in every case.
	 */
	public boolean DownloadRSSSuccessStories(final String URL) {
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();

		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		headers.add(new BasicNameValuePair("Connection", "close"));
		addAuthorizationHeader(headers);

		String response = HTTPUtil.executeGet(URL, headers, null);
		Log.d("REFRESH", "DownloadRSSSuccessStories response: " + response);
		if (isResultXMLAndNotError(response)) {

			final SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName() + ".preferences", Context.MODE_PRIVATE);
			prefs.edit().putLong("lastSuccessStoriesUpdate", getDateStamp()).commit();

			writeXMLToDatabase("SuccessStories", response);
			List<WWSuccessStory> storyList = WWSuccessStory.parseSuccessStories(response);

			StringBuilder ids = new StringBuilder(",");
			for (WWSuccessStory success : storyList) {
				ids.append(success.getId());
				ids.append(",");
			}

			ids.toString();
			storyList.size();
		}

		return true;
	}

	/**
	 * Reads image URLs from the first nodestr element under the item: medium sets the article
	 * image, large sets the large image, and small is ignored. An item without that element throws
	 * NullPointerException.
	 */
	private static void getElementImages(WWArticle article, Element wrkElement, String nodestr, String rowstr) {
		Element tmpElement;
		String tmpstr;
		Element titleElement = (Element) wrkElement.getElementsByTagName(nodestr).item(0);
		NodeList rowsNodes = titleElement.getElementsByTagName(rowstr);
		for (int i = 0; i < rowsNodes.getLength(); i++) {
			tmpElement = (Element) rowsNodes.item(i);
			tmpstr = tmpElement.getAttribute("size");

			if (!tmpstr.equals("small")) {
				if (tmpstr.equals("medium")) {
					article.setImageUrl(tmpElement.getAttribute("url"));
				} else if (tmpstr.equals("large")) {
					article.setLargeImageUrl(tmpElement.getAttribute("url"));
				}
			}
		}
	}

	public static long getSaveMemberFoodId() {
		return getState().getSaveMemberFoodId();
	}

	/**
	 * The application instance serves as the Context for preferences, files and system services
	 * throughout.
	 */
	public static Context getContext() {
		return WWApplication.getInstance();
	}

	/**
	 * Fetches the photo gallery for params.ownerId and keeps the raw reply in PhotoGalleryXML;
	 * returns true only for non-error XML.
	 */
	public boolean GetPhotoGallery(PhotoEntry params) {
		final boolean ret = false;
		String result = "";

		if (cachedHeaders == null) {
			cachedHeaders = new ArrayList<BasicNameValuePair>();
			cachedHeaders.add(new BasicNameValuePair("User-Agent", UserAgent));
			cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
			cachedHeaders.add(new BasicNameValuePair("Cookie", getCookies()));
			cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
			cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
			cachedHeaders.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
			cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
			cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
			cachedHeaders.add(new BasicNameValuePair("Pragma", "no-cache"));
			addAuthorizationHeader(cachedHeaders);
		}

		final String httpURL = Host.COMMUNITY.getUrl("/Services/ContentServicePage.aspx?method=GetPhotoGallery");
		Log.d("WWWebServices", "Host: " + httpURL);
		String userId = "";

		String tmpstr = "";
		if (params != null) {
			userId = params.ownerId;
		}

		tmpstr = "xml=";
		tmpstr += "<input><GalleryOwnerId>" + userId + "</GalleryOwnerId>" + "<Count>";
		tmpstr += (params != null) ? params.max : "";
		tmpstr += "</Count></input>";
		tmpstr += "&method=GetPhotoGallery";

		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");

		result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders, null);
		if (isResultXMLAndNotError(result)) {
			PhotoGalleryXML = result;
			return true;
		}
		return ret;
	}

	/**
	 * Fetches a community profile and caches it under UserProfile plus params.username. Replies
	 * that contain an Error element or a "Page Cannot Be Displayed" page are rejected.
	 */
	public boolean GetUserProfile(IdEntry params) {
		boolean res = false;
		String result = "";

		if (cachedHeaders == null) {
			cachedHeaders = new ArrayList<BasicNameValuePair>();
			cachedHeaders.add(new BasicNameValuePair("User-Agent", UserAgent));
			cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
			cachedHeaders.add(new BasicNameValuePair("Cookie", getCookies()));
			cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
			cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
			cachedHeaders.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
			cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
			cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
			cachedHeaders.add(new BasicNameValuePair("Pragma", "no-cache"));
			addAuthorizationHeader(cachedHeaders);
		}

		final String httpURL = Host.COMMUNITY.getUrl("/Services/UserServicePage.aspx?method=GetProfile");
		Log.d("WWWebServices", "Host: " + httpURL);
		String userId = "";
		String tmpstr = "xml=";

		// userId is the empty string here, so the ownerId element is left out and the input
		// element goes out empty.
		tmpstr += "<input>" + ((userId.length() != 0) ? "<ownerId>" + userId + "</ownerId>" : "") + "</input>";

		tmpstr += "&method=GetProfile";

		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");

		result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders, null);
		if (isResultXMLAndNotError(result) && result.indexOf("<Error>") == -1
				&& result.indexOf("Page Cannot Be Displayed") == -1) {
			writeXMLToDatabase("UserProfile" + params.username, result);

			res = true;
		}

		return res;
	}

	/**
	 * Fetches achieved milestones and caches them under Milestones plus the escaped username,
	 * where getTrackerMilestones reads them. The body is sent unescaped.
	 */
	public boolean GetWeightTrackerMilestones() {
		boolean ret = false;
		String result = "";

		if (cachedHeaders == null) {
			cachedHeaders = new ArrayList<BasicNameValuePair>();
			cachedHeaders.add(new BasicNameValuePair("User-Agent", UserAgent));
			cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
			cachedHeaders.add(new BasicNameValuePair("Cookie", getCookies()));
			cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
			cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
			cachedHeaders.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
			cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
			cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
			cachedHeaders.add(new BasicNameValuePair("Pragma", "no-cache"));
			addAuthorizationHeader(cachedHeaders);
		}

		final String httpURL = Host.WWW
				.getUrl("/httpservices/WeightTracker/WeightTrackerService.aspx?GetDisplayAchievedMilestones");
		Log.d("WWWebServices", "Host: " + httpURL);
		String tmpstr = "wwcom-token=(null)&ClientInfo=<ClientInfo type=\"SoftwareApplication\">" + VERSIONS_XML
				+ "</ClientInfo>&method=GetDisplayAchievedMilestones";
		List<BasicNameValuePair> entityList = new ArrayList<BasicNameValuePair>();
		result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders, null);
		// Beyond the shared check, any text starting with "<Error" is rejected, including Error
		// tags with attributes.
		if (isResultXMLAndNotError(result) && result.indexOf("<Error") == -1) {
			writeXMLToDatabase("Milestones" + WWApplication.getUserState().getEscapedUsername(), result);
			ret = true;
		}

		return ret;
	}

	/**
	 * Cuts MilestoneInfo elements out of result one at a time and builds a milestone from each.
	 * Entries that parse badly, or that equals() finds already present, are skipped, and the list
	 * is then sorted. A null result gives an empty list.
	 */
	public static List<WWMilestone> getMilestones(String result) {
		List<WWMilestone> stones = new ArrayList<WWMilestone>();
		if (result != null) {
			while (result.indexOf("<MilestoneInfo>") != -1) {

				String milestr = Utils.getXMLElement(result, "MilestoneInfo");
				if (!milestr.equals("")) {
					result = Utils.cutXMLElement(result, "MilestoneInfo");
				}

				try {
					WWMilestone tmpStone = new WWMilestone();
					tmpStone.setDisplayOrder(Integer.parseInt(Utils.getXMLElementValue(milestr, "DisplayOrder")));
					tmpStone.setMilestone(Utils.getXMLElementValue(milestr, "IconPath"));
					tmpStone.setName(Utils.getXMLElementValue(milestr, "Name"));
					if (!stones.contains(tmpStone))
						stones.add(tmpStone);
				} catch (Exception ex) {
					Log.e("WWWebServices", "Failed to parse out milestone info, milestr=" + milestr, ex);
				}
			}
		}

		// Sort by display order, then by name
		Collections.sort(stones, new Comparator<WWMilestone>() {
			@Override
			public int compare(WWMilestone lhs, WWMilestone rhs) {
				// Traced: (2, B), (1, Z), (2, A) sort to (1, Z), (2, A), (2, B).
				return (lhs.getDisplayOrder() == rhs.getDisplayOrder()) ? lhs.getName().compareTo(rhs.getName())
						: lhs.getDisplayOrder() < rhs.getDisplayOrder() ? -1 : 1;
			}
		});

		return stones;
	}

	/**
	 * Posts a wall message. The fixed parts go through Utils.urlEncode and the message text
	 * through URLEncoder, and the three parts are then joined. Any non-empty reply counts as
	 * success.
	 */
	public boolean PostWallThread(WallThreadPost params) {
		boolean ret = false;
		String result = "";

		if (cachedHeaders == null) {
			cachedHeaders = new ArrayList<BasicNameValuePair>();
			cachedHeaders.add(new BasicNameValuePair("User-Agent", UserAgent));
			cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
			cachedHeaders.add(new BasicNameValuePair("Cookie", getCookies()));
			cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
			cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
			cachedHeaders.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
			cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
			cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
			cachedHeaders.add(new BasicNameValuePair("Pragma", "no-cache"));
			addAuthorizationHeader(cachedHeaders);
		}

		final String httpURL = Host.COMMUNITY.getUrl("/Services/WallServicePage.aspx?method=PostWallMessage");
		Log.d("WWWebServices", "Host: " + httpURL);

		StringBuffer buf = new StringBuffer("xmlInput=");
		buf.append("<input><ownerId>" + params.ownerId + "</ownerId><threadId>" + params.threadId
				+ "</threadId><replyItemId>" + params.replyItemId + "</replyItemId>");

		buf.append("<wallType>0</wallType><message><![CDATA[");
		String endString = "]]></message></input>&method=PostWallMessage";

		String tmpstr = buf.toString();

		// The opening wrapper and the closing part are encoded separately, so the message text is
		// encoded once, by URLEncoder, between them.
		tmpstr = Utils.urlEncode(tmpstr);
		endString = Utils.urlEncode(endString);

		// The message text lands between the CDATA opening marker at the end of the first part and
		// the closing marker that starts endString.
		tmpstr = tmpstr + URLEncoder.encode(params.text) + endString;

		result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders, null);
		if (result.length() > 0) {
			return true;
		}

		return ret;
	}

  /**
   * Waits in 10-second steps while the database needs an upgrade or the installer is running, then
   * writes the row with SQLite's REPLACE. Being static synchronized, it holds the class lock while
   * it waits, which also blocks getState, the object cache and the other static synchronized
   * methods.
   */
  public static synchronized void writeXMLToDatabase(String key, String xml)
  {
    while (WWApplication.dbNeedsUpgrade(WWApplication.getInstance()) || DatabaseInstaller.isRunning())
    {
      ThreadUtil.sleep(10000);
    }
    WWApplication.getDatabase().execSQL("replace into xmldata (key, xml, timestamp) values (" + DatabaseUtils.sqlEscapeString(key) + "," + DatabaseUtils.sqlEscapeString(xml) + ", " + System.currentTimeMillis() + ")");
  }

  /**
    Retrieve xml from the database, optionally specifying an age value to determine if the xml is too old to bother with.
    @param key      The key to used to uniquely identify the data.
    @param maxAge   The maximum age the cached xml data is allowed to be.  if -1, the maxAge check is not done.
    @return         The cached xml data, or null if not present or if older than maxAge.
  */
  public static String getXMLFromDatabase(String key, long maxAge)
  {
    // A null key is looked up as the empty string, and single quotes in the key are doubled for
    // the SQL literal.
    String xml = null;
    String query = null;
    Cursor cursor = null;
    key = (key == null) ? "" : key;
    try
    {
      query = "select xml, timestamp from xmldata where key='" + key.replaceAll("'", "''") + "'";
      cursor = WWApplication.getDatabase().cursorRawQuery(query);
      if (cursor.moveToFirst())
      {
        if (maxAge == -1)
        {
          Log.d("XMLCACHE", "HIT getXMLFromDatabase: key=" + key);
          xml = cursor.getString(0);
        }
        else
        {
          long ts = cursor.getLong(1);
          // Traced with maxAge 3,600,000 ms: a row written 2 hours ago is stale and gives null,
          // while one written 30 minutes ago is returned. A maxAge of -1 skips the age test.
          if (System.currentTimeMillis() - ts > maxAge)
          {
            Log.d("XMLCACHE", "HIT BUT STALE getXMLFromDatabase: key=" + key);
          }
          else
          {
            Log.d("XMLCACHE", "HIT getXMLFromDatabase: key=" + key);
            xml = cursor.getString(0);
          }
        }
      }
      else
      {
        Log.d("XMLCACHE", "MISS getXMLFromDatabase: key=" + key);
      }
    }
    catch (Exception ex)
    {
      // Query errors are logged and give null, the same as a miss.
      Log.e("WWWebServices", "getXMLFromDatabase: query=" + query, ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
    }
    return xml;
  }

  /**
   * Prefixes the raw, unescaped username and an underscore to the key.
   */
  public static synchronized Object getUserObjectFromDatabase(String key, long maxAge)
  {
    key = WWApplication.getUserState().getUsername() + "_" + key;
    return getObjectFromDatabase(key, maxAge);
  }

  /**
   * Reads a Java-serialized object stored by writeObjectToDatabase. A maxAge of -1 returns the
   * object whatever its age, while logging it as a stale hit. Any exception, including an object
   * that no longer deserializes, gives null.
   */
  public static synchronized Object getObjectFromDatabase(String key, long maxAge)
  {
    Object obj = null;
    String query = null;
    Cursor cursor = null;
    try
    {
      query = "select object, timestamp from object where key='" + String.valueOf(key).replace("'", "''") + "'";
      cursor = WWApplication.getDatabase().cursorRawQuery(query);

      if (cursor.moveToFirst())
      {
        if (maxAge == -1)
        {
          Log.d("XMLCACHE", "HIT BUT STALE getObjectFromDatabase: key=" + key);
          byte[] data = cursor.getBlob(cursor.getColumnIndex("object"));
          ByteArrayInputStream bais = new ByteArrayInputStream(data);
          ObjectInputStream ois = new ObjectInputStream(bais);
          obj = ois.readObject();
          ois.close();
        }
        else
        {
          long ts = cursor.getLong(1);
          if (System.currentTimeMillis() - ts > maxAge)
          {
            Log.d("XMLCACHE", "HIT BUT STALE getObjectFromDatabase: key=" + key);
          }
          else
          {
            Log.d("XMLCACHE", "HIT getObjectFromDatabase: key=" + key);
            byte[] data = cursor.getBlob(cursor.getColumnIndex("object"));
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            obj = ois.readObject();
            ois.close();
          }
        }
      }
      else
      {
        Log.d("XMLCACHE", "MISS getObjectFromDatabase: key=" + key);
      }
    }
    catch (Exception ex)
    {
      Log.e("WWWebServices", "getObjectFromDatabase: query=" + query, ex);
      return null;
    }
    finally
    {
      if (cursor != null) cursor.close();
    }
    return obj;
  }

  /**
   * Uses the same username prefix as getUserObjectFromDatabase, so the two read and write the same
   * rows.
   */
  public static synchronized boolean writeUserObjectToDatabase(String key, Object obj)
  {
    key = WWApplication.getUserState().getUsername() + "_" + key;
    return WWWebServices.writeObjectToDatabase(key, obj);
  }

  /**
   * Serializes obj with Java serialization and replaces the row for key with the bytes and the
   * current time. obj must be Serializable; otherwise the exception is logged and false is
   * returned.
   */
  public static synchronized boolean writeObjectToDatabase(String key, Object obj)
  {
    boolean ret = false;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(obj);
      oos.close();
      ContentValues cv = new ContentValues();
      cv.put("key", key);
      cv.put("object", baos.toByteArray());
      cv.put("timestamp", System.currentTimeMillis());
      WWApplication.getDatabase().replace("object", cv);
      ret = true;
    }
    catch (Exception ex)
    {
      Log.e("WWWebServices", "writeObjectToDatabase", ex);
    }
    return ret;
  }

  /**
   * Fetches the friends profile and, for non-error XML, caches it under FriendsProfile plus the
   * escaped username.
   */
  public boolean GetFriendsProfile()
  {
    final String METHOD_NAME = "GetFriendsProfile";

    boolean ret = false;

    if (cachedHeaders == null)
    {
      cachedHeaders = new ArrayList<BasicNameValuePair>();
      cachedHeaders.add(new BasicNameValuePair("User-Agent", WWWebServices.UserAgent));
      cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
      cachedHeaders.add(new BasicNameValuePair("Cookie", getCookies()));
      cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
      cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
      cachedHeaders.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
      cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
      cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
      cachedHeaders.add(new BasicNameValuePair("Pragma", "no-cache"));
      addAuthorizationHeader(cachedHeaders);
    }

    String url = Host.COMMUNITY.getUrl("/Services/UserServicePage.aspx?method=" + METHOD_NAME);
    Log.d("WWWebServices", "Host: " + url);

    String tmpstr = "xml=";
    tmpstr += "<input></input>";
    tmpstr += "&method=" + METHOD_NAME;
    tmpstr = tmpstr.replace("\"", "%22");
    tmpstr = tmpstr.replace("+", "%2B");
    tmpstr = tmpstr.replace("<", "%3C");
    tmpstr = tmpstr.replace(">", "%3E");
    tmpstr = tmpstr.replace(" ", "%20");
    String result = HTTPUtil.executePostClient(url, tmpstr, cachedHeaders, null);

    if (isResultXMLAndNotError(result))
    {
      writeXMLToDatabase("FriendsProfile" + WWApplication.getUserState().getEscapedUsername(), result);
      ret = true;
    }
    return ret;
  }

  /**
   * Fetches the health-check definitions and caches them under GetHealthyChecks plus the escaped
   * username, where the static getHealthyChecks reads them. A reply must also mention
   * HealthCheckCollection to count.
   */
  public boolean GetHealthyChecks()
  {
    final String METHOD_NAME = "GetHealthyChecks";

    boolean ret = false;
    if (cachedHeaders == null)
    {
      cachedHeaders = new ArrayList<BasicNameValuePair>();
      cachedHeaders.add(new BasicNameValuePair("User-Agent", WWWebServices.UserAgent));
      cachedHeaders.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
      cachedHeaders.add(new BasicNameValuePair("Cookie", getCookies()));
      cachedHeaders.add(new BasicNameValuePair("Accept", "*/*"));
      cachedHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
      cachedHeaders.add(new BasicNameValuePair("Referrer", "WW_Mobile_iPhone"));
      cachedHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
      cachedHeaders.add(new BasicNameValuePair("Connection", "close"));
      cachedHeaders.add(new BasicNameValuePair("Pragma", "no-cache"));
      addAuthorizationHeader(cachedHeaders);
    }

    String url = Host.WWAW_SVCS.getUrl("/httpservices/planmanager/HealthCheckService.aspx?method=GetHealthChecks");
    Log.d("WWWebServices", "Host: " + url);
    StringBuffer bodydata = new StringBuffer();
    bodydata.append("ClientInfo=<ClientInfo type=\"SoftwareApplication\">" + WWWebServices.VERSIONS_XML + "</ClientInfo>");
    bodydata.append("&method=GetHealthChecks");

    String tmpstr = bodydata.toString();
    tmpstr = tmpstr.replace("\"", "%22");
    tmpstr = tmpstr.replace("+", "%2B");
    tmpstr = tmpstr.replace("<", "%3C");
    tmpstr = tmpstr.replace(">", "%3E");
    tmpstr = tmpstr.replace(" ", "%20");
    String result = HTTPUtil.executePostClient(url, tmpstr, cachedHeaders, null);

    if (isResultXMLAndNotError(result) && result.indexOf("HealthCheckCollection") != -1)
    {
      writeXMLToDatabase(METHOD_NAME + WWApplication.getUserState().getEscapedUsername(), result);
      ret = true;
    }
    else
    {
      result = METHOD_NAME + " failed, result=" + (result == null ? "<null>" : result);
      Log.e("WWWebServices", result);
    }
    return ret;
  }

  public void clearCachedHeaders()
  {
    // dropped, not emptied: another request may be sending the old list right now
    if (cachedHeaders != null)
    {
      cachedHeaders = null;
    }
  }

  public static void setGeocodeData(String geocode)
  {
    getState().setGeocodeData(geocode);
  }

  public static String getGeocodeData()
  {
    return getState().getGeocodeData();
  }

  /**
   * Deletes the object row for key, quoting the key the same way getObjectFromDatabase does.
   * Returns what the database helper's delete reports, or false after an SQLiteException.
   */
  public static boolean deleteObjectFromDatabase(String key)
  {
    boolean ret = false;
    try
    {
      ret = WWApplication.getDatabase().delete("object", " key='" + String.valueOf(key).replace("'", "''") + "'");
    }
    catch (SQLiteException ex)
    {
      LogIt.e(WWWebServices.class, ex);
    }
    return ret;
  }

  /**
   * Message text from the last VersionCheckService reply that passed its XML check.
   */
  public static String getVersionMessage() 
  {
    return WWWebServices.versionMessage; 
  }

  /**
   * Copies the reader into a UTF-8 file in the app's files directory, 16,000 characters at a time,
   * replacing any existing file. A null reader returns false without touching the file. The reader
   * itself is left open for the caller.
   */
  public static boolean writeDataToDisk(BufferedReader br, String filename)
  {
    boolean ret = false;
    if (br != null)
    {
      OutputStreamWriter out = null;
      try
      {
        // getFilesDir is the directory that openFileInput reads in readDataFromDisk, so files
        // written here are found there by bare name.
        out = new OutputStreamWriter(new FileOutputStream(getContext().getFilesDir().getAbsolutePath()+File.separator+filename), "UTF-8");
        char[] data = new char[16000];
        int cnt = br.read(data);
        while (cnt != -1)
        {
          out.write(data, 0, cnt);
          cnt = br.read(data);
        }
        out.flush();
        out.close();
        ret = true;
      }
      catch (Exception ex)
      {
        Log.e("WWWebServices", "writeDataToDisk", ex);
      }
      finally
      {
        if (out != null)
        {
          try
          {
            out.close();
          }
          catch (IOException ex)
          {
            Log.e("WWWebServices", "writeDataToDisk close", ex);
          }
        }
      }
    }
    return ret;
    
  }

  /**
   * Reads the data saved in a file on disk.
   * @param filename name of the file to read saved data from.
   * @return and inputstream of the read file. Null if some error occurs.
   */
  public static InputStream readDataFromDisk(String filename)
  {
    // A missing file is logged at info level and gives null; the caller closes the stream it
    // receives.
    FileInputStream inputStream = null;
    Log.d("Favorites", "reading favorites from disk: " + filename);

    try
    {
      inputStream = getContext().openFileInput(filename);
    }
    catch (Exception ex1)
    {
      Log.i("WWWebServices", "readDataFromDisk", ex1);
      inputStream = null;
    }
    return inputStream;
  }

  /**
   * Returns false when the file does not exist or the delete fails.
   */
  public static boolean deleteDataFromDisk(String filename)
  {
    boolean ret = false;
    try
    {
      ret = getContext().deleteFile(filename);
    }
    catch (Exception ex)
    {
      Log.i("WWWebServices", "deleteDataFromDisk", ex);
    }
    return ret;
  }

  /**
   * Version text used in the User-Agent. The version XML reads the installed version from
   * DeviceUtil instead.
   */
  public static void setAppVersion(String versionCode)
  {
    getState().setAppVersion(versionCode);
  }

  public static String getAppVersion()
  {
    return getState().getAppVersion();
  }

  /**
   * Joins the first two dot-separated parts with the third, or with 1 when there is no third:
   * 3.2.5 gives 325 and 3.2 gives 321. A version with no dot throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getAppVersionWithoutPeriods()
  {
    String versionCode = DeviceUtil.getAppVersion(WWWebServices.getContext());
    String[] arr = versionCode.split("\\.");
    String versionCodeNoPeriod = arr[0] + arr[1] + (arr.length > 2 ? arr[2] : "1");
    return versionCodeNoPeriod;
  }

  /**
   * Request kinds, each with a display name and a numeric code. toString returns the code, so
   * concatenating a constant into a string yields its number.
   */
  public enum WebServiceRequests
  {
    /**
     * Codes run from 1 to 61 without gaps. Display names match the constant names except for
     * loadFavorites, whose name is LoadFavorites.
     */
    LoginService("LoginService", 1), Logout("Logout", 2), LoadFeaturedRecipes("LoadFeaturedRecipes", 3), LoadLargeImagesFeaturedRecipes("LoadLargeImagesFeaturedRecipes", 4), LoadArticles("LoadArticles", 5), LoadSuccessStories("LoadSuccessStories", 6), getVersionInfo("getVersionInfo", 7), getClientInfo("getClientInfo", 8), LoadMediumImagesFeaturedRecipes("LoadMediumImagesFeaturedRecipes", 9), FirstLoad("FirstLoad", 10), LoadLargeImagesArticles("LoadLargeImagesArticles", 11), LoadLargeImagesSuccessStories("LoadLargeImagesSuccessStories", 12), FirstLoadSS("FirstLoadSS", 13), GetTrackerDay("GetTrackerDay", 14), GetLightTrackerWeek("GetLightTrackerWeek", 15), loadFavorites("LoadFavorites", 16), RecentlyAddedItems("RecentlyAddedItems", 17), GetTrackerInfo("GetTrackerInfo", 18), SetTrackerFood("SetTrackerFood", 19), SetTrackerMeal("SetTrackerMeal", 20), SetTrackerRecipe("SetTrackerRecipe", 21), SetTrackerActivity("SetTrackerActivity", 22), SetHealthyChecks("SetHealthyChecks", 23), SaveMemberFoods("SaveMemberFoods", 24), GetTrackerRecipe("GetTrackerRecipe", 25), GetTrackerMeal("GetTrackerMeal", 26), GetTrackerFood("GetTrackerFood", 27), GetWeightTrackerData("GetWeightTrackerData", 28), GetWeightTrackerMilestones("GetWeightTrackerMilestones", 29), SetFavoriteFood("SetFavoriteFood", 30), SetFavoriteRecipe("SetFavoriteRecipe", 31), SetFavoriteMeal("SetFavoriteMeal", 32), SetWeightCriteria("SetWeightCriteria", 33), SetGoalWeight("SetGoalWeight", 34), GetPhotoGallery("GetPhotoGallery", 35), GetWallThreads("GetWallThreads", 36), GetUserProfile("GetUserProfile", 37), SetUserStatus("SetUserStatus", 38), GetSharedRecipes("GetSharedRecipes", 39), GetWallThreadsReplies("GetWallThreadsReplies", 40), PostWallThread("PostWallThread", 41), GetFriendsProfile("GetFriendsProfile", 42), GetHealthyChecks("GetHealthyChecks", 43), SetFavoriteActivity("SetFavoriteActivity", 44), GetTrackerActivity("GetTrackerActivity", 45), SubscribeNewsletter("SubscribeNewsletter", 46), GetImageUrl("GetImageUrl", 47), UploadImage("UploadImage", 48), GetMeetingFinder("GetMeetingFinder", 49), GetGeoCode("GetGeoCode", 50), SaveDeviceInfo("SaveDeviceInfo", 51), DeleteMyProfilePhoto("DeleteMyProfilePhoto", 52), GetCurrentWeights("GetCurrentWeights", 53), GetMemberFoods("GetMemberFoods", 54), DatabaseUpdate("DatabaseUpdate", 55),
    SetLosingMaintenance("SetLosingMaintenance", 56), SetTrackingFilling("SetTrackingFilling", 57), SetPointsAdjustment("SetPointsAdjustment", 58), MonthlyPass("MonthlyPass", 59), CMXUserInfo("CMXUserInfo", 60),
    FeatureConfig("FeatureConfig", 61);

    /** Code value of the request. */
    private int code;

    /**
     * Display name returned by getName and getNameFromValue.
     */
    private String name;

    /** Map to hold the value / enumeration mapping. */
    private static Map<Integer, WebServiceRequests> hash;

    /**
     * Runs once when the enum class initializes, after all constants exist, so values() is
     * complete when the map is filled. The TLS setup below therefore happens the first time
     * anything touches this enum, not when the outer class loads.
     */
    static
    {
      // Trust everyone in non production
      if (!Env.isProduction())
      {
        // Runs only outside production. The socket factory change applies to every
        // HttpsURLConnection opened afterwards in the process, since the default factory is
        // static.
        trustEveryone();
      }
      // Every code is unique, so each put adds a new key and the map ends up holding all 61
      // constants.
      hash = new HashMap<Integer, WebServiceRequests>();
      for (WebServiceRequests dt : WebServiceRequests.values())
      {
        hash.put(dt.getValue(), dt);

      }
    }

    WebServiceRequests(String webServiceName, int value)
    {
      this.code = value;
      this.name = webServiceName;
    }

    public int getValue()
    {
      return this.code;
    }
    
    public String getName() 
    {
      return this.name;
    }

    @Override
    public String toString()
    {
      // Returns the code, not the constant name: GetTrackerDay.toString() gives "14".
      return String.valueOf(this.code);
    }
    /**
     * A code with no constant makes hash.get return null, and calling getName on it throws
     * NullPointerException.
     */
    public static String getNameFromValue(int value)
    {
      WebServiceRequests req = hash.get(value);
      return req.getName();
    }
  }

  /**
   * Fills only Id, Name, Dirty and Duration. Dirty is the text form of the DirtyState value, and
   * Utils.convertDurationToTimeString turns the minutes count into a time string. Referrer and the
   * other fields keep ActivityItemEntry's defaults.
   */
  public static ActivityItemEntry getActivityWebServiceParams(long activityId, String activityName, int duration, Globals.DirtyState state)
  {
    ActivityItemEntry item = new ActivityItemEntry();
    item.Id = activityId;
    item.Name = activityName;
    item.Dirty = "" + state;

    String strMinutes = String.valueOf(duration);
    item.Duration = Utils.convertDurationToTimeString(strMinutes);
    return item;
  }
}
