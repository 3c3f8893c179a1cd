package com.belvarex.mobile.net;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratanex.util.Base64;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Env;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.XmlUtil;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WWWebServices {

    public static String LoginStatus;

    public static String wirelessAuthHeader;

    public static String UserAgent = "";

    public static String userInfoMessage = "";

    private List<BasicNameValuePair> cachedHeaders;

    /**
     * Shares its name with the static String field above. A bare LoginStatus in an expression
     * means the field.
     */
    public class LoginStatus {

        public int LoginStatus = -1;
        public int RBStatus = -1;
        public int LockingStatus = 1;

        public List<LoginRole> Roles = new ArrayList<WWWebServices.LoginRole>();

        public String Message = "";
    }

    public class IdEntry extends ItemEntry {

        public String username;

        public String Referrer = "";
    }

    public boolean GetTrackerActivityEntry(IdEntry params) {
        boolean success = true;
        // Headers are built once and reused, including the Cookie value read at that moment.
        // UserInfoService drops this list so the next call rebuilds it with the fresh login
        // cookies.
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
        // The method parameter is appended after encoding so that its "&" and "=" stay literal
        // form separators.
        tmpstr = tmpstr + "&method=GetActivityDetails";
        List<BasicNameValuePair> resultheaders = new ArrayList();
        String result = HTTPUtil.executePostClient(httpURL, tmpstr, this.cachedHeaders, resultheaders);
        // An empty response still returns true but stores no tracker data. Any "<Error>" text
        // anywhere in a non-empty response returns false.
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
     * Returns true without any request for non-subscribers. Returns false when nothing usable was
     * loaded or any exception is thrown.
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
            // The time part is always the literal T00:00:00. Only the date comes from the device
            // clock and default time zone.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");
            tmpstr = (tmpstr + "") + df1.format(new Date());
            tmpstr = tmpstr + "</RequestedDate>>";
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
            do {
                counts--;
                resultheaders = new ArrayList();
                result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
                Log.v("UserInfoService-url", httpURL);
                Log.v("UserInfoService-body", tmpstr);
                Log.v("UserInfoService-headers", String.valueOf(headers.size()));
                Log.v("UserInfoService-resultheaders", String.valueOf(resultheaders.size()));
                Log.v("UserInfoService-result", result);
                // An attempt counts as success only when the response has no Error element.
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
            // Forces GetTrackerActivityEntry to rebuild its headers with the cookies set below.
            if (this.cachedHeaders != null) {
                this.cachedHeaders.clear();
                this.cachedHeaders = null;
            }
            // Cookies come only from the headers of the last attempt.
            setCookies(resultheaders);
            if (!success) {
                // Offline, fall back to the copy cached under the same key written below. The
                // 86400000 passed is 24 hours in milliseconds. When online, a failed call yields
                // null and nothing is loaded.
                if (!EnvUtil.hasConnectivity(getContext())) {
                    result = getXMLFromDatabase("getClientInfo" + WWApplication.getUserState().getEscapedUsername(), 86400000);
                } else {
                    Log.d("LOGIN", "UserInfoService call failed: " + result);
                    result = null;
                }
            } else if (isResultXMLAndNotError(result)) {
                // Only a successful, well-formed response replaces the cached copy.
                writeXMLToDatabase("getClientInfo" + WWApplication.getUserState().getEscapedUsername(), result);
            }
            if (isResultXMLAndNotError(result)) {
                loaded = true;
                if (WWApplication.getMemberUser() == null) {
                    WWApplication.setMemberUser(new WWMemberUser());
                }
                tmpstr = Utils.getXMLElement(result, "MemberNumber");
                // No MemberNumber means the user is treated as a visitor, and none of the member
                // fields or saved login preferences are touched.
                if (tmpstr.equals("")) {
                    WWApplication.getUserState().setUserType("Visitor");
                    WWApplication.getUserState().setLoginStaleDate(null);
                } else {
                    WWMemberUser user;
                    String memberNumber;
                    String disableManualActivityTracking;
                    // The DOM parse serves only the two XmlUtil lookups for alias and push
                    // eligibility. All other fields are read with the string helpers.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    // Never load external entities referenced by the response
                    builder.setEntityResolver(new EntityResolver() {
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    Document dom = builder.parse(new InputSource(new ByteArrayInputStream(result.getBytes("utf-8"))));
                    Element root = dom.getDocumentElement();
                    user = WWApplication.getMemberUser();
                    memberNumber = Utils.getXMLValue(tmpstr);
                    WWApplication.getMemberUser().setMemberNumber(memberNumber);
                    user.setFirstName(Utils.getXMLValue(Utils.getXMLElement(result, "FirstName")));
                    // A missing or non-numeric value throws NumberFormatException, which is caught
                    // below and returns false. Fields already set on the user stay set, and the
                    // preferences are not written.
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
                    tmpstr = Utils.getXMLElementValue(result, "NPPAcceptStatus");
                    // Left unchanged when the response omits the status, so an earlier value
                    // survives.
                    if (!StringUtil.isEmpty(tmpstr)) {
                        user.setNPPAccepted(Boolean.parseBoolean(tmpstr));
                    }
                    user.setAlias(XmlUtil.getElementText(root, "MemberMobileAlias"));
                    // Push needs both the server flag and push being active for the current
                    // locale.
                    user.setPushEligible(Boolean.parseBoolean(XmlUtil.getElementText(root, "MemberMobileAlertsEligible")) && LocaleUtil.isPushActive());
                    disableManualActivityTracking = Utils.getXMLElement(result, "DisableManualActivityTracking");
                    user.setIsManualActivityTrackingDisabled(Boolean.parseBoolean(Utils.getXMLValue(disableManualActivityTracking)));
                    String activeLinkString = Utils.getXMLElement(result, "IsALSubscriber");
                    user.setIsActiveLink(Boolean.parseBoolean(Utils.getXMLValue(activeLinkString)));
                    String lastActiveLinkSyncDateString = Utils.getXMLElement(result, "LastALSyncDate");
                    user.setLastActiveLinkSyncDate(Utils.getXMLDate(lastActiveLinkSyncDateString));
                    // Reached only after every field parsed. These keys use the raw username,
                    // while the database cache key above uses the escaped one.
                    SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName() + ".preferences", 0);
                    SharedPreferences.Editor prefsed2 = prefs.edit();
                    prefsed2.putString("loginCookie" + WWApplication.getUserState().getUsername(), getAuthCookie());
                    // LoginStatus here is the static String field, not the inner class of the same
                    // name. In an expression, the variable name takes precedence.
                    prefsed2.putString("loginStatus" + WWApplication.getUserState().getUsername(), getLoginCookie(LoginStatus));
                    prefsed2.putString("loginService" + WWApplication.getUserState().getUsername(), WWApplication.getUserState().getServiceToken());
                    prefsed2.putBoolean("loginCompleted" + WWApplication.getUserState().getUsername(), true);
                    // commit writes synchronously, so the values are on disk before the method
                    // returns.
                    prefsed2.commit();
                    // Current weights are fetched only when the start weight is exactly zero.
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
     * Outside PSQA the Authorization header is always added with an empty value. In PSQA the Basic
     * value is encoded once, kept in the static field and reused.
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
}
