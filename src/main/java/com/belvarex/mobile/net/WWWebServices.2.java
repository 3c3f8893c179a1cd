package com.belvarex.mobile.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Shared client for the form-encoded XML services. Each call assembles a body, percent-encodes it,
 * posts it and reduces the reply to a status code or a flag.
 */
public class WWWebServices {
	/**
	 * Static, so every instance shares the outcome of the most recent version check.
	 */
	private static String versionStatus = "";
	private static String versionMessage = "";

	public static String UserAgent = "";
	public static String SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>" + VERSIONS_XML + "</SoftwareApplication>";
	public static String VERSION_SOFTWARE_APPLICATION_XML = "<SoftwareApplication><AppID>70</AppID><Description>Android Application</Description>" + CHECKVERSIONS_XML + "</SoftwareApplication>";

	/**
	 * Non-static inner class, so creating one needs an enclosing WWWebServices instance. An empty
	 * Referrer makes the calls send the default "WW_Mobile_iPhone".
	 */
	public class IdEntry extends ItemEntry {
		public String username;
		public String Referrer = "";
	}
	/**
	 * Adjustments default to "0", so a field left unset is sent as a zero adjustment.
	 */
	public class PointsEntry extends ItemEntry {
		public String DPT = "0";
		public String WPA = "0";
		public String Referrer = "";
	}

	/**
	 * Returns the server's numeric status, or -1 when the reply is not usable XML, reports an
	 * error or has a non-numeric status.
	 */
	public int VersionCheckService(){
		String result;
		int res = -1;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent",UserAgent));
		headers.add(new BasicNameValuePair("Accept-Language",LocaleUtil.getHttpAcceptLanguage()));
		// This call sends an empty cookie; it does not use the stored session cookies.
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
		// The same XML is sent both as clientInfo and as xml.
		bodydata.append(VERSION_SOFTWARE_APPLICATION_XML);
		Log.d("LOGIN", "Version check clientInfo: " + CHECKVERSIONS_XML);
		bodydata.append("&xml=");
		bodydata.append(VERSION_SOFTWARE_APPLICATION_XML);
		bodydata.append("&method=CheckVersion");

		String tmpstr = bodydata.toString();
		Log.d("LOGIN","Version check payload='" + tmpstr + "'");
		// minimal escaping of the XML payload for the form-encoded body
		tmpstr = tmpstr.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");

		// Only the five characters above are percent-encoded. '+' must be encoded because form
		// decoding reads a bare '+' as a space. No replacement targets '%', so the order cannot
		// double-encode. The '&' and '=' that split fields stay literal, so no value placed in the
		// body may contain them.
		result = HTTPUtil.executePostClient(httpURL, tmpstr, headers,null);
		if (isResultXMLAndNotError(result) ) {
			try {
				// Message is read before status. If parsing fails, both static fields may already
				// hold the new values while -1 is returned.
				versionMessage = Utils.getXMLElementValue(result, "Message");
				versionStatus = Utils.getXMLElementValue(result, "status");
				res = Integer.parseInt(versionStatus);

				SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName() + ".preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsed2 = prefs.edit();
				// The check time is stored only when the status parses.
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
	 * Returns only the day of the month (1 to 31). The same value recurs each month; for example,
	 * the 5th of March and the 5th of April both give 5.
	 */
	public static int getDateStamp() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.DAY_OF_MONTH);
	}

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

		// Falls back to a fixed text when there is no telephony service or no device ID, so the
		// device XML is always complete.
		String udid = null;
		final TelephonyManager mgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if(mgr != null) udid = mgr.getDeviceId();
		if (udid == null) udid = "Device Unique ID not found";

		bodydata.append("&xml=<Device><ID>30</ID><DESCRIPTION/><Specifications><DeviceSpecification type=\"DeviceSpecification\"><ID>1001</ID><Value>" + udid + "</Value></DeviceSpecification></Specifications></Device>");
		bodydata.append("&method=SaveDeviceInfo");

		String tmpstr = bodydata.toString();
		tmpstr = tmpstr.replace("\"", "%22").replace("+", "%2B").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");

		result = HTTPUtil.executePostClient(httpURL, tmpstr, headers,null);
		// Success here requires a non-empty reply with no "<Error" anywhere in it.
		if (result.length() > 0){
			if (result.indexOf("<Error") == -1){
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Built on the first subscribe call and reused after that. User-Agent and Accept-Language
	 * therefore keep the values from that first call.
	 */
	private List<BasicNameValuePair> cachedHeaders;

	public boolean SubscribeNewsletter(IdEntry params) {
		String result;
		// Starts as true, so an empty reply counts as success. Only an exact "<Error>" tag marks
		// failure; an Error element with attributes does not.
		boolean success = true;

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

	public boolean SetLosingMaintenance(IdEntry params) {
		String result;
		boolean ret = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("User-Agent",UserAgent));
		addAuthorizationHeader(headers);
		headers.add(new BasicNameValuePair("Accept-Language",LocaleUtil.getHttpAcceptLanguage()));
		headers.add(new BasicNameValuePair("Content-Type","application/x-www-form-urlencoded"));
		headers.add(new BasicNameValuePair("Accept-Encoding","gzip, deflate"));
		// An empty Referrer selects the default referrer.
		if (params.Referrer.equals("")) headers.add(new BasicNameValuePair("Referrer","WW_Mobile_iPhone"));
		else headers.add(new BasicNameValuePair("Referrer",params.Referrer));
		headers.add(new BasicNameValuePair("Accept","*/*"));
		// These session calls send the entry cookies and store any cookies that come back.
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

		// Any non-empty reply counts as success; its content is not inspected. Cookies are updated
		// only in that case.
		if (result.length() > 0){
			ret = true;
			updateCookies(resultheaders);
		}
		return ret;
	}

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
		// Both XML fragments go into one body, and the method name is repeated there as well as in
		// the URL.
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
		// DPT and WPA are inserted as raw text; escaping happens only afterwards on the whole
		// body.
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
}
