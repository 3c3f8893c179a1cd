/*
 * Performs HTTP GET and POST calls through Apache HttpClient, checking device connectivity first
 * and mapping low-level network failures to NoConnectionException or NoConnectivityException. GET
 * requests get URL-encoded query parameters appended, and POST requests carry a UTF-8 string body.
 * Both kinds pass through configure before they run, and they use whatever client getHttpClient
 * returns; subclasses can override both. Response bodies are read as strings, and gzip-encoded
 * entities are decompressed first. A status code of 300 or above becomes an HttpResponseException.
 */
package com.dratanex.net;

import android.content.Context;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.util.HTTPUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Base class for service calls
 *
 *
 */
public class CoreServiceCall {

    /**
     * Used only to check connectivity before each request.
     */
    final private Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public CoreServiceCall(Context context) {
        this.context = context;
    }

    /**
     * Make the service call, returns the plain text response
     *
     *
     * @param urlString
     * @return
     * @throws java.io.IOException
     * @throws NoConnectionException
     * @throws NoConnectivityException
     * @throws java.net.SocketTimeoutException
     */
    protected String makeRequest(String urlString) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        // Passing null skips building a query string, so the URL is requested exactly as given.
        return makeRequest(urlString, null);
    }

    /**
     * As above but supports the use of request parameters
     *
     * @param urlString
     * @param paramsMap
     * @return
     * @throws java.io.IOException
     * @throws NoConnectionException
     * @throws NoConnectivityException
     * @throws java.net.SocketTimeoutException
     */
    protected String makeRequest(String urlString, Map<String,String> paramsMap) throws IOException, NoConnectionException,
            NoConnectivityException, SocketTimeoutException
    {
        // Any status of 300 or above has already been turned into an exception, so the body read
        // here belongs to a status below 300.
        HttpResponse response = makeRequestWithResponse(urlString, paramsMap);

        return getResponseString(response);
    }

    /**
     * As above but supports request parameters
     *
     * and returns HttpResponse
     *
     * @param urlString
     * @param paramsMap
     * @return
     */
    public HttpResponse makeRequestWithResponse(String urlString, Map<String,String> paramsMap) throws IOException{

        //only attempt request if the device has connectivity
        if (!EnvUtil.hasConnectivity(context)) {
            // NoConnectionException is an IOException, which is why this method only needs to
            // declare IOException.
            throw new NoConnectionException();
        }

        String params = "";
        if (paramsMap != null && paramsMap.size() > 0) {
            // Example: entries a=1 and b=null build "?a=1&b=&", and the trim below turns it into
            // "?a=1&b=". Parameter order follows the map's own iteration order.
            params = "?";
            Iterator<Map.Entry<String,String>> itr = paramsMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String,String> entry = itr.next();
                params += URLEncoder.encode(entry.getKey()) + "=" + URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "") + "&";
            }
            // Removes the trailing '&' added by the last iteration; the map is non-empty here, so
            // at least one '&' exists.
            params = params.substring(0, params.length() - 1);
        }

        HttpGet httpget = new HttpGet(urlString + params);
        // The hook runs before execution, so any headers it adds are sent with the request.
        configure(httpget);

        HttpClient httpClient = this.getHttpClient();
        HttpResponse response;
        try {
            response = httpClient.execute(httpget);
            StatusLine sl = response.getStatusLine();
            // The error body is read for the log before the exception is thrown, which consumes
            // the entity.
            if (sl.getStatusCode() >= 300) {
                LogIt.e(this, getResponseString(response));
                throw new HttpResponseException(sl.getStatusCode(), sl.getReasonPhrase());
            }
        }
        catch (NoHttpResponseException e) {
            // No server response and an unresolvable host both map to NoConnectivityException,
            // while socket errors map to NoConnectionException. SocketTimeoutException is not a
            // SocketException, so timeouts propagate unchanged.
            throw new NoConnectivityException();
        }
        catch (SocketException e) {
            throw new NoConnectionException();
        } catch (UnknownHostException e) {
            throw new NoConnectivityException();
        }

        return response;
    }

    /**
     * Make a call to the service
     *
     * @param url
     * @param jsonBody
     * @return
     * @throws java.io.IOException
     * @throws NoConnectionException
     * @throws NoConnectivityException
     * @throws org.apache.http.ParseException
     * @throws java.net.SocketTimeoutException
     */
    public CoreServiceResponse postRequest(String url, String jsonBody) throws IOException, NoConnectionException, NoConnectivityException,
            ParseException, SocketTimeoutException
    {
        //only attempt request if the device has connectivity
        if (!EnvUtil.hasConnectivity(context)) {
            throw new NoConnectionException();
        }

        HttpPost httppost = new HttpPost(url);
        // The JSON text is sent as a UTF-8 encoded string entity.
        StringEntity se = new StringEntity(jsonBody, "UTF-8");
        httppost.setEntity(se);
        HttpResponse response = signAndExecute(httppost);
        // The body is read before the status check, so a failing POST consumes its body without
        // logging it, unlike the GET path.
        String responseString = getResponseString(response);
        StatusLine sl = response.getStatusLine();

        if (response.getStatusLine().getStatusCode() >= 300) {
            throw new HttpResponseException(sl.getStatusCode(), sl.getReasonPhrase());

        }
        // Both the response and its already-read body are passed along, because reading the body
        // consumed the entity.
        return new CoreServiceResponse(response, responseString);
    }

    /**
     *
     * @param httppost
     * @return
     * @throws java.io.IOException
     */
    protected HttpResponse signAndExecute(HttpPost httppost) throws IOException {
        // Applies the configure hook and then executes. Overriding this lets a subclass change
        // what happens between building a POST and sending it.
        this.configure(httppost);
        return this.execute(httppost);
    }

    protected HttpResponse execute(HttpPost httppost) throws IOException {
        HttpClient httpClient = this.getHttpClient();
        HttpResponse response = null;
        try {
            // Logs the request before sending it.
            HTTPUtil.logHttpObject(this, httppost);
            // No status check happens here; postRequest checks the status after reading the body.
            response = httpClient.execute(httppost);
        }
        catch (NoHttpResponseException e) {
            // Uses the same failure mapping as the GET path.
            throw new NoConnectivityException();
        }
        catch (SocketException e) {
            throw new NoConnectionException();
        } catch (UnknownHostException e) {
            throw new NoConnectivityException();
        }

        return response;
    }

    protected String getResponseString(HttpResponse response) throws IOException {
        String responseString;
        HttpEntity entity = response.getEntity();
        Header contentEncoding = null;
        try {
            // An UnsupportedOperationException is treated like an absent header, so the body is
            // read as plain text.
            contentEncoding = entity.getContentEncoding();
        }
        catch (UnsupportedOperationException e) {
            //ignore
        }
        // The header match ignores case, so "GZIP" also triggers decompression. Any other encoding
        // is read as plain text.
        if ( contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue()) ) {
            GZIPInputStream stream = new GZIPInputStream(entity.getContent());
            String unzipped = IOUtil.readAsString(stream);
            responseString = unzipped;
        }
        else {
            // EntityUtils takes the charset from the entity's content type and falls back to the
            // library default when none is declared.
            responseString = EntityUtils.toString(response.getEntity());
        }
        return responseString;
    }

    /**
     * Empty here. GET calls it right after building the request and POST calls it from
     * signAndExecute, so an override affects every request.
     */
    protected void configure(HttpRequestBase httpRequest) {
        //add headers
    }

    protected HttpClient getHttpClient() {
        // A new client is created on each call, so requests share no connection state unless a
        // subclass returns a shared client.
        return new DefaultHttpClient();
    }
}
