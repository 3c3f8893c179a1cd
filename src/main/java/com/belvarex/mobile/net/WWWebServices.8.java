package com.belvarex.mobile.net;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.MapBuilder;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.DatabaseHelper;
import com.belvarex.mobile.db.ModelFactory;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.net.entry.GetFoodEntry;
import com.belvarex.mobile.net.entry.LoginEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class WWWebServices {

    /**
     * Shared by all instances; MemberFoods callers spin on it.
     */
    private static boolean memberFoodsIsUpdating = false;

    public static String UserAgent = "";
    public static String LoginStatus;

    /**
     * Request headers reused by MemberFoods
     **/
    private List<BasicNameValuePair> cachedHeaders = null;

    public static LoginStatus mLoginStatus;

    /**
     * A value of -1 stays when the server reply lacks that element.
     */
    public class LoginStatus {

        public int LoginStatus = -1;
        public int RBStatus = -1;
        public int LockingStatus = 1;
        public List<LoginRole> Roles = new ArrayList<LoginRole>();
        public String Message = "";
    }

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
        // The body is percent-encoded by hand; '&' and '=' are left as they are so they still
        // split the form fields. For example, <User type="User"> is sent as
        // %3CUser%20type=%22User%22%3E.
        tmpstr = tmpstr.replace("\"", "%22");
        // A space in the username or password has already become '+' through URLEncoder, so here
        // it goes out as %2B. '%' is not escaped, so the %xx sequences from URLEncoder pass
        // through unchanged.
        tmpstr = tmpstr.replace("+", "%2B");
        tmpstr = tmpstr.replace("<", "%3C");
        tmpstr = tmpstr.replace(">", "%3E");
        tmpstr = tmpstr.replace(" ", "%20");
        tmpstr = tmpstr.replace("[", "%5B");
        tmpstr = tmpstr.replace("]", "%5D");

        List<BasicNameValuePair> responseheaders = new ArrayList<BasicNameValuePair>();

        String data;
        try {
            // Any exception from the post returns false, leaving the user state and mLoginStatus
            // untouched.
            data = HTTPUtil.executeSecurePost(httpURL, tmpstr, headers, responseheaders);
        } catch (Exception e) {
            return result;
        }

        if (isResultXMLAndNotError(data)) {

            // Cookies are stored and the service token cleared before roles are read. A login with
            // no etools or online role therefore ends with an empty token.
            setCookies(responseheaders);
            WWApplication.getUserState().setServiceToken("");

            // A new status is made for each XML reply. Elements that are absent keep the defaults
            // -1, -1 and 1.
            mLoginStatus = new LoginStatus();

            tmpstr = Utils.getXMLElementValue(data, LoginStatus);
            if (!tmpstr.equals("")) {
                // parseInt throws on non-numeric content, and nothing here catches it, so the
                // exception leaves this method.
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
            // Success needs both a non-empty Roles element and LoginStatus == 1. Otherwise the
            // method returns false, even though the cookies were already stored and mLoginStatus
            // was filled in.
            if (!TextUtils.isEmpty(tmpstr) && mLoginStatus.LoginStatus == 1) {
                result = true;
                // The defaults are reset before the roles are read, so a reply without etools,
                // online or registered leaves a Visitor.
                WWApplication.getUserState().setUserType("Visitor");
                WWApplication.getUserState().setUserRole("");
                WWApplication.getUserState().setHasMonthlyPass(false);
                String wrkstr = Utils.getXMLElement(tmpstr, "Role");
                // The loop ends only when getXMLElement returns an empty string, so each pass must
                // cut the Role it has just read out of tmpstr.
                while (!wrkstr.equals("")) {
                    tmpstr = Utils.cutXMLElement(tmpstr, "Role");
                    LoginRole wrkRole = new LoginRole();
                    // A missing or non-numeric Id throws out of the method partway through the
                    // roles.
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

                        // Creates a member user only when none exists, keeping an existing one.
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
     * Returns the first stored cookie that contains search, or "" when none matches or there are
     * no cookies.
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
     * Synchronized on the class, so only one favorites load runs at a time. Returns true only if
     * the file is read back and both the parse and the update script succeed. Exceptions are
     * logged and give false.
     */
    public static synchronized boolean loadFavorites() {
        boolean res = false;

        // The username becomes part of a file name and a preference key, so '*' and '/' are
        // removed. For example, "a/b*" becomes "ab".
        String username = WWApplication.getUserState().getUsername().replace("*", "");
        username = username.replace("/", "");
        BufferedReader reader = null;
        InputStream is = null;

        SharedPreferences appPrefs = getContext().getSharedPreferences(getContext().getPackageName() + ".preferences", android.content.Context.MODE_PRIVATE);
        try {

            Log.d("Favorites", "WWWebServices.loadFavorites for " + WWApplication.getUserState().getUsername() + ": " + (is != null ? "<in cache>" : "<no cache>"));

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
                    // The refresh time is recorded only after the file is written, so a failed
                    // download does not count as a refresh.
                    if (writeDataToDisk(reader, username + "_favs.xml")) {
                        // Successfully wrote favorites to disk
                        SharedPreferences.Editor prefsed = appPrefs.edit();
                        prefsed.putLong(username + "_lastFavsRefresh", System.currentTimeMillis());
                        prefsed.commit();
                    } else {
                        //error so return false
                        Log.e("Favorites", "Failed to write XML to disk");
                        // The finally block below still closes the reader on this return.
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
                    // A failed parse makes the result false, but the update script below still
                    // runs.
                    if (!parser.parseDocument(is)) {
                        res = false;
                    }
                    // The script gets the username as stored, not the stripped form used for the
                    // file name.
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
     * Pages through GetFoods results, moving the offset by max each round. It stops when a page
     * brings zero items, a request or parse fails, or connectivity is lost. The return value
     * reflects the last page.
     */
    public boolean MemberFoods(GetFoodEntry params) {

        // Only a single thread at a time is allowed to run MemberFoods.
        while (WWWebServices.memberFoodsIsUpdating) {
            Thread.yield();
        }
        try {
            WWWebServices.memberFoodsIsUpdating = true;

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

                // The headers are built once per instance and reused on later calls. The Cookie
                // value is the one read when they were first built.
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
                // ResultOffset and MaxRecords must be integer strings. A parse failure is caught
                // below and the method returns false.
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
                // requestStr holds everything up to LastUpdateDate. Each page appends only
                // MaxRecords and ResultOffset and closes SearchCriteria.
                requestStr = xmlReq.toString();

                long startTime = System.currentTimeMillis();
                do {

                    // With no connectivity the loop ends, keeping the previous page's result. On
                    // the first pass that result is false.
                    if (!EnvUtil.hasConnectivity(getContext())) {
                        break;
                    }

                    Log.d("MemberFoods", "LastUpdateDate=" + lastUpdateDate + ";offset=" + offset + ";max=" + max);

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
                    // This is the same hand encoding as the login body, without the brackets. For
                    // example, <MaxRecords>100</MaxRecords> becomes
                    // %3CMaxRecords%3E100%3C/MaxRecords%3E.
                    requestStrTmp = requestStrTmp.replace("\"", "%22");
                    requestStrTmp = requestStrTmp.replace("+", "%2B");
                    requestStrTmp = requestStrTmp.replace("<", "%3C");
                    requestStrTmp = requestStrTmp.replace(">", "%3E");
                    requestStrTmp = requestStrTmp.replace(" ", "%20");

                    // Reset here so that a null stream counts as a failure and ends paging.
                    result = false;
                    is = HTTPUtil.executePostClientInputStream(httpURL, requestStrTmp, cachedHeaders, null);
                    if (is != null) {
                        result = true;
                        // Write data to database
                        try {
                            DatabaseHelper db = WWApplication.getDatabase();
                            DataUpdateSAXParser parser = new DataUpdateSAXParser(getContext(), db, ModelFactory.Type.ITEM);
                            if (parser.parseDocument(is)) {
                                // This page's count drives the loop condition, so a page with zero
                                // items stops paging.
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
                    // For example, offset 0 with max 100 requests 100, then 200, on the following
                    // pages.
                    offset += max;
                } while (newItemCount > 0 && result);

            } catch (Exception ex) {
                Log.e("WWWebServices", "MemberFoods exception; ", ex);
            }

            return result;
        } finally {
            // The flag is cleared on every exit, including exceptions, so threads waiting in the
            // loop above are released.
            WWWebServices.memberFoodsIsUpdating = false;
        }
    }


}
