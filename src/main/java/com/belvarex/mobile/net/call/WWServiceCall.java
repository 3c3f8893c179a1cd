/*
 * Base for the app's service calls: it stamps each request with headers, an authorization value
 * and timeouts, resolves paths against a host, and fills request templates. Subclasses usually
 * build a body with getRequestContent and pass it with a path to call. call goes through
 * callAndResponse to the inherited postRequest. Overridable getHost, addHeaders and
 * addAuthorizationHeader let subclasses change the target host and headers.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.net.CoreServiceCall;
import com.dratanex.net.CoreServiceResponse;
import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.Base64;
import com.belvarex.mobile.Env;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.util.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.HttpMessage;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class WWServiceCall extends CoreServiceCall {
    private final Context context;

    public WWServiceCall(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void configure(HttpRequestBase request) {
        super.configure(request);
        // Headers are added before the fresh params are set, and setParams replaces the request's
        // params object, so any params set earlier on the request are dropped.
        addHeaders(request);
        HttpParams params = new BasicHttpParams();
        // Connect and read timeouts are both 15000 ms, so a silent server fails the call after 15
        // seconds.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        request.setParams(params);
    }

    protected void addHeaders(HttpMessage message) {
        addAuthorizationHeader(message);
        message.addHeader("Accept", "*/*");
        message.addHeader("Accept-Encoding", "gzip, deflate");
        message.addHeader("Accept-Language", "en-us");
        message.addHeader("Connection", "close");
        message.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // The cookie value comes from the shared web services instance, so every call carries the
        // app-wide session cookies.
        message.addHeader("Cookie", WWApplication.getInstanceWS().getCookiesSetEntry());
        message.addHeader("User-Agent", WWWebServices.UserAgent);
    }

    protected void addAuthorizationHeader(HttpMessage message) {
        // In the PSQA environment a Basic value is encoded once and cached in the static field,
        // which all instances share. In any other environment the Authorization header is sent
        // empty.
        if (Env.getEnv() == Env.PSQA) {
            if (wirelessAuthHeader == null) {
                wirelessAuthHeader = Base64.encodeBytes("QA_USERNAME:QA_PASSWORD".getBytes());
            }
            message.addHeader("Authorization", "Basic " + wirelessAuthHeader);
        } else {
            message.addHeader("Authorization", "");
        }
    }

    protected String call(String url, String request) throws NoConnectionException, NoConnectivityException, SocketTimeoutException, IOException {
        CoreServiceResponse coreServiceResponse = callAndResponse(url, request);
        // A null response from callAndResponse becomes a null body string, which callers comparing
        // with equals treat as failure.
        return coreServiceResponse != null ? coreServiceResponse.getHttpResponseBody() : null;
    }

    protected CoreServiceResponse callAndResponse(String url, String request) throws NoConnectionException, NoConnectivityException, SocketTimeoutException, IOException {
        // The path is resolved against getHost(), which is WWAW_SVCS unless a subclass overrides
        // it.
        return postRequest(getHost().getUrl(url), request);
    }

    protected Host getHost() {
        return Host.WWAW_SVCS;
    }

    public static String wirelessAuthHeader;

    public String getRequestContent(String templateName, Map<String, Object> paramsToEncode) throws IOException {
        // Templates are filled by Utils.fillTemplate using the context given at construction.
        return Utils.fillTemplate(context, templateName, paramsToEncode);
    }

    public Context getContext() {
        return context;
    }
}
