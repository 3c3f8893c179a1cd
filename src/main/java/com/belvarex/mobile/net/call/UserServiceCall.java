/*
 * Updates the member's NPP status through a page method on the WWW host, posting an empty body
 * with a JSON content type. Any reply that WWWebServices does not accept as non-error XML raises a
 * bare Exception.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.net.WWWebServices;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpMessage;

public class UserServiceCall extends WWServiceCall {
    public UserServiceCall(Context context) {
        super(context);
    }

    @Override
    protected Host getHost() {
        return Host.WWW;
    }

    @Override
    protected void addHeaders(HttpMessage message) {
        super.addHeaders(message);
        // setHeader replaces the form Content-Type added by the base addHeaders rather than adding
        // a second one.
        message.setHeader("Content-Type", "application/json; charset=utf-8");
    }

    public void updateNppStatus() throws Exception, IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        if (!WWWebServices.isResultXMLAndNotError(call("/templates/Gateway/Gateway_Home_1col.aspx/UpdateNppStatus", ""))) {
            throw new Exception();
        }
    }
}
