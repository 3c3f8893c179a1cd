package com.belvarex.mobile.net;
import android.content.SharedPreferences;
import android.util.Log;
import com.dratanex.util.LogIt;
import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Constants;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWHealthyChecks;
import com.belvarex.mobile.db.ModelFactory;
import com.belvarex.mobile.db.model.FeaturedRecipe;
import com.belvarex.mobile.db.model.FeaturedRecipeIngredient;
import com.belvarex.mobile.db.model.FeaturedRecipeInstruction;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.model.ActivityEntry;
import com.belvarex.mobile.net.model.LightTrackerWeek;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.net.model.RecipeEntry;
import com.belvarex.mobile.net.model.TrackerDay;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

public class WWWebServices {

	public static final String TAG = WWWebServices.class.getCanonicalName();

	public static String UserAgent = "";
	/**
	 * Posts a form-urlencoded GetTrackerDay request for params.Date, or for today when params or
	 * its date is null. Returns true only when the response parses and a user state exists.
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
		// A null or empty referrer falls back to the fixed default value.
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

			// The requested date becomes the user's current day before the request, and later keys
			// and the badge check read it from there.
			WWApplication.getUserState().setTodayDate(params.Date);
			requestBody += params.Date;
			// Dates come in both as "yyyy-MM-dd" and with a time part already present. The suffix
			// is added only when missing, so the body always holds exactly one T00:00:00.
			if (!params.Date.endsWith("T00:00:00")) {
				requestBody += "T00:00:00";
			}
		} else {
			theDate = new Date();
			dateText = dateFormat.format(theDate);
			WWApplication.getUserState()
					.setTodayDate(dateText.substring(0, 10));
			requestBody += dateText;
		}
		requestBody += "</InputDate>";
		// Only quotes, plus signs, angle brackets and spaces are percent-encoded, so the "=" and
		// "&" field separators stay intact. A literal "+" must become %2B or the server reads it
		// as a space. For example, "<d>" is sent as "%3Cd%3E".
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
					return false;
				}

				// The parse has already persisted the day at this point, so true means stored
				// data, not just a reply.
				res = true;
				SharedPreferences prefs = getContext()
						.getSharedPreferences(
								getContext().getPackageName()
										+ ".preferences",
								0);
				SharedPreferences.Editor editor = prefs.edit();
				// The key is "lastTrackerDayUpdate" directly followed by the username, with no
				// separator. GetLightTrackerWeek writes the same key, so either call stamps the
				// same time.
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

		boolean parsed = false;

		if (isResultXMLAndNotError(xml)) {

			try {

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

				applicableTrackerDate = Constants.SIMPLE_DATE_FORMAT
						.parse(day.ApplicableDate);
				// The food system is adopted only once its applicable date has passed. A date that
				// fails to parse throws into the catch, which skips both the in-memory update and
				// the JSON save.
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
	 * Downloads the recently added items at most once a day per user. The XML is saved to a file
	 * and then parsed into the database from that file.
	 */
	public boolean RecentlyAddedItems(DateEntry params) {
		boolean res = false;

		String username;
		username = WWApplication.getUserState().getUsername();
		// The cleaned name becomes a file name and a preference key, and removing "/" keeps the
		// file name to a single path segment. The update script below is still given the
		// unmodified username.
		username = username.replace("*", "");
		username = username.replace("/", "");
		InputStream is = null;
		BufferedReader reader = null;
		SharedPreferences prefs = getContext().getSharedPreferences(
				getContext().getPackageName()
						+ ".preferences",
				0);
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
				// The refresh time is stored only after the file is written, so a failed write
				// leaves the old stamp and the next call tries again.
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
				// The reader is closed even when writing the file fails.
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
					// A failed SAX parse marks the result as false, but the update script still
					// runs.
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

			// Reaching this line returns true whatever the parse result was. False comes only from
			// a failed write or from an exception before this point.
			res = true;
		}

		catch (Exception e) {
			Log.e("WWWebServices", "RecentlyAddedItems", e);
		}
		return (res);
	}

	/**
	 * Requests the light tracker week containing params.Date, or today when no date is given. The
	 * response is stored both in memory and as JSON.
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
	 * Unmarshalls the week XML and persists it. Responses rejected by isResultXMLAndNotError, and
	 * any parse exception, leave the in-memory week unchanged.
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
	 * The JSON key combines the escaped username with the current day, so each user and day gets
	 * its own entry.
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

		boolean result = false;
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
		headers.add(new BasicNameValuePair("Connection", "close"));

		addAuthorizationHeader(headers);
		String response = HTTPUtil.executeGet(URL, headers, null);

		Log.d("REFRESH", "DownloadRSSFeatureRecipes response: " + response);

		if (isResultXMLAndNotError(response)) {
			result = true;

			// The raw feed is stored before parsing, so it is kept even if parsing stops partway
			// through.
			writeXMLToDatabase("FeaturedRecipes", response);

			parseFeaturedRecipes(response);

			// update preferences to later check if we need to refresh
			SharedPreferences prefs = WWApplication.getInstance()
					.getSharedPreferences(
							WWApplication.getInstance().getPackageName()
									+ ".preferences",
							0);
			SharedPreferences.Editor editor = prefs.edit();
			// This stamp is saved only after a response passes the XML check, so a failed download
			// triggers a retry.
			editor.putLong("lastFeaturedRecipesUpdate",
					getDateStamp());
			editor.commit();
		}

		return result;
	}
	
	// Actually parse each of the items
	private static void parseFeaturedRecipes(String xml) {

		String item;
		try {
			// Each found item is cut from the front of xml, so the next lookup finds the following
			// item. The loop ends when the lookup returns an empty string. Any exception, such as
			// a non-numeric ww:points, stops the remaining items, but items already saved stay
			// saved.
			do {
				item = Utils.getXMLElement(xml, "item");
				if (!item.equals("")) {
					xml = Utils.cutXMLElement(xml, "item");
					// Capture each value
					FeaturedRecipe r = new FeaturedRecipe();
					r.setRecipeId(Utils.getXMLElementLongValue(item,
							"ww:recipeID"));
					// Recipes for which isLocal() is true are skipped entirely, with no field
					// parsing, image fetch or save.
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

						// An image is fetched only when it is not already held by the image
						// manager, so refreshing the feed does not download it again.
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
							// Only ingredients for which isLocal() is false are created, so
							// existing rows are not inserted a second time.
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
}
