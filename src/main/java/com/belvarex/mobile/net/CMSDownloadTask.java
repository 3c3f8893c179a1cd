/*
 * Fetches the HTML of one CMS page off the UI thread, given a single integer page id, and passes
 * cleaned markup to a subclass on the UI thread. doInBackground first reads a per-id entry from a
 * file cache under the app cache directory. Only when that yields nothing does it send an
 * authenticated GET to the print URL built by getUrl, and it caches the body of a 200 response.
 * The raw body then goes through getContent, which cuts out two tables, and onPostExecute forwards
 * the result to the abstract onContentReceived. On failure the subclass gets an empty string and a
 * localized error message is stored.
 */
package com.belvarex.mobile.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dratanex.data.ApiCache;
import com.dratanex.data.FileCache;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class CMSDownloadTask extends AsyncTask<Integer, Void, String> {

    private String mErrorMessage;

    private Context context;

    public CMSDownloadTask(Context ctx) {
        context = ctx;
    }

    @Override
    public String doInBackground(Integer... params) {
        // Exactly one id is accepted; zero or several ids return an empty string without touching
        // the cache or the network.
        if (params == null || params.length != 1) {
            Log.e("Error", "CMS ID list can't be empty");
            return "";
        }

        String strResponse = null;

        int cmsID = params[0];
        String cacheKey = String.valueOf(cmsID);

        // Initialize the file cache.
        ApiCache cache = new FileCache(context.getCacheDir().getAbsolutePath() + "/cms");
        // If we haven't exceeded the time to live value, try to use the cache.
        if (!cache.isExpired(cacheKey)) {
            // getResponse may still return null for a missing entry, which falls through to the
            // download below.
            strResponse = cache.getResponse(cacheKey);
        }
        // Download only if there is no cached response.
        if (strResponse == null) {
            // Alert if lack of Internet connectivity was detected.
            if (!EnvUtil.hasConnectivity(context)) {
                // Without connectivity no request is made, so strResponse stays null and the
                // subclass receives an empty string.
                mErrorMessage = context.getString(R.string.networkError);
            } else {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(this.getUrl(cmsID));
                // Both the session cookie set and the form-auth token are sent with the request
                // for the print page.
                httpGet.setHeader("Cookie", WWApplication.getInstanceWS().getCookiesSetEntry());
                httpGet.setHeader("Authorization", "FormAuth " + WWWebServices.getAuthCookie());

                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // Only a 200 response is read and cached; any other status, or a null
                        // response, leaves strResponse null.
                        strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");

                        if (cache != null) {
                            cache.put(cacheKey, strResponse);
                        }
                    } else {
                        LogIt.e(this, "Failed to download Guide Info: " + (response != null ?
                                response.getStatusLine().getStatusCode() : ""));

                        mErrorMessage = context.getString(R.string.serverErrorMessage);
                    }
                } catch (IOException e) {
                    LogIt.e(this, "Failed to download Guide Info", e);
                    mErrorMessage = context.getString(R.string.serverErrorMessage);
                } finally {
                    // The client is built per call, so its connection manager is shut down here on
                    // every path, success or failure.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
        return this.getContent(strResponse);
    }

    public String getUrl(int cmsID) {
        return Host.WWW.getUrl("/templates/print.aspx?pageid=" + cmsID + "&PrintFlag=yes", true);
    }

    private String getContent(String strContent) {

        /*
        This removes the table containing the logo and the presentation table from the HTML source.
         */

        if (strContent == null) {
            // Null means nothing was cached or downloaded, so onContentReceived gets an empty
            // string.
            return "";
        }

        String strContentClean = strContent;
        // The logo table is removed before the presentation table, and each call works on the
        // output of the one before it.
        strContentClean = this.stripTable(strContentClean, "logo");
        strContentClean = this.stripTable(strContentClean, "role=\"presentation\"");

        return strContentClean;
    }

    /**
     * Removes one table around the last occurrence of strStopFlag, from the nearest "<table"
     * before the flag through the first "</table>" after it. For "a<table x>logo</table>b" with
     * flag "logo", stopPos is 10, startPos is 1 and endPos is 14, which leaves "ab". If the flag
     * or either bound is missing, the content is returned unchanged. The cut ends at the first
     * closing tag after the flag, with no counting of nested tables.
     */
    private String stripTable(String strContent, String strStopFlag) {
        int stopPos = strContent.lastIndexOf(strStopFlag);
        if (stopPos >= 0) {
            int startPos = strContent.substring(0, stopPos).lastIndexOf("<table");

            int endPos = strContent.indexOf("</table>", stopPos);
            if (startPos >= 0 && endPos >= 0) {
                strContent = strContent.substring(0, startPos)
                        + strContent.substring(endPos + "</table>".length());
            }
        }
        return strContent;
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the UI thread, so subclasses may touch views in onContentReceived.
        this.onContentReceived(result);
    }

    public abstract void onContentReceived(String content);
}
