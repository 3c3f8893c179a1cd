package com.belvarex.mobile.net;

import android.util.Log;

import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.MealItemEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the form-encoded XML requests that write tracker entries and favourites to the WWAW_SVCS
 * host. Each public method returns true or false, and no method throws on a server-side error.
 */
public class WWWebServices {	
	
	/**
	 * Shared by every instance and sent as-is on each request, so it must be assigned before the
	 * first call or requests carry an empty User-Agent.
	 */
	static public String UserAgent = "";	
	/**
	 * Filled once, by the first SetFavoriteActivity call on this instance, and reused for every
	 * later call.
	 */
	private List<BasicNameValuePair> cachedHeaders;
	
	/**
	 * Posts a meal to the tracker. When Dirty is "1" the body also carries the points and every
	 * FoodEntries item. Otherwise only the meal header fields are sent.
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
		// Referrer must be non-null here. Only SetFavoriteFood accepts a null Referrer.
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
		
		// The whole XML document travels as the single form field "xml". The escaping below treats
		// everything after "xml=" as one value.
		bodydata.append("xml=");
		bodydata.append("<MealEntry type=\"MealEntry\">");
			bodydata.append("<DirtyState>" + params.Dirty + "</DirtyState>");
			bodydata.append("<RecordDate>" + padDate(params.Date) + "</RecordDate>");
			bodydata.append("<TimeDay>" + params.TimeDay + "</TimeDay>");
			bodydata.append("<ServingCount>" + params.ServingCount + "</ServingCount>");
			bodydata.append("<FoodItem type=\"Meal\">");
				bodydata.append("<IsExpress>" + params.IsExpress + "</IsExpress>");
				bodydata.append("<Id>" + params.Id + "</Id>");
				bodydata.append("<Name><![CDATA[" + params.Name + "]]></Name>");
				// Only the exact string "N" yields false. Any other value, including "", sends
				// true, and a null IsCore throws.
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
			
			// The points and item list are written only for the exact string "1". Any other
			// DirtyState sends the entry without MealEntryItems.
			if (params.Dirty.equals("1"))
			{	
				bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + params.Points + "</Value></PointsValue>");
				bodydata.append("<MealEntryItems>");
				
				for (int i=0; i< params.FoodEntries.size(); i++ )
				{

					FoodItemEntry foodEntry =  params.FoodEntries.get(i);

					if (foodEntry.IsRecipe)
					{
						bodydata.append("<RecipeEntry type=\"RecipeEntry\">");
						bodydata.append("<TimeDay>" + foodEntry.TimeDay + "</TimeDay>");
						bodydata.append("<ServingCount>" + foodEntry.ServingCount + "</ServingCount>");
						bodydata.append("<FoodItem type=\"Recipe\">");
							bodydata.append("<IsExpress>" + foodEntry.IsExpress + "</IsExpress>");
							bodydata.append("<Id>" + foodEntry.Id + "</Id>");
							bodydata.append("<Name><![CDATA[" + foodEntry.Name + "]]></Name>");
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
						bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + foodEntry.Points + "</Value></PointsValue>");
						bodydata.append("</RecipeEntry>");
					}
					else
					{
						bodydata.append("<FoodItemEntry type=\"FoodItemEntry\">");
						bodydata.append("<TimeDay>" + foodEntry.TimeDay + "</TimeDay>");
						// An empty serving count on a plain food item is sent as "0". Recipe items
						// send ServingCount unchanged.
						bodydata.append("<ServingCount>" + (StringUtil.isEmpty(foodEntry.ServingCount) ? "0" : foodEntry.ServingCount) + "</ServingCount>");
						bodydata.append("<FoodItem type=\"Food\">");
						bodydata.append("<IsExpress>" + foodEntry.IsExpress + "</IsExpress>");
						bodydata.append("<IsMemberFood>" + foodEntry.IsMemberFood + "</IsMemberFood>");
						bodydata.append("<Id>" + foodEntry.Id + "</Id>");
						bodydata.append("<Name><![CDATA[" + foodEntry.Name + "]]></Name>");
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

		// This escaping is done by hand, one character at a time. "%" itself is never escaped, so
		// the "%XX" sequences written by earlier steps pass unchanged through later ones.
		String tmpstr = bodydata.toString(); 
		tmpstr = tmpstr.replace("\"", "%22");
		// "+" must be escaped before the body goes out, because form decoding would read a bare
		// "+" as a space.
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");
		tmpstr = tmpstr.replace("[", "%5B");
		tmpstr = tmpstr.replace("]", "%5D");
		// These two steps run in sequence, so a "&" in a name goes out as "%26amp;". For example,
		// "A&B" becomes "A%26amp;B".
		tmpstr = tmpstr.replace("&", "&amp;");
		tmpstr = tmpstr.replace("&", "%26");		
		tmpstr = tmpstr.replace("\u00ae", "%C2%AE");
		tmpstr = tmpstr.replace("\u2122", "%E2%84%A2");
		tmpstr = tmpstr.replace("\u20ac", "%E2%82%AC");
		tmpstr = tmpstr.replace("\u00a3", "%C2%A3");
		tmpstr = tmpstr.replace("\u00a9", "%C2%A9");
		tmpstr = tmpstr.replace("\u0099", "%C2%99");
		tmpstr=internationalCharcters(tmpstr);
		// The method field is appended after escaping so its "&" stays a field separator. Moving
		// this line above the escaping would turn it into "%26" and merge it into the xml value.
		tmpstr += "&method=SetTrackerEntry";
		
		List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();

		String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
				
		// Any non-empty response counts as success, including a body that reports an error.
		if ( result.length() > 0 ) 
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * Posts an activity to the tracker. Unlike the other calls, success is judged by
	 * isResultXMLAndNotError, with one exception id also counted as success.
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
				
				// ActivityItem is closed inside each branch, because Intensity belongs inside it
				// while Duration and the rest follow it.
				if (params.Dirty.equals("1"))
				{		
					bodydata.append("<Intensity>" + params.Intensity + "</Intensity>");
				
					bodydata.append("</ActivityItem>");
				
					bodydata.append("<Duration>" + params.Duration + "</Duration>");
					bodydata.append("<PointsValue type=\"PointsUnit\"><Value>" + params.Points + "</Value></PointsValue>");
					// The member's current weight is read only on the dirty path and only at send
					// time.
					bodydata.append("<Weight>" + WWApplication.getMemberUser().getWeight() + "</Weight>");
				}
				else
				{
					bodydata.append("</ActivityItem>");
						
					bodydata.append("<Duration>" + params.Duration + "</Duration>");
				}
		bodydata.append("</ActivityEntry>");
		
		String tmpstr = bodydata.toString(); 
		// Only this method escapes "$". Also, "&" is replaced once here, so "A&B" goes out as
		// "A%26B", not "%26amp;".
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
		
		if (isResultXMLAndNotError(result)) 
		{
			ret = true;
		} 
		else 
		{
			if (result != null) 
			{
				// The test is "> 0", so a response that starts with this exact tag is not matched.
				// The tag must appear after at least one other character.
				if (result.indexOf("<ExceptionId>11710</ExceptionId>") > 0) 
				{
					ret = true;
				}
			}
			// Logged on every failed check, even when the exception id above turns the result into
			// success.
			Log.e("WWWebServices", "SetTrackerActivityEntry failed: response=" + result);
		}

		return ret;
	}
	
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
		// This is the only method that sends the default Referrer when Referrer is null.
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

		// The serving size Id is taken from params.ServingSize, and the food's Name is not sent.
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
	 * Sends only the meal Id and DirtyState. The meal's items and points are not part of the
	 * favourite request.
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
	 * Marks an activity as a favourite. Unlike the other calls, it reuses headers built by the
	 * first call on this instance and defaults to success.
	 */
	public boolean SetFavoriteActivity(ActivityItemEntry params) 
	{
		boolean success = true;
		// The headers are built only once, so the User-Agent, authorization, language and cookie
		// values captured on the first call stay in use for the life of this instance. Referrer is
		// always the fixed default, and params.Referrer is ignored.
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
		
	
		// Only a response that contains "<Error>" counts as failure, so an empty response returns
		// true.
		if (result.length() > 0 
				&& result.indexOf("<Error>") != -1)
		{
			Log.e("WWWebServices", "SetFavoriteActivity failed: " + result);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Takes the base ItemEntry, and only Dirty, Id and Referrer are read from it.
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
	
}
