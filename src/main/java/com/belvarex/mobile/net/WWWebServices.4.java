package com.belvarex.mobile.net;

import android.util.Log;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.net.entry.FoodItemEntry;
import com.belvarex.mobile.net.entry.MemberFoodItemEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Each public call builds its own header list and sends the body form-encoded. Success is reported
 * as a boolean, not an exception.
 */
public class WWWebServices {

    /**
     * Shared by every instance because it is static. Until something assigns it, each request
     * sends an empty User-Agent value.
     */
    public static String UserAgent = "";

	/**
	 * A non-static inner class, so it can only be created through an existing WWWebServices
	 * instance.
	 */
	public class ImageRequestEntry {
    	public String Referrer;
        public String name;
        public String caption;
        public String section;
	}

	/**
	 * Referrer, caption, name and section are read without null checks. A null Referrer or caption
	 * throws before any request is sent.
	 */
	public boolean GetImageUrls(ImageRequestEntry params) {
    	
        boolean res = false;
        List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        headers.add(new BasicNameValuePair("User-Agent", UserAgent));
        addAuthorizationHeader(headers);
        headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
        headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
        headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
        // An empty Referrer falls back to a fixed per-method default. Any other value is sent as
        // given.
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
        // Only the caption is percent-encoded. The name, the section and the surrounding XML tags
        // go into the body as raw text.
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
        // Multi-byte characters become their UTF-8 bytes, for example "®" (U+00AE) becomes C2 AE,
        // sent as "%C2%AE".
        capstr = capstr.replace("®", "%C2%AE");
        capstr = capstr.replace("™", "%E2%84%A2");
        capstr = capstr.replace("€", "%E2%82%AC");
        capstr = capstr.replace("£", "%C2%A3");
        capstr = capstr.replace("©", "%C2%A9");
        // U+0099 is a C1 control character, whose UTF-8 form is the two bytes C2 99.
        capstr = capstr.replace("\u0099", "%C2%99");
    	
        // This also encodes "/", "(", ")", "-", ":", "." and ",", so those characters in the
        // caption reach the server escaped.
        capstr = internationalCharcters(capstr);
        // A caption that already contains the text "CDATA" anywhere is not wrapped. The wrapper
        // added here is literal, because the escaping has already run.
        if (capstr.indexOf("CDATA")<0) {
            capstr = "<![CDATA[" + capstr + "]]>";
        }
        
        // The "&" before xmlInput is added after encoding, so it stays a form field separator.
        String tmpstr = "method=GetImageUrls&xmlInput=<input><ImageRequest><ImageName>" + params.name + "</ImageName><ImageCaption>" + capstr + "</ImageCaption><Section>" + params.section + "</Section></ImageRequest></input>";

        List<BasicNameValuePair> resultheaders = new ArrayList<BasicNameValuePair>();        
        String result = HTTPUtil.executePostClient(httpURL, tmpstr, headers, resultheaders);
        // Any non-empty response counts as success, whatever its content. A null result would
        // throw here.
        if (result.length()>0) {
            res = true;
            setImageRequestData(result);
        }
        
        return res;
	} 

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

    	// The method name is sent both in the query string and in the body, appended below.
    	String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/planmanager/trackerweekservice.aspx?method=SetTrackerEntry");
        Log.d("WWWebServices", "Host: " + httpURL);
        
        StringBuffer bodydata = new StringBuffer(); 
        
        bodydata.append("xml=");
        bodydata.append("<FoodItemEntry type=\"FoodItemEntry\">");

        // DirtyState must be a decimal integer string. Anything else throws NumberFormatException
        // out of this method, which has no catch.
        int Dirty = Integer.parseInt(params.Dirty);
        bodydata.append("<DirtyState>" + params.Dirty + "</DirtyState>");
        bodydata.append("<RecordDate>" + padDate(params.Date) + "</RecordDate>");
        bodydata.append("<TimeDay>" + params.TimeDay + "</TimeDay>");
        // Only the ServingCount element depends on Dirty being 1.
        if (Dirty==1)
            bodydata.append("<ServingCount>" + params.ServingCount + "</ServingCount>");
            // This and the following appends run for every DirtyState, regardless of the check
            // above.
            bodydata.append("<FoodItem type=\"Food\">");
            bodydata.append("<IsExpress>" + params.IsExpress + "</IsExpress>");
            bodydata.append("<IsMemberFood>" + params.IsMemberFood + "</IsMemberFood>");
            // Negative ids are sent as 0, for example -5 becomes 0. Non-negative ids pass
            // unchanged.
            bodydata.append("<Id>" + Math.max(params.Id, 0L) + "</Id>");
            bodydata.append("<Name><![CDATA[" + params.Name + "]]></Name>");
            // Only null or exactly "N" gives false. Any other value, including "" or "n", gives
            // true.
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
        
            String tmpstr = bodydata.toString();

            // The whole body is escaped, tags included. "=" is not in the list, so the leading
            // "xml=" survives as the field name. A literal "%" in the input is never encoded.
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
        
            // Appended after encoding so its "&" and "=" act as form syntax rather than data.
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
                // Logged even when the 11710 case above has set ret to true.
                Log.e("WWWebServices", "SetTrackerFoodEntry failed: response="+result);
            }
        
	    return ret;
	}	

    /**
     * Every step runs inside the try. Any exception, including a null Referrer, is logged and the
     * method returns false.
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

            // The query string carries "SaveMemberFoods" without a key. The method name the body
            // carries is the one appended after encoding.
            String httpURL = Host.WWAW_SVCS.getUrl("/httpservices/Food/FoodService.aspx?SaveMemberFoods");
            Log.d("WWWebServices", "Host: " + httpURL);

            StringBuffer bodydata = new StringBuffer(); 

            bodydata.append("xml=");
            bodydata.append("<FoodItem type=\"Food\">");
            bodydata.append("<ItemSeq>0</ItemSeq>");
            bodydata.append("<PointsValuePV2 type=\"PointsUnit\"><Value>" + params.Points + "</Value></PointsValuePV2>");
            bodydata.append("<IsCore>false</IsCore>");
            bodydata.append("<IsMemberFood>true</IsMemberFood>");
            bodydata.append("<IsExpress>False</IsExpress>");
            bodydata.append("<IsBranded>False</IsBranded>");
            bodydata.append("<Note></Note>");
            // The item goes out with Id 0. The id kept afterwards is read from the response's
            // Int64 element.
            bodydata.append("<Id>0</Id>");
            bodydata.append("<Name><![CDATA[" + params.Name + "]]></Name>");
            bodydata.append("<IsObsolete>False</IsObsolete>");
            bodydata.append("<IsDirty>False</IsDirty>");
            // The default portion and the single entry under Portions carry identical values, both
            // describing one serving.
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
                // The state is only updated on this path or the failure path below. When an
                // exception occurs, the previously stored id stays unchanged.
                getState().setSaveMemberFoodId(Utils.getXMLElementLongValue(result, "Int64"));

            } else {
                // A rejected save stores 0 as the member food id.
                getState().setSaveMemberFoodId(0L);
            }
        } catch (Exception ex) {
            Log.e("WWWebServices", "SaveMemberFood", ex);
        }

        return ret;
    }

	// Percent-encodes accented letters as UTF-8 bytes, plus some punctuation marks
	private String internationalCharcters(String tmpstr) {
		// Lower-case hex is used throughout, for example "é" (U+00E9) becomes UTF-8 C3 A9, sent as
		// "%c3%a9". Characters not listed pass through unchanged.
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
}
