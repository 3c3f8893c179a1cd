package com.belvarex.mobile.net;

import android.text.TextUtils;
import android.util.Log;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Builds and posts the form-encoded and SOAP requests for goal weight, tracker item details and
 * meeting search. Results are kept as state or map data, not returned.
 */
public class WWWebServices
{
	/**
	 * Shared by every instance and every request; it is empty until set, so set it before the
	 * first call.
	 */
	public static String UserAgent ="";

	/**
	 * Inner, non-static class: an instance needs an enclosing WWWebServices. The Id sent in the
	 * lookups comes from ItemEntry.
	 */
	public class IdEntry extends ItemEntry
	{
		public String username;
		public String Referrer = "";
	}




	/**
	 * SetGoalWeightEntry reads only Referrer, Value, WholeValue and FractionalValue from this
	 * class.
	 */
	public class SetWeightEntry
	{
		public String Dirty;
		public String DateEntered = "";
		public String Value = "";
		public String WholeValue = "";
		public String FractionalValue = "";
		public String ReturnData = "True";
		public String ReturnMilestones = "True";
		public String DataStartDate = "";
		public String DataEndDate = "";
		public String Location;
		public String Note;
		public String Referrer = "";
	}


	/**
	 * Every field is text, and "" means not given.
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
	 * Posts a new goal weight and returns true when the server sends a non-empty body.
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
		
		
		
		// A blank Referrer falls back to this method's default controller name. A null Referrer
		// throws here, so callers must leave the "" default or set a value.
		if (params.Referrer.equals("")){
			headers.add(new BasicNameValuePair("Referrer", "PMTrackerController")); 		
		} else{
			headers.add(new BasicNameValuePair("Referrer", params.Referrer)); 		
		}
		
		
		
		headers.add(new BasicNameValuePair("Accept", "*/*"));
		headers.add(new BasicNameValuePair("Cookie", WWWebServices.getCookies()));

		// Each request asks for its connection to be closed, so no connection is reused between
		// calls.
		headers.add(new BasicNameValuePair("Connection", "close"));

		// Only a non-empty response body counts as success, and only then are the response cookies
		// stored; an empty body leaves the cookie state unchanged.
		String host = Host.WWW.getUrl("/httpservices/WeightTracker/WeightTrackerService.aspx?ResetGoalWeight");
		Log.d("WWWebServices", "Host: " +  host);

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
		// The food lookups send getCookiesSetEntry() while the goal-weight and meeting calls send
		// getCookies(); keep that split when adding a call.
		headers.add(new BasicNameValuePair("Cookie", getCookiesSetEntry()));
		headers.add(new BasicNameValuePair("Connection", "close"));

		String host = Host.WWAW_SVCS.getUrl("/httpservices/Food/FoodService.aspx");
		Log.d("WWWebServices", "Host: " +  host);

		StringBuffer bodydata = new StringBuffer();
		bodydata.append("xml=<foodItem type=\"Recipe\"><Id>" + params.Id + "</Id></foodItem>");

		// Percent-escapes the body by hand, e.g. xml=<foodItem type="Recipe"> becomes
		// xml=%3CfoodItem%20type=%22Recipe%22%3E. "%" itself is never replaced, so escapes added
		// by earlier steps are not escaped a second time.
		String tmpstr = bodydata.toString().replace("\"", "%22").replace("+","%2B").replace("<", "%3C").replace(">", "%3E");
		// Non-ASCII symbols are replaced with their UTF-8 percent-escapes, and
		// internationalCharcters then handles the remaining characters.
		tmpstr = tmpstr.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("&", "&amp;").replace("&", "%26").replace("\u00AE", "%C2%AE").replace("\u2122", "%E2%84%A2").replace("\u20AC", "%E2%82%AC").replace("\u00A3", "%C2%A3").replace("\u00A9", "%C2%A9").replace("\u0099", "%C2%99");
		tmpstr = internationalCharcters(tmpstr);
		// Appended after escaping so its "&" and "=" stay unescaped and keep separating the form
		// fields.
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
		
			// An empty response clears the tracker data, so stale details from an earlier lookup
			// are not shown.
			getState().setTrackerData("");
		}
		
		return ret;
	}


	/**
	 * The same lookup as the recipe call, with type "Food".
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
	 * The same lookup with type "Meal", but with stricter success and null on failure.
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

		
		// Unlike the recipe and food lookups, success here needs an XML, non-error result, and
		// failure stores null rather than "", so readers of the tracker data must handle both.
		if (isResultXMLAndNotError(result)){	
			
			getState().setTrackerData(result);
			
			ret = true;
		}
		else{
				
						
			// Null, not "", marks a failed meal lookup.
			getState().setTrackerData(null);
		}



		return ret;
	}





	/**
	 * Builds a SOAP 1.1 meeting-location search from the MapEntry fields and posts it.
	 */
	public boolean MeetingFinder(MapEntry params)
	{
		boolean success = true;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>(); //List to Hold the http headers
		headers.add(new BasicNameValuePair("User-Agent", UserAgent)); //User Agent
		// The SOAP action names the same operation as the GetMeetingLocations element in the body;
		// the two must change together.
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
		// Latitude, longitude, page number, count and distance go in without escaping, so they
		// must already be plain numeric text.
		if (params.latitude.equals("")){
			tmpstr += "						<b:Latitude i:nil=\"true\"/>\r\n";
		}else{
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
		// Defaults when blank: page 1, 10 locations and a search distance of 75.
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

		// The response is handed on even when empty; this method returns true whatever comes back,
		// so callers read the outcome from the map data.
		setMapData(result);
		return success;
	}
	
	
	
	
	
	
}
