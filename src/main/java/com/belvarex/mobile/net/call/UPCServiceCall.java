/*
 * Looks up a food item by barcode on the food service and maps the JSON reply to a UPCDetails
 * record for the current user. It extends CoreServiceCall directly, so the shared headers,
 * timeouts and default host of WWServiceCall do not apply. Empty replies and empty arrays raise
 * LookupException, while replies that cannot be parsed give null.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;
import android.util.Log;

import com.dratanex.net.CoreServiceCall;
import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.exception.LookupException;
import com.belvarex.mobile.util.StringUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPCServiceCall extends CoreServiceCall {
    private static final String TAG = UPCServiceCall.class.getSimpleName();

    public UPCServiceCall(Context context) {
        super(context);
    }

    public UPCDetails lookup(String upc) throws IOException, LookupException, NoConnectionException, NoConnectivityException, SocketTimeoutException {

        // MessageFormat puts the barcode in place of {0} in the resolved URL.
        String url = MessageFormat.format(Host.FOOD_SVCS.getUrl("food/13/10/json/Food/UPC={0}"), upc);

        LogIt.d(this, "UPCService call: " + url);

        String json = makeRequest(url);

        if (StringUtil.isEmpty(json)) {
            throw new LookupException();
        }

        try {
            JSONObject obj;

            // The service may answer with an array or a single object; from an array only the
            // first element is used.
            if (json.startsWith("[")) {
                JSONArray array = new JSONArray(json);
                if (array.length() > 0) {
                    obj = array.getJSONObject(0);
                } else {
                    obj = null;
                }
            } else {
                obj = new JSONObject(json);
            }

            if (obj == null) {
                // This is thrown inside the try but is not a JSONException, so it reaches the
                // caller instead of the null return.
                throw new LookupException();
            }

            UPCDetails details = new UPCDetails();
            {
                details.setId(obj.getLong("Id"));
                details.setImageUrl(obj.getString("ImageURL"));
                details.setUpc(obj.getString("UPC"));
                details.setUsername(WWApplication.getUserState().getUsername());
                // The record is stamped with the lookup time in milliseconds.
                details.setLastUpdated(System.currentTimeMillis());
            }

            return details;
        } catch (JSONException e) {

            // A missing Id, ImageURL or UPC key also lands here, because getLong and getString
            // throw JSONException.
            Log.e(TAG, "failure to parse upc details", e);

            return null;
        }
    }

}
