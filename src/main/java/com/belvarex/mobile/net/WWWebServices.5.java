package com.belvarex.mobile.net;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WWWebServices {
	/**
	 * This is shared by every instance and read whenever headers are built, so it must be set
	 * before the first request.
	 */
	public static String UserAgent = "";
	/**
	 * Null until the first SaveHealthyChecks call.
	 */
	private List<BasicNameValuePair> cachedHeaders;

	public class HealthChecksEntry {
		public String Date;
		/**
		 * checks[i] is sent as the value for Id i+1; negative entries are left out.
		 */
		public int[] checks;
		public String Referrer = "";
	}

	public class ImageUpload {
		public String Referrer;
		public int height;
		public Uri image;
		public String url;
		public int width;
	}

	public class ThreadPhotoEntry {
		public String ImageId;
		public String Referrer;
		public String ThreadId;
	}

	public class RangeDateEntry {
		public String StartDate;
		public String StopDate;
		public String Referrer = "";
	}

	public class SetWeightEntry {
		public String Dirty;
		public String Location;
		public String Note;
		/**
		 * The date fields hold a date only; "T00:00:00" is appended when sent.
		 */
		public String DateEntered = "";
		public String Value = "";
		public String WholeValue = "";
		public String FractionalValue = "";
		/**
		 * Sent verbatim as ReturnWTDisplayData and ReturnMilestones.
		 */
		public String ReturnData = "True";
		public String ReturnMilestones = "True";
		public String DataStartDate = "";
		public String DataEndDate = "";
		public String Referrer = "";
	}
	
	public boolean SaveHealthyChecks(HealthChecksEntry params) {
		boolean success = true;
		
		// The headers are built once per instance and reused, so User-Agent, language and cookie
		// are the values current at the first call.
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
		if(params.Referrer.equals("")) {
			cachedHeaders.add(new BasicNameValuePair("Referrer", "PMHealthChecksController"));
		} else {
			cachedHeaders.add(new BasicNameValuePair("Referrer", params.Referrer));
		}
		String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/planmanager/trackerweekservice.aspx?method=SaveHealthyChecks");
		Log.d("WWWebServices", "Host: " + httpURL);
		
		StringBuffer bodydata = new StringBuffer();
		bodydata.append("xml=");
		bodydata.append("<TrackerDayCollection><TrackerDay type=\"TrackerDay\"><HealthyItems>");
		// Index i maps to health check Id i+1, and negative values are left out. So {2, -1, 0}
		// sends Id 1 with value 2 and Id 3 with value 0.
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
		// Only the xml value is escaped. clientInfo and method are appended afterwards so their
		// "&" and "=" stay field separators. A literal "+" must become %2B because form decoding
		// reads "+" as a space.
		tmpstr = tmpstr.replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">","%3E").replace(" ", "%20");		
		tmpstr = tmpstr + "&clientInfo=<ClientInfo type=\"SoftwareApplication\">"+
		                            VERSIONS_XML+"</ClientInfo>";
		tmpstr = tmpstr + "&method=SaveHealthyChecks";

		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders, resultheaders);
		// Only a reply containing "<Error>" counts as failure; an empty reply still returns true.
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
		// The "T" is kept, so "YYYY-MM-DDT08:30:00" gives "T08:30:00". Null, a value without "T",
		// or one whose "T" is at index 0 comes back unchanged.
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
		if(recordDate == null) return recordDate;
		// "YYYY-MM-DDT08:30:00" becomes "YYYY-MM-DDT00:00:00", and a plain "YYYY-MM-DD" gets
		// "T00:00:00" appended. A "T" at index 0 is not taken as the separator, so the suffix is
		// appended to the whole value.
		if (recordDate.indexOf("T") > 0) {
			return recordDate.substring(0,recordDate.indexOf("T"))+"T00:00:00";
		} else {
			return recordDate + "T00:00:00";
		}
	}
	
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
		bodydata.append("<Name>" + params.Name + "</Name>");			
		// Any value other than exactly "N", including "n" or "", is sent as true; a null IsCore
		// throws.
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
		// These symbols are written as their UTF-8 bytes in percent form: U+00AE is C2 AE, so "®"
		// is sent as "%C2%AE".
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE").replace("\u2122", "%E2%84%A2").replace("\u20ac", "%E2%82%AC").replace("\u00a3", "%C2%A3").replace("\u00a9", "%C2%A9").replace("\u0099", "%C2%99");			
		tmpstr = internationalCharcters(tmpstr);
		tmpstr = tmpstr + "&method=SetTrackerEntry";	
			
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		// Any nonempty reply counts as success; its content is not checked.
		if(result.length() > 0)
			ret = true;
		
		return ret;
    }	
      
    public static boolean GetWeightTrackerDisplayData(RangeDateEntry params){
    	boolean ret = false;
    	
    	// Cleared before the request so a failed or empty reply leaves null rather than data from
    	// an earlier range.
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
    	headers.add(new BasicNameValuePair("Cookie", getCookies()));
    	headers.add(new BasicNameValuePair("Connection", "close"));
    	
    	String httpURL = Host.WWW.getUrl("/httpservices/WeightTracker/WeightTrackerService.aspx?GetWeightTrackerDisplayData");
      	Log.d("WWWebServices", "Host: "+httpURL);
      	
      	// The token is the only text so far, so both replacements touch just it. Left as is, "="
      	// and "+" would be read as a separator and a space.
      	String tmpstr = "wwcom-token="+WWApplication.getUserState().getServiceToken().replace("=","%3D");
      	tmpstr = tmpstr.replace("+","%2B");
      	// StartDate and StopDate must hold a date only, since "T00:00:00" is appended to each. The
      	// XML in these fields is sent without escaping.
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

    public static boolean GetCurrentWeights() {
    	boolean ret = false;
    	// Cleared first so a failed or visitor call leaves no earlier data behind.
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
      	
      	// SimpleDateFormat uses the device's default time zone. The same day is sent as both start
      	// and end, so the request covers only today.
      	SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
      	String datestr = df1.format(new Date());

      	String tmpstr = "wwcom-token="+WWApplication.getUserState().getServiceToken().replace("=","%3D");
      	tmpstr = tmpstr.replace("+","%2B");
      	tmpstr = tmpstr + "&xml=<StartDate>"+datestr+"T00:00:00</StartDate>&xml2=<EndDate>"+datestr+"T00:00:00</EndDate>&ClientInfo=<ClientInfo type=\"SoftwareApplication\">"+
	                              VERSIONS_XML+"</ClientInfo>";      
		tmpstr = tmpstr + "&method=GetWeightTrackerDisplayData";
					
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		// For a visitor the reply is discarded and false is returned even though the server
		// answered.
		if(result.length() > 0 && !WWApplication.getUserState().isVisitor()){
			String tstr;
			ret = true;			
			getState().setCurrentWeightsData(result);
			tstr = Utils.getXMLElement(result, "StartWeight");
			Utils.loadWeight(WWApplication.getMemberUser().getStartWeight(), tstr);			
			tstr = Utils.getXMLElement(result, "GoalWeight");
			Utils.loadWeight(WWApplication.getMemberUser().getGoalWeight(), tstr);			
			
			// tmpstr is reused to hold the Weight element. An empty one marks no weight entered
			// and sets the "red,!" badge; otherwise the badge is cleared.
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
    
	 public boolean DeleteThreadPhoto(ThreadPhotoEntry params){
	    	boolean ret = false;
	    	
	    	List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
	    	headers.add(new BasicNameValuePair("User-Agent", UserAgent));
	    	addAuthorizationHeader(headers);
	    	headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
	    	headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
	    	headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		    	// ThreadPhotoEntry gives Referrer no default, so it must be set; a null Referrer
		    	// throws here.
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
			// Any nonempty reply counts as success; its content is not checked.
			if(result.length() > 0)
				ret = true;
			
			return ret;
	   }
	 
	   public boolean UploadImageData(ImageUpload params){
	    	boolean res = false;
	    	
	    	List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
	    	headers.add(new BasicNameValuePair("User-Agent", UserAgent));
	    	addAuthorizationHeader(headers);
	    	headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
	    	// The boundary named here has to be the one separating the parts of the body
	    	// uploadImage sends, or the server cannot split the form.
	    	headers.add(new BasicNameValuePair("Content-Type", "multipart/form-data; boundary=WWMobileFormBoundary"));
	    	headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		    	// ImageUpload gives Referrer no default, so it must be set; a null Referrer throws
		    	// here.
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
      	// The quoted literal fixes the time, so the device's local date prints as
      	// "YYYY-MM-DDT00:00:00".
      	SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");
      	String xml = "<WeightEntryCollection><WeightEntry><DateEntered>"+params.DateEntered+
      	             "T00:00:00</DateEntered><Weight type=\"MassMeasure\"><Value>"+params.Value+
      	             "</Value><WholeValue>"+params.WholeValue+
      	             "</WholeValue><FractionalValue>"+params.FractionalValue+
      			     "</FractionalValue></Weight><WeighInLocation>"+params.Location+
      			     "</WeighInLocation><Note><![CDATA["+params.Note+
      			     "]]></Note><DirtyState>"+params.Dirty+
      			     "</DirtyState></WeightEntry></WeightEntryCollection>";      	
      	// This uses the same escape order as the recipe body. The CDATA brackets around Note are
      	// percent-escaped too, and a "&" typed in Note reaches the server as "%26amp;".
      	xml = xml.replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">","%3E").replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26").replace("\u00ae", "%C2%AE");      	
      	tmpstr = tmpstr.replace("\u2122", "%E2%84%A2").replace("\u20ac", "%E2%82%AC").replace("\u00a3", "%C2%A3").replace("\u00a9", "%C2%A9").replace("\u0099", "%C2%99");	
      	tmpstr = internationalCharcters(tmpstr);      			     
      	// xml is appended after its own escaping, so only the "&xmlData1=" separator added here
      	// stays raw.
      	tmpstr = tmpstr + xml+ 
      			 "&xmlData1="; 
      	
      	// ClientTodaysDate is the device's local date at the moment of the call.
      	xml = "<ServiceInputCriteria><ClientTodaysDate>"+df1.format(new Date())+
      			"</ClientTodaysDate><RemoveHtml>True</RemoveHtml><ReturnWTDisplayData>"+params.ReturnData+
      			"</ReturnWTDisplayData><ReturnMilestones>"+params.ReturnMilestones+
      			"</ReturnMilestones><WTDisplayDataStartDate>"+params.DataStartDate+
      			"T00:00:00</WTDisplayDataStartDate><WTDisplayDataEndDate>"+params.DataEndDate+       			
      			"T00:00:00</WTDisplayDataEndDate></ServiceInputCriteria>";      	
      	xml = xml.replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">","%3E").replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26").replace("\u00ae", "%C2%AE").replace("\u2122", "%E2%84%A2");
      	tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC").replace("\u00a3", "%C2%A3").replace("\u00a9", "%C2%A9").replace("\u0099", "%C2%99");	
      	tmpstr = internationalCharcters(tmpstr);      			     
      	tmpstr = tmpstr + xml; 
      	
		tmpstr = tmpstr + "&method=SetWeightEntriesWithCriteriaV2";
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();						
		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
		// The tracker data and cookies are updated only when the reply is nonempty.
		if(result.length() > 0){
			getState().setWeightTrackerData(result);
			updateCookies(resultheaders);
			ret = true;
		}
		return ret;
   }
}
