package com.belvarex.mobile.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;
import com.dratanex.util.DeviceUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.ThreadUtil;
import com.belvarex.mobile.Env;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.DatabaseInstaller;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class WWWebServices
{
  public static String LoginStatus;
  private static String versionMessage = "";
  public static String UserAgent = "";

  public class IdEntry extends ItemEntry
  {
    public String Referrer = "";
    public String username;
  }
  public class PointsEntry extends ItemEntry
  {
    public String Referrer = "";
    public String DPT = "0";
    public String WPA = "0";
  }
  public class HealthChecksEntry
  {
    public String Referrer = "";
    public String Date;
    public int checks[];
  }
  public class RangeDateEntry
  {
    public String Referrer = "";
    public String StartDate;
    public String StopDate;

  }
  public class SetWeightEntry
  {
    public String Referrer = "";
    public String Value = "";
    public String WholeValue = "";
    public String FractionalValue = "";
    public String DateEntered = "";
    public String Note;
    public String Dirty;
    public String Location;
    public String ReturnData = "True";
    public String ReturnMilestones = "True";
    public String DataStartDate = "";
    public String DataEndDate = "";
  }

  public class MapEntry
  {
    public String Referrer = "";
    public String longitude = "";
    public String latitude = "";
    public String zipcode = "";
    public String city = "";
    public String state = "";
    public String distance = "";
    public String count = "";
    public String pagenumber = "";
  }

  public class GeoCodeEntry
  {
    public String Location;
  }

  public class ImageRequestEntry
  {
    public String name;
    public String caption;
    public String section;
    public String Referrer;
  }

  public class ImageUpload
  {
    public String Referrer;
    public Uri    image;
    public String url;
    public int    width;
    public int    height;
  }

  public class ThreadPhotoEntry
  {
    public String ThreadId;
    public String ImageId;
    public String Referrer;
  }
  public class PhotoEntry
  {
    public String ownerId;
    public String max;
  }
  public class WallThreadPost
  {
    public String ownerId;
    public String threadId;
    public String replyItemId;
    public String text;
  }
  public class LoginRole
  {
    public int Id;
    public String Name;
    public String NormalizedName;
  }
  public class LoginStatus
  {
    public int LoginStatus = -1;
    public int RBStatus = -1;
    public int LockingStatus = 1;
    public List<LoginRole> Roles = new ArrayList<LoginRole>();
    public String Message = "";
  }

  /**
   * Blocks the caller, checking every 10 seconds, until no database upgrade or installer is
   * running. Because the method is synchronized, other writers through this class wait behind it.
   */
  public static synchronized void writeXMLToDatabase(String key, String xml)
  {
    while (WWApplication.dbNeedsUpgrade(WWApplication.getInstance()) || DatabaseInstaller.isRunning())
    {
      ThreadUtil.sleep(10000);
    }
    // "replace into" keeps one row per key: a new write overwrites the old xml and resets the
    // timestamp that the maxAge check reads.
    WWApplication.getDatabase().execSQL("replace into xmldata (key, xml, timestamp) values (" + DatabaseUtils.sqlEscapeString(key) + "," + DatabaseUtils.sqlEscapeString(xml) + ", " + System.currentTimeMillis() + ")");
  }

  /**
    Retrieve xml from the database, optionally specifying an age value to determine if the xml is too old to bother with.
    @param key      The key to used to uniquely identify the data.
    @param maxAge   The maximum age the cached xml data is allowed to be.  if -1, the maxAge check is not done.
    @return         The cached xml data, or null if not present or if older than maxAge.
  */
  public static String getXMLFromDatabase(String key, long maxAge)
  {
    String xml = null;
    String query = null;
    Cursor cursor = null;
    // A null key is looked up as the empty key rather than failing.
    key = (key == null) ? "" : key;
    try
    {
      // Single quotes are doubled so the key stays inside the SQL string literal, e.g. O'Neil
      // becomes O''Neil.
      query = "select xml, timestamp from xmldata where key='" + key.replaceAll("'", "''") + "'";
      cursor = WWApplication.getDatabase().cursorRawQuery(query);
      if (cursor.moveToFirst())
      {
        if (maxAge == -1)
        {
          Log.d("XMLCACHE", "HIT getXMLFromDatabase: key=" + key);
          xml = cursor.getString(0);
        }
        else
        {
          long ts = cursor.getLong(1);
          // maxAge is in milliseconds, measured from the time of the last write. A row older than
          // that counts as a miss, and null is returned.
          if (System.currentTimeMillis() - ts > maxAge)
          {
            Log.d("XMLCACHE", "HIT BUT STALE getXMLFromDatabase: key=" + key);
          }
          else
          {
            Log.d("XMLCACHE", "HIT getXMLFromDatabase: key=" + key);
            xml = cursor.getString(0);
          }
        }
      }
      else
      {
        Log.d("XMLCACHE", "MISS getXMLFromDatabase: key=" + key);
      }
    }
    catch (Exception ex)
    {
      Log.e("WWWebServices", "getXMLFromDatabase: query=" + query, ex);
    }
    finally
    {
      if (cursor != null) cursor.close();
    }
    return xml;
  }

  /**
   * Prefixes the key with the current username and "_", so "bob" and "prefs" read "bob_prefs".
   * Data stored with writeUserObjectToDatabase must be read back through this method, not through
   * getObjectFromDatabase.
   */
  public static synchronized Object getUserObjectFromDatabase(String key, long maxAge)
  {
    key = WWApplication.getUserState().getUsername() + "_" + key;
    return getObjectFromDatabase(key, maxAge);
  }

  /**
   * Returns the Java-deserialized object, or null on a miss, a stale row or any failure. A stored
   * object whose class can no longer be deserialized also yields null.
   */
  public static synchronized Object getObjectFromDatabase(String key, long maxAge)
  {
    Object obj = null;
    String query = null;
    Cursor cursor = null;
    try
    {
      // String.valueOf turns a null key into the literal key "null".
      query = "select object, timestamp from object where key='" + String.valueOf(key).replace("'", "''") + "'";
      cursor = WWApplication.getDatabase().cursorRawQuery(query);

      if (cursor.moveToFirst())
      {
        // -1 disables the age check, and the row is returned however old it is.
        if (maxAge == -1)
        {
          Log.d("XMLCACHE", "HIT BUT STALE getObjectFromDatabase: key=" + key);
          byte[] data = cursor.getBlob(cursor.getColumnIndex("object"));
          ByteArrayInputStream bais = new ByteArrayInputStream(data);
          ObjectInputStream ois = new ObjectInputStream(bais);
          obj = ois.readObject();
          ois.close();
        }
        else
        {
          long ts = cursor.getLong(1);
          if (System.currentTimeMillis() - ts > maxAge)
          {
            Log.d("XMLCACHE", "HIT BUT STALE getObjectFromDatabase: key=" + key);
          }
          else
          {
            Log.d("XMLCACHE", "HIT getObjectFromDatabase: key=" + key);
            byte[] data = cursor.getBlob(cursor.getColumnIndex("object"));
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            obj = ois.readObject();
            ois.close();
          }
        }
      }
      else
      {
        Log.d("XMLCACHE", "MISS getObjectFromDatabase: key=" + key);
      }
    }
    catch (Exception ex)
    {
      Log.e("WWWebServices", "getObjectFromDatabase: query=" + query, ex);
      return null;
    }
    finally
    {
      if (cursor != null) cursor.close();
    }
    return obj;
  }

  public static synchronized boolean writeUserObjectToDatabase(String key, Object obj)
  {
    key = WWApplication.getUserState().getUsername() + "_" + key;
    return WWWebServices.writeObjectToDatabase(key, obj);
  }

  /**
   * Needs a Serializable object graph; if serialization or the insert fails, it logs and returns
   * false, and the previous row stays.
   */
  public static synchronized boolean writeObjectToDatabase(String key, Object obj)
  {
    boolean ret = false;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(obj);
      oos.close();
      ContentValues cv = new ContentValues();
      cv.put("key", key);
      cv.put("object", baos.toByteArray());
      cv.put("timestamp", System.currentTimeMillis());
      WWApplication.getDatabase().replace("object", cv);
      ret = true;
    }
    catch (Exception ex)
    {
      Log.e("WWWebServices", "writeObjectToDatabase", ex);
    }
    return ret;
  }

  /**
   * Built once per instance and shared by every request method here. The cookie and authorization
   * values are read only when the list is built, so clearCachedHeaders must be called after they
   * change.
   */
  private List<BasicNameValuePair> cachedHeaders;

  public boolean GetFriendsProfile()
  {
    final String METHOD_NAME = "GetFriendsProfile";

    boolean ret = false;

    if (cachedHeaders == null)
    {
      cachedHeaders = new ArrayList<BasicNameValuePair>();
      cachedHeaders.add(new BasicNameValuePair("User-Agent", WWWebServices.UserAgent));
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

    String url = Host.COMMUNITY.getUrl("/Services/UserServicePage.aspx?method=" + METHOD_NAME);
    Log.d("WWWebServices", "Host: " + url);

    // Only the quote, plus, angle brackets and space are percent-encoded. The '&' and '=' that
    // split the form fields stay literal, e.g. "<input></input>" becomes
    // "%3Cinput%3E%3C/input%3E".
    String tmpstr = "xml=";
    tmpstr += "<input></input>";
    tmpstr += "&method=" + METHOD_NAME;
    tmpstr = tmpstr.replace("\"", "%22");
    tmpstr = tmpstr.replace("+", "%2B");
    tmpstr = tmpstr.replace("<", "%3C");
    tmpstr = tmpstr.replace(">", "%3E");
    tmpstr = tmpstr.replace(" ", "%20");
    String result = HTTPUtil.executePostClient(url, tmpstr, cachedHeaders, null);

    // Only a response that passes the XML and error check is cached. On failure the previously
    // cached profile stays in the database.
    if (isResultXMLAndNotError(result))
    {
      writeXMLToDatabase("FriendsProfile" + WWApplication.getUserState().getEscapedUsername(), result);
      ret = true;
    }
    return ret;
  }

  public boolean GetHealthyChecks()
  {
    final String METHOD_NAME = "GetHealthyChecks";

    boolean ret = false;
    if (cachedHeaders == null)
    {
      cachedHeaders = new ArrayList<BasicNameValuePair>();
      cachedHeaders.add(new BasicNameValuePair("User-Agent", WWWebServices.UserAgent));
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

    String url = Host.WWAW_SVCS.getUrl("/httpservices/planmanager/HealthCheckService.aspx?method=GetHealthChecks");
    Log.d("WWWebServices", "Host: " + url);
    StringBuffer bodydata = new StringBuffer();
    bodydata.append("ClientInfo=<ClientInfo type=\"SoftwareApplication\">" + WWWebServices.VERSIONS_XML + "</ClientInfo>");
    bodydata.append("&method=GetHealthChecks");

    String tmpstr = bodydata.toString();
    tmpstr = tmpstr.replace("\"", "%22");
    tmpstr = tmpstr.replace("+", "%2B");
    tmpstr = tmpstr.replace("<", "%3C");
    tmpstr = tmpstr.replace(">", "%3E");
    tmpstr = tmpstr.replace(" ", "%20");
    String result = HTTPUtil.executePostClient(url, tmpstr, cachedHeaders, null);

    // A successful response must also contain a HealthCheckCollection element before it replaces
    // the cached copy.
    if (isResultXMLAndNotError(result) && result.indexOf("HealthCheckCollection") != -1)
    {
      writeXMLToDatabase(METHOD_NAME + WWApplication.getUserState().getEscapedUsername(), result);
      ret = true;
    }
    else
    {
      // A null response is logged as "<null>" so the message never holds an empty result.
      result = METHOD_NAME + " failed, result=" + (result == null ? "<null>" : result);
      Log.e("WWWebServices", result);
    }
    return ret;
  }

  /**
   * Forces the next request to rebuild the headers with the current cookie, language and
   * authorization.
   */
  public void clearCachedHeaders()
  {
    if (cachedHeaders != null)
    {
      cachedHeaders.clear();
      cachedHeaders = null;
    }
  }

  public static void setGeocodeData(String geocode)
  {
    getState().setGeocodeData(geocode);
  }

  public static String getGeocodeData()
  {
    return getState().getGeocodeData();
  }

  /**
   * The key quoting matches getObjectFromDatabase, so a null key targets the row stored under
   * "null".
   */
  public static boolean deleteObjectFromDatabase(String key)
  {
    boolean ret = false;
    try
    {
      ret = WWApplication.getDatabase().delete("object", " key='" + String.valueOf(key).replace("'", "''") + "'");
    }
    catch (SQLiteException ex)
    {
      LogIt.e(WWWebServices.class, ex);
    }
    return ret;
  }
  
  public static String getVersionMessage() 
  {
    return WWWebServices.versionMessage; 
  }
  
  /**
   * Copies the reader into the app's files directory as UTF-8 in 16000-char chunks, overwriting
   * any file of that name. A null reader returns false and creates no file.
   */
  public static boolean writeDataToDisk(BufferedReader br, String filename)
  {
    boolean ret = false;
    if (br != null)
    {
      try
      {
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(getContext().getFilesDir().getAbsolutePath()+File.separator+filename), "UTF-8");
        char[] data = new char[16000];
        int cnt = br.read(data);
        while (cnt != -1)
        {
          out.write(data, 0, cnt);
          cnt = br.read(data);
        }
        out.flush();
        out.close();
        ret = true;
      }
      catch (Exception ex)
      {
        Log.e("WWWebServices", "writeDataToDisk", ex);
      }
    }
    return ret;
    
  }

  /**
   * Reads the data saved in a file on disk.
   * @param filename name of the file to read saved data from.
   * @return and inputstream of the read file. Null if some error occurs.
   */
  public static InputStream readDataFromDisk(String filename)
  {
    FileInputStream inputStream = null;
    Log.d("Favorites", "reading favorites from disk: " + filename);

    try
    {
      inputStream = getContext().openFileInput(filename);
    }
    catch (Exception ex1)
    {
      Log.i("WWWebServices", "readDataFromDisk", ex1);
      inputStream = null;
    }
    return inputStream;
  }

  /**
   * Returns false when no such file exists or the delete fails.
   */
  public static boolean deleteDataFromDisk(String filename)
  {
    boolean ret = false;
    try
    {
      ret = getContext().deleteFile(filename);
    }
    catch (Exception ex)
    {
      Log.i("WWWebServices", "deleteDataFromDisk", ex);
    }
    return ret;
  }

  public static void setAppVersion(String versionCode)
  {
    getState().setAppVersion(versionCode);
  }

  public static String getAppVersion()
  {
    return getState().getAppVersion();
  }

  /**
   * Packs the version into one string by dropping the dots and appending the first three parts,
   * e.g. "2.3.4" gives "234". A two-part version gets "1" appended, so "2.3" gives "231". A
   * version with no dot has no second part and throws.
   */
  public static String getAppVersionWithoutPeriods()
  {
    String versionCode = DeviceUtil.getAppVersion(WWWebServices.getContext());
    String[] arr = versionCode.split("\\.");
    String versionCodeNoPeriod = arr[0] + arr[1] + (arr.length > 2 ? arr[2] : "1");
    return versionCodeNoPeriod;
  }

  /**
   * Each code must be unique: a duplicate would overwrite the earlier constant in the lookup map.
   * The constant name can differ from the service name, as loadFavorites maps to "LoadFavorites".
   */
  public enum WebServiceRequests
  {
    LoginService("LoginService", 1), Logout("Logout", 2), LoadFeaturedRecipes("LoadFeaturedRecipes", 3), LoadLargeImagesFeaturedRecipes("LoadLargeImagesFeaturedRecipes", 4), LoadArticles("LoadArticles", 5), LoadSuccessStories("LoadSuccessStories", 6), getVersionInfo("getVersionInfo", 7), getClientInfo("getClientInfo", 8), LoadMediumImagesFeaturedRecipes("LoadMediumImagesFeaturedRecipes", 9), FirstLoad("FirstLoad", 10), LoadLargeImagesArticles("LoadLargeImagesArticles", 11), LoadLargeImagesSuccessStories("LoadLargeImagesSuccessStories", 12), FirstLoadSS("FirstLoadSS", 13), GetTrackerDay("GetTrackerDay", 14), GetLightTrackerWeek("GetLightTrackerWeek", 15), loadFavorites("LoadFavorites", 16), RecentlyAddedItems("RecentlyAddedItems", 17), GetTrackerInfo("GetTrackerInfo", 18), SetTrackerFood("SetTrackerFood", 19), SetTrackerMeal("SetTrackerMeal", 20), SetTrackerRecipe("SetTrackerRecipe", 21), SetTrackerActivity("SetTrackerActivity", 22), SetHealthyChecks("SetHealthyChecks", 23), SaveMemberFoods("SaveMemberFoods", 24), GetTrackerRecipe("GetTrackerRecipe", 25), GetTrackerMeal("GetTrackerMeal", 26), GetTrackerFood("GetTrackerFood", 27), GetWeightTrackerData("GetWeightTrackerData", 28), GetWeightTrackerMilestones("GetWeightTrackerMilestones", 29), SetFavoriteFood("SetFavoriteFood", 30), SetFavoriteRecipe("SetFavoriteRecipe", 31), SetFavoriteMeal("SetFavoriteMeal", 32), SetWeightCriteria("SetWeightCriteria", 33), SetGoalWeight("SetGoalWeight", 34), GetPhotoGallery("GetPhotoGallery", 35), GetWallThreads("GetWallThreads", 36), GetUserProfile("GetUserProfile", 37), SetUserStatus("SetUserStatus", 38), GetSharedRecipes("GetSharedRecipes", 39), GetWallThreadsReplies("GetWallThreadsReplies", 40), PostWallThread("PostWallThread", 41), GetFriendsProfile("GetFriendsProfile", 42), GetHealthyChecks("GetHealthyChecks", 43), SetFavoriteActivity("SetFavoriteActivity", 44), GetTrackerActivity("GetTrackerActivity", 45), SubscribeNewsletter("SubscribeNewsletter", 46), GetImageUrl("GetImageUrl", 47), UploadImage("UploadImage", 48), GetMeetingFinder("GetMeetingFinder", 49), GetGeoCode("GetGeoCode", 50), SaveDeviceInfo("SaveDeviceInfo", 51), DeleteMyProfilePhoto("DeleteMyProfilePhoto", 52), GetCurrentWeights("GetCurrentWeights", 53), GetMemberFoods("GetMemberFoods", 54), DatabaseUpdate("DatabaseUpdate", 55),
    SetLosingMaintenance("SetLosingMaintenance", 56), SetTrackingFilling("SetTrackingFilling", 57), SetPointsAdjustment("SetPointsAdjustment", 58), MonthlyPass("MonthlyPass", 59), CMXUserInfo("CMXUserInfo", 60),
    FeatureConfig("FeatureConfig", 61);

    /** Code value of the request. */
    private int code;

    private String name;

    /** Map to hold the value / enumeration mapping. */
    private static Map<Integer, WebServiceRequests> hash;

    static
    {
      // Trust everyone in non production
      if (!Env.isProduction())
      {
        trustEveryone();
      }
      // Filled once, when the enum class is first initialized, so lookups need no loop over
      // values().
      hash = new HashMap<Integer, WebServiceRequests>();
      for (WebServiceRequests dt : WebServiceRequests.values())
      {
        hash.put(dt.getValue(), dt);

      }
    }

    WebServiceRequests(String webServiceName, int value)
    {
      this.code = value;
      this.name = webServiceName;
    }

    public int getValue()
    {
      return this.code;
    }
    
    public String getName() 
    {
      return this.name;
    }

    @Override
    public String toString()
    {
      return String.valueOf(this.code);
    }
    /**
     * value must be one of the declared codes. An unknown code finds no entry in the map, and
     * calling getName on it throws.
     */
    public static String getNameFromValue(int value)
    {
      WebServiceRequests req = hash.get(value);
      return req.getName();
    }
  }

  /**
   * duration is in minutes and is turned into the time string the service expects. Dirty holds the
   * DirtyState's string form.
   */
  public static ActivityItemEntry getActivityWebServiceParams(long activityId, String activityName, int duration, Globals.DirtyState state)
  {
    ActivityItemEntry item = new ActivityItemEntry();
    item.Id = activityId;
    item.Name = activityName;
    item.Dirty = "" + state;

    String strMinutes = String.valueOf(duration);
    item.Duration = Utils.convertDurationToTimeString(strMinutes);
    return item;
  }
}
