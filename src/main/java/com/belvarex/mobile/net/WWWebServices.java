package com.belvarex.mobile.net;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.Constants;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.legacy.WWMilestone;
import com.belvarex.mobile.net.model.JsonModel;
import com.belvarex.mobile.net.model.LightTrackerWeek;
import com.belvarex.mobile.net.model.TrackerDay;
import com.belvarex.mobile.state.WWTrackerState;
import com.belvarex.mobile.state.WWWebServicesState;
import com.belvarex.mobile.util.LocaleUtil;
import java.io.File;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.message.BasicNameValuePair;

public class WWWebServices {

    public class LoginStatus {
        public int LoginStatus = -1;
        public int RBStatus = -1;
        public int LockingStatus = 1;
        public List<LoginRole> Roles = new ArrayList<LoginRole>();
        public String Message = "";
    }

    public static final String TAG = WWWebServices.class.getCanonicalName();

    private static int lastCommandCompleted = 0;
    private static String PhotoGalleryXML = "";
    private static String WallThreadsReplies = "";
    public static String userInfoMessage = "";

    public static LoginStatus mLoginStatus;

    /**
     * 64800000 ms is 18 hours.
     */
    public static long LOGIN_COOKIE_MILLIS = 64800000L;

    public static String ASPXAUTH;
    public static String AUTOLOGIN;
    public static String LoginStatus;
    public static String MVal;
    public static String Pdainfo;
    public static String WWTracking;
    public static String BelvaRexCorp;

    public static String wirelessAuthHeader;

    /**
     * Sets the locale-specific cookie names. French Canada and French Belgium add a suffix to
     * every name except LoginStatus, which is the same in all three branches.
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

    private static boolean memberFoodsIsUpdating;

    private static String versionStatus = "";
    private static String versionMessage = "";

    public static String UserAgent = "";

    public static String VERSIONS_XML = "<Versions><ApplicationVersion type=\"ApplicationVersion\"><AppID>70</AppID><VersionID>"+getAppVersionWithoutPeriods()+"</VersionID><VersionDescription>Android Application</VersionDescription><Major>"+WWApplication.MAJOR_VERSION+"</Major><Minor>"+WWApplication.MINOR_VERSION+"</Minor><Build>"+WWApplication.BUILD_NUMBER+"</Build><VersionDescription>Android Tracker App</VersionDescription></ApplicationVersion></Versions>";
    /**
     * Same as VERSIONS_XML except that <Build> is empty.
     */
    public static String CHECKVERSIONS_XML = "<Versions><ApplicationVersion type=\"ApplicationVersion\"><AppID>70</AppID><VersionID>"+getAppVersionWithoutPeriods()+"</VersionID><VersionDescription>Android Application</VersionDescription><Major>"+WWApplication.MAJOR_VERSION+"</Major><Minor>"+WWApplication.MINOR_VERSION+"</Minor><Build></Build><VersionDescription>Android Tracker App</VersionDescription></ApplicationVersion></Versions>";
    public static String SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>"+VERSIONS_XML+"</SoftwareApplication>";
    public static String VERSION_SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>"+CHECKVERSIONS_XML+"</SoftwareApplication>";

    /**
     * The SOFTWARE_* strings embed the VERSIONS strings, so those must be rebuilt first.
     */
    public static void setXMLVersionInfo() {
        VERSIONS_XML = "<Versions><ApplicationVersion type=\"ApplicationVersion\"><AppID>70</AppID><VersionID>"+getAppVersionWithoutPeriods()+"</VersionID><VersionDescription>Android Application</VersionDescription><Major>"+WWApplication.MAJOR_VERSION+"</Major><Minor>"+WWApplication.MINOR_VERSION+"</Minor><Build>"+WWApplication.BUILD_NUMBER+"</Build><VersionDescription>Android Tracker App</VersionDescription></ApplicationVersion></Versions>";
        CHECKVERSIONS_XML = "<Versions><ApplicationVersion type=\"ApplicationVersion\"><AppID>70</AppID><VersionID>"+getAppVersionWithoutPeriods()+"</VersionID><VersionDescription>Android Application</VersionDescription><Major>"+WWApplication.MAJOR_VERSION+"</Major><Minor>"+WWApplication.MINOR_VERSION+"</Minor><Build></Build><VersionDescription>Android Tracker App</VersionDescription></ApplicationVersion></Versions>";
        SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>"+VERSIONS_XML+"</SoftwareApplication>";
        VERSION_SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>"+CHECKVERSIONS_XML+"</SoftwareApplication>";
    }

    /**
     * The new state must be registered before the two setter calls below. They re-enter this
     * method through getTodayTrackerDay and getTodayTrackerWeek (the lock is reentrant), and
     * without the stored state they would recurse without end. As written, each call writes the
     * state's own value back and syncs application state.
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

    private static synchronized WWWebServicesState getState() {
        WWWebServicesState state = WWApplication.getState().get(WWWebServicesState.class);
        if (state == null) {
            state = new WWWebServicesState();
            WWApplication.getState().set(WWWebServicesState.class, state);
        }
        return state;
    }

    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both values are held in long before multiplying, so the byte total cannot overflow int.
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks*blockSize;
    }

    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    public static long getTotalExternalMemorySize() {
        // Returns 0 unless the state is exactly MEDIA_MOUNTED, so read-only media also count as 0.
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

    public static void setUserAgent () {
        // This queries both file systems each time it is called.
        UserAgent = "Mozilla/5.0 (Android; (OS " + Build.VERSION.RELEASE
                + ") (IM " + getInternalMemory() + ") (EM " + getExternalMemory()
                + ") (Build " + Build.DISPLAY + ") (Model " + Build.MODEL + ")  (Brand "
                + Build.BRAND + ")) WW_Mobile_Android/" + getAppVersion();
    }

    public static String formatSize(long size) {
        String suffix = null;

        // The result steps through KB and then MB at most, using integer division. For example,
        // 1536 gives 1 KB, and 5368709120 gives 5120 MB, printed with locale digit grouping.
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
     * Returns null if the constructor throws, so callers must check for null.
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

    private WWWebServices() {
        setXMLVersionInfo();
        setUserAgent();
    }

    public static int postCommand(WWCommand command) {
        return WWThreadPoolExecutor.getInstance().execute(new WebServiceRequest(null, command));
    }

    public static void setMapData(String mapData) {
        getState().setMapData(mapData);
    }

    public static String getMapData() {
        return getState().getMapData();
    }

    public static void setImageRequestData(String imageRequestData) {
        getState().setImageRequestData(imageRequestData);
    }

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

    public static String getTrackerData() {
        return getState().getTrackerData();
    }

    public static boolean updateTrackerDay(String date) {
        try {
            boolean ret = false;
            // The cache keys are "GetTrackerDay_" or "GetLightTrackerWeek_" plus the escaped
            // username and the date. Entries older than 900000 ms (15 minutes) are not used. Both
            // day and week must be found, or the method returns false and today's state is left
            // unchanged.
            TrackerDay day = JsonModel.fromJson((String) getObjectFromDatabase("GetTrackerDay_"
                    + WWApplication.getUserState().getEscapedUsername() + "_" + date, 900000L), TrackerDay.class);
            LightTrackerWeek week = JsonModel.fromJson((String) getObjectFromDatabase("GetLightTrackerWeek_"
                    + WWApplication.getUserState().getEscapedUsername() + "_" + date, 900000L), LightTrackerWeek.class);
            if (day != null && week != null) {
                setTodayTrackerDay(day);
                setTodayTrackerWeek(week);
                try {
                    // Only days before now update the member's food system
                    if (new Date().after(Constants.SIMPLE_DATE_FORMAT.parse(date))) {
                        WWApplication.getMemberUser().setFoodSystem(day.FoodSystem);
                    }
                } catch (ParseException e) {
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
            // Runs on every path, including failures and the early return.
            WWApplication.getState().sync();
        }
    }

    public static String getTrackerWeightData() {
        return getState().getWeightTrackerData();
    }

    public static void setTrackerWeightData(String trackerweightdata) {
        getState().setWeightTrackerData(trackerweightdata);
    }

    public static List<WWMilestone> getTrackerMilestones(String username) {
        // 3600000 ms is one hour. Returns null when no fresh cached data exists.
        String data = getXMLFromDatabase("Milestones" + username, 3600000L);
        return data != null ? getMilestones(data) : null;
    }

    public static String getUserProfile(String username) {
        // 600000 ms is ten minutes.
        return getXMLFromDatabase("UserProfile" + username, 600000L);
    }

    public static String getHealthyChecks() {
        return getXMLFromDatabase("GetHealthyChecks" + WWApplication.getUserState().getEscapedUsername(), 3600000L);
    }

    public static int getLastCommandCompleted() {
        return lastCommandCompleted;
    }

    public static void setLastCommandCompleted(int comm) {
        lastCommandCompleted = comm;
    }

    private List<BasicNameValuePair> cachedHeaders;

    public void updateCookies(List<BasicNameValuePair> responseHeaders) {
        if (cachedHeaders != null) {
            cachedHeaders.clear();
            cachedHeaders = null;
        }

        // The cookie name fields depend on locale and stay null until CookieCalls runs. It must
        // run before any name comparison.
        CookieCalls();

        String wrkstr;
        for (int i = 0; i < responseHeaders.size(); i++) {
            if (responseHeaders.get(i).getName().equalsIgnoreCase("set-cookie")) {
                wrkstr = responseHeaders.get(i).getValue();
                // Keeps the text up to and including the first ';', so "A=1; path=/" is stored as
                // "A=1;" and attributes are dropped. The value must contain a ';' with an '='
                // before it, or the substring calls below throw.
                wrkstr = wrkstr.substring(0, wrkstr.indexOf(";") + 1);
                String namestr = wrkstr.substring(0, wrkstr.indexOf("="));
                if (namestr.equals(WWWebServices.ASPXAUTH)) {
                    WWApplication.getUserState().setUserType("Subscriber");
                    WWApplication.getUserState().setLoginStaleDate(System.currentTimeMillis());
                }
                // AUTOLOGIN cookies and names starting with "BIGi" are never stored. A name
                // already in the list is replaced in place, keeping its position. A new name is
                // appended. This method does not sync application state; setCookies does.
                if (!namestr.equals(AUTOLOGIN)) {
                    if (!namestr.startsWith("BIGi")) {
                        boolean found = false;
                        List<String> list = getState().getCookies();
                        if (list == null) {
                            list = new ArrayList<String>();
                            getState().setCookies(list);
                        }
                        String wrkstr2;
                        for (int j = 0; j < list.size(); j++) {
                            wrkstr2 = list.get(j);
                            if (wrkstr2.substring(0, wrkstr2.indexOf("=")).equals(namestr)) {
                                list.set(j, wrkstr);
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            continue;
                        list.add(wrkstr);
                        getState().dirty();
                    }
                }
            }
        }
    }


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
            		// The copy under the MVal name is made only when LoginStatus is inserted as a
            		// new entry. Replacing an existing entry in the loop below leaves any MVal
            		// copy as it was.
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
                                getState().dirty();
                                found = true;

                                break;
                            }
                        }
                        if (found)
                            continue;
                        boolean done = false;
                        for (int j = 0; j < list.size(); j++) {
                            // This compares the new name against whole stored entries
                            // ("name=value;"), ignoring case. The new cookie goes in front of the
                            // first entry that sorts after it, so the list stays roughly
                            // alphabetical.
                            if (namestr.compareToIgnoreCase(list.get(j)) < 0) {
                            	if (namestr.equals(LoginStatus))
                            	{
                            		// Also keep a copy of the LoginStatus cookie under the MVal name
                            		String buffer = wrkstr.replace(LoginStatus, MVal);
                            		list.add(j, buffer);
                            	}

                                	list.add(j, wrkstr);
                                	getState().dirty();
                                	done = true;
                                	break;
                            }
                        }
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
        WWApplication.getState().sync();
    }

    public static String getCookies() {
        String result = "";
        String wrkstr;
        List<String> list = getState().getCookies();
        for (int i = 0; list != null && i < list.size(); i++) {
            wrkstr = list.get(i);
            // Stored entries already end in ';', so the result reads like a Cookie header, for
            // example "A=1; B=2;". A null list gives "".
            result += " " + wrkstr;
        }
        return result.trim();
    }

    public static String getLoginCookies() {
        String result = "";
        String wrkstr;
        List<String> list = getState().getCookies();
        CookieCalls();

        // Keeps only stored entries whose name matches one of the six locale-specific names set by
        // CookieCalls. The full stored entry is appended.
        for (int i = 0; list != null && i < list.size(); i++) {
            wrkstr = list.get(i);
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

    public String getCookiesSetEntry() {
        String result = "";
        String wrkstr;
        List<String> list = getState().getCookies();
        if (list != null && list.size() > 0) {
            // Joins the middle entries first, then the first entry, then the last. For example,
            // [a, b, c, d] gives "b c a d".
            for (int i = 1; i < list.size() - 1; i++) {
                wrkstr = list.get(i);
                result += " " + wrkstr;
            }
            result += " " + list.get(0);
            result += " " + list.get(list.size() - 1);
        }
        return result.trim();
    }

    public static String getAuthCookie() {

        CookieCalls();
        String result;
        List<String> list = getState().getCookies();
        if (list != null) {
            for (String item: list) {
                if (item.contains(ASPXAUTH)) {
                    // The entry is "name=value;". Splitting at the first '=' keeps any '=' in the
                    // value, and the last character, the ';', is cut off. For example,
                    // ".ASPXAUTH=abc;" gives "abc". Returns "" when the list is null or holds no
                    // matching entry.
                    result = item.split("=", 2)[1];
                    result = result.substring(0, result.length() - 1);
                    return result;
                }
            }
        }
        return "";
    }

    public void clearCookies() {
        // A null list reads as empty in getCookies. The next updateCookies or setCookies call
        // creates a fresh list.
        getState().setCookies(null);
        getState().dirty();
    }

    // Installs a TLS socket factory that uses the platform's default trust managers
    private static void trustEveryone() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key and trust managers mean the platform defaults are used. If setup fails,
            // only the stack trace is printed and the existing default factory stays in place.
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
