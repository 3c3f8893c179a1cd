/*
 * Reads and writes push notification settings as JSON on the API_SVCS host. Every endpoint path is
 * appended to the fixed "commpref/12/6/json" prefix. post goes through the inherited postRequest,
 * while get goes through makeRequest. addHeaders replaces the base class's form headers with JSON
 * ones and a FormAuth authorization built from the stored auth cookie.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.net.CoreServiceResponse;
import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.LogIt;
import com.google.gson_mod.Gson;
import com.google.gson_mod.JsonSyntaxException;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.model.PushPreference;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.TimeZone;

import org.apache.http.HttpMessage;

public class PushServiceCall extends WWServiceCall {
    public PushServiceCall(Context context) {
        super(context);
    }

    protected Host getHost() {
        return Host.API_SVCS;
    }

    /**
     * Does not call super, so the base Accept, Accept-Encoding, Accept-Language and Cookie headers
     * are not sent for these requests.
     */
    protected void addHeaders(HttpMessage message) {
        addAuthorizationHeader(message);
        message.addHeader("Connection", "Close");
        message.addHeader("Content-Type", "application/json");
        message.addHeader("User-Agent", WWWebServices.UserAgent);
        message.getParams().setBooleanParameter("http.protocol.expect-continue", false);
    }

    protected void addAuthorizationHeader(HttpMessage message) {
        message.addHeader("Authorization", "FormAuth " + WWWebServices.getAuthCookie());
    }

    public String enablePush() throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        // Gson serialises the zone ID as a quoted JSON string, so a zone of Europe/Berlin is sent
        // as "Europe/Berlin" with the quotes.
        return post("/EnablePushNotification", new Gson().toJson(TimeZone.getDefault().getID()));
    }

    public PushPreference[] getPreferences() throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        PushPreference[] preferences;
        try {
            // A reply that is not valid JSON for an array of preferences is logged and turned into
            // a null result rather than an exception; network failures still propagate.
            preferences = new Gson().fromJson(get("/Preferences/PushAlertSubscription"), PushPreference[].class);
        } catch (JsonSyntaxException e) {
            LogIt.e(this, e);
            preferences = null;
        }
        return preferences;
    }

    public String savePreferences(PushPreference[] prefs) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        return post("/Preferences", new Gson().toJson(prefs));
    }

    protected String get(String url) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        return makeRequest(getHost().getUrl("commpref/12/6/json" + url));
    }

    protected String post(String url, String request) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        CoreServiceResponse coreServiceResponse = postRequest(getHost().getUrl("commpref/12/6/json" + url), request);
        // A null response becomes a null string instead of a NullPointerException.
        return coreServiceResponse != null ? coreServiceResponse.getHttpResponseBody() : null;
    }
}
