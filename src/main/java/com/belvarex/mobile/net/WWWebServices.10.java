package com.belvarex.mobile.net;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import com.dratanex.util.IOUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;
import com.belvarex.mobile.db.model.FeaturedRecipeInstruction;
import com.belvarex.mobile.model.DataArticles;
import com.belvarex.mobile.model.legacy.WWArticle;
import com.belvarex.mobile.model.legacy.WWMilestone;
import com.belvarex.mobile.model.legacy.WWSuccessStory;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Network calls for articles, stories, profiles, milestones, photos and wall posts. Results are
 * written to the database or app state, and each instance caches its request headers.
 */
public class WWWebServices {

	private static String PhotoGalleryXML = "";

	public static String UserAgent = "";

	private List<BasicNameValuePair> cachedHeaders;

	public class IdEntry extends ItemEntry {
		public String username;
		public String Referrer = "";
	}

	public class GeoCodeEntry {
		public String Location;
	}

	public class PhotoEntry {
		public String max;
		public String ownerId;
	}

	public class WallThreadPost {
		public String ownerId;
		public String text;
		public String threadId;
		public String replyItemId;
	}

	private static void getXMLImages(FeaturedRecipe recipe, String inStr, String nodestr, String rowstr) {
		String body = inStr;
		if (body != null && body.indexOf("<") > -1) {
			body = body.substring(body.indexOf("<"));

			while (!body.equals("")) {
				String tmpstr = "";
				String url = "";
				String size = "";

				// Cuts one row through its closing tag. The +3 covers "</" and ">", so for rowstr
				// "image" the slice ends after "</image>" (3 + 5 = 8 chars). Every row, the last
				// included, must be followed by "\r", because the cut point is found by searching
				// for the closing tag plus a carriage return.
				tmpstr = body.substring(0, body.indexOf("</" + rowstr + ">\r") + 3 + rowstr.length());
				// replace removes every copy of this row text, so identical rows are consumed in
				// one pass.
				body = body.replace(tmpstr, "");
				// The +5 skips the 5 characters of 'url="'.
				tmpstr = tmpstr.substring(tmpstr.indexOf("url=\"") + 5);

				url = tmpstr.substring(0, tmpstr.indexOf("\" type"));

				// The +8 skips the 8 characters of '" size="'. This means each row must list url,
				// then type, then size, in that order.
				tmpstr = tmpstr.substring(tmpstr.indexOf("\" size") + 8);
				size = tmpstr.substring(0, tmpstr.indexOf("\""));

				// Sizes other than small, medium and large are ignored. A later row of the same
				// size overwrites an earlier one.
				if (size.equals("small")) {
					recipe.setSmallImageUrl(url);
				} else if (size.equals("medium")) {
					recipe.setMediumImageUrl(url);
				} else if (size.equals("large")) {
					recipe.setLargeImageUrl(url);
				}

				// The loop ends once no "<" remains after the consumed row.
				if (body.indexOf("<") >= 0) {
					body = body.substring(body.indexOf("<"));
				} else {
					body = "";
				}
			}
		}
	}

	private static List<FeaturedRecipeIngredient> getXMLIngredients(FeaturedRecipe recipe, String inStr,
			String nodestr, String rowstr) {

		List<FeaturedRecipeIngredient> ingredientList = new LinkedList<FeaturedRecipeIngredient>();

		String body = inStr;
		// inStr is dereferenced before any check, so it must not be null. getXMLImages, by
		// contrast, returns quietly on null.
		int start = body.indexOf("<");
		if (start != -1) {
			body = body.substring(start);
			int sequence = 0;
			while (!TextUtils.isEmpty(body)) {
				String text = "";
				boolean filling = false;
				String tmpstr = "";

				// Each ingredient element must sit on one line ending in ">\r". The slice runs up
				// to and including that ">".
				tmpstr = body.substring(0, body.indexOf(">\r") + 1);
				body = body.replace(tmpstr, "");
				// The +15 skips the 15 characters of 'simplyfilling="'. Only the exact,
				// case-sensitive value "True" sets the flag.
				tmpstr = tmpstr.substring(tmpstr.indexOf("simplyfilling=\"") + 15);
				if (tmpstr.substring(0, 4).equals("True"))
					filling = true;
				tmpstr = tmpstr.substring(tmpstr.indexOf(">") + 1);
				// The ingredient name is the text between the end of the opening tag and the next
				// "<".
				text = tmpstr.substring(0, tmpstr.indexOf("<"));

				FeaturedRecipeIngredient ingredient = new FeaturedRecipeIngredient();
				ingredient.setRecipe(recipe);
				ingredient.setName(text);
				// Sequence numbers are 1-based and follow document order.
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

	private static List<FeaturedRecipeInstruction> getXMLInstructions(FeaturedRecipe recipe, String[] strings) {

		List<FeaturedRecipeInstruction> instructionList = new LinkedList<FeaturedRecipeInstruction>();

		// A null array yields an empty list. Instruction sequence numbers are 1-based.
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				// The caller's array is rewritten in place. Escaped markup becomes real tags, and
				// site-relative links become absolute.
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
	 * Returns true only when the response was read and handed to setGeocodeData. The region is the
	 * default locale's country code, e.g. "US".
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
				// If the parser rejects these features, parsing still goes ahead, with only
				// entity-reference expansion turned off.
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
				}

				// A parse failure returns here, before the stored articles are cleared, so the
				// previous list survives.
				if (doc == null) {
					return false;
				}
				long id = 0;
				DataArticles articles = DataArticles.get();
				// The stored articles are cleared and the update time is saved before any item is
				// read.
				articles.clear();

				SharedPreferences prefs = getContext().getSharedPreferences(
						getContext().getPackageName() + ".preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsed = prefs.edit();
				prefsed.putLong("lastArticlesUpdate", getDateStamp());
				prefsed.commit();
				Map<Long, WWArticle> specialMessageMap = new HashMap<Long, WWArticle>();

				NodeList itemNodes = doc.getElementsByTagName("item");
				// Only the first 10 items of the feed are kept.
				int lengthlimit = itemNodes.getLength();
				if (lengthlimit > 10) {
					lengthlimit = 10;
				}
				for (int i = 0; i < lengthlimit; i++) {
					Node itemNode = itemNodes.item(i);
					if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
						Element itemElement = (Element) itemNode;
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
					// When several items are special messages, HashMap iteration order decides
					// which one is used.
					WWApplication.getAppState().setSpecialMessage(specialMessageMap.values().iterator().next());
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns true whatever the response. A good XML response shows only through the saved
	 * timestamp and the database entry.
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
			// The timestamp is committed before the stories are parsed.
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

	private static void getElementImages(WWArticle article, Element wrkElement, String nodestr, String rowstr) {
		Element tmpElement;
		String tmpstr;
		// Only the first nodestr element is searched. Medium maps to the image URL, large to the
		// large URL, and small is ignored. When sizes repeat, the last row wins.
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

	public static Context getContext() {
		return WWApplication.getInstance();
	}

	public boolean GetPhotoGallery(PhotoEntry params) {
		final boolean ret = false;
		String result = "";

		// The header list is built once per instance and shared by every call. The User-Agent,
		// cookies and authorization captured on the first call are reused afterwards.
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
		tmpstr += params.max;
		tmpstr += "</Count></input>";
		tmpstr += "&method=GetPhotoGallery";

		// Only these five characters are percent-encoded by hand. The "&" before method must stay
		// literal so that method is sent as its own form field.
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

		// userId is empty at this point, so the body sent is
		// "xml=%3Cinput%3E%3C/input%3E&method=GetProfile".
		tmpstr += "<input>" + ((userId.length() != 0) ? "<ownerId>" + userId + "</ownerId>" : "") + "</input>";

		tmpstr += "&method=GetProfile";

		tmpstr = tmpstr.replace("\"", "%22");
		tmpstr = tmpstr.replace("+", "%2B");
		tmpstr = tmpstr.replace("<", "%3C");
		tmpstr = tmpstr.replace(">", "%3E");
		tmpstr = tmpstr.replace(" ", "%20");

		result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders, null);
		// On top of the generic check, responses containing an "<Error>" element or an error-page
		// title are rejected.
		if (isResultXMLAndNotError(result) && result.indexOf("<Error>") == -1
				&& result.indexOf("Page Cannot Be Displayed") == -1) {
			// Each profile is stored under its own key, built from the username.
			writeXMLToDatabase("UserProfile" + params.username, result);

			res = true;
		}

		return res;
	}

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
		// Matching "<Error" without ">" also catches error elements that carry attributes.
		if (isResultXMLAndNotError(result) && result.indexOf("<Error") == -1) {
			writeXMLToDatabase("Milestones" + WWApplication.getUserState().getEscapedUsername(), result);
			ret = true;
		}

		return ret;
	}

	public static List<WWMilestone> getMilestones(String result) {
		List<WWMilestone> stones = new ArrayList<WWMilestone>();
		if (result != null) {
			// A null result gives an empty list. A milestone that fails to parse is logged and
			// skipped.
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
				return (lhs.getDisplayOrder() == rhs.getDisplayOrder()) ? lhs.getName().compareTo(rhs.getName())
						: lhs.getDisplayOrder() < rhs.getDisplayOrder() ? -1 : 1;
			}
		});

		return stones;
	}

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

		// The message goes inside CDATA. The prefix and suffix are encoded with Utils.urlEncode,
		// while the message text is encoded separately.
		buf.append("<wallType>0</wallType><message><![CDATA[");
		String endString = "]]></message></input>&method=PostWallMessage";

		String tmpstr = buf.toString();

		tmpstr = Utils.urlEncode(tmpstr);
		endString = Utils.urlEncode(endString);

		// The one-argument URLEncoder.encode uses the platform default charset.
		tmpstr = tmpstr + URLEncoder.encode(params.text) + endString;

		result = HTTPUtil.executePostClient(httpURL, tmpstr, cachedHeaders, null);
		// Any non-empty response counts as success. Its content is not inspected.
		if (result.length() > 0) {
			return true;
		}

		return ret;
	}

}
