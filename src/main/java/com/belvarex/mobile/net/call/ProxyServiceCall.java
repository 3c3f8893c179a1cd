/*
 * Routes every post through a proxy endpoint instead of sending it to its target directly.
 * postRequest decodes the form body into a map and adds the real target URL under "url". It fills
 * the remotePost template with that map and posts the result to the proxy on getProxyHost(), which
 * is WWW unless a subclass overrides it. Subclasses that fill their own templates through
 * getRequestContent get every String parameter URL-encoded first.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.net.CoreServiceResponse;
import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.belvarex.mobile.Host;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;

public abstract class ProxyServiceCall extends WWServiceCall {
    public ProxyServiceCall(Context context) {
        super(context);
    }

    @Override
    public CoreServiceResponse postRequest(String url, String body) throws IOException, NoConnectionException, NoConnectivityException, ParseException, SocketTimeoutException {
        Map<String, Object> params = getBodyParams(body);
        // Added after the body is parsed, so a body field also named url is overwritten by the
        // target address.
        params.put("url", url);
        // Calling super.getRequestContent skips this class's encoding override, so the decoded
        // body values go into the template as they are.
        return super.postRequest(getProxyUrl(), super.getRequestContent("templates/remotePost.http", params));
    }

    @Override
    public String getRequestContent(String templateName, Map<String, Object> paramsToEncode) throws IOException {
        // Only String values are encoded, in UTF-8; numbers and other objects pass unchanged. The
        // values are replaced inside the caller's map, so running the same map through twice
        // encodes its strings twice.
        for (Map.Entry<String, Object> param : paramsToEncode.entrySet()) {
            if (param.getValue() instanceof String) {
                param.setValue(URLEncoder.encode((String) param.getValue(), "UTF-8"));
            }
        }

        return super.getRequestContent(templateName, paramsToEncode);
    }

    protected Host getProxyHost() {
        return Host.WWW;
    }

    private Map<String, Object> getBodyParams(String body) throws IOException,
            UnsupportedEncodingException {
        StringEntity entity = new StringEntity(body, "UTF-8");
        entity.setContentType("application/x-www-form-urlencoded");
        // Parsing as form data splits on & and = and URL-decodes each name and value; if a name
        // repeats, the later pair wins in the map.
        List<NameValuePair> list = URLEncodedUtils.parse(entity);
        Map<String, Object> params = new HashMap<String, Object>(list.size());
        for (NameValuePair nameValuePair : list) {
            params.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        return params;
    }

    private String getProxyUrl() {
        return getProxyHost().getUrl("httpservices/proxyservice.aspx");
    }
}
