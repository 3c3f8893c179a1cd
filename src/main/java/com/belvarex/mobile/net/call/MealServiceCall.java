/*
 * Deletes one member meal on the food service and reports whether the server confirmed it. The id
 * given at construction fills the deleteMemberMeal template, and the filled body is posted through
 * the inherited call path on the default host.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.MapBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

public class MealServiceCall extends WWServiceCall {
    private final long id;

    public MealServiceCall(Context context, long id) {
        super(context);
        this.id = id;
    }

    public boolean deleteMemberMeal() throws Exception, IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        Map<String, Object> params = new MapBuilder<String, Object>().put(
                new Object[][]{{"id", Long.valueOf(id)}}
                ).toMap();
        // Success only when the whole reply equals "<OK />"; any other text, or a null body from
        // call, gives false.
        return "<OK />".equals(call(
                "httpservices/Food/FoodService.aspx",
                getRequestContent("templates/deleteMemberMeal.http", params)
                ));
    }
}
