/*
 * Sends tracker card entries for the current day as JSON and stores the tracker week the server
 * returns. The request URL always carries today's ApplicableDate. The reply is rewritten so
 * single-object nodes become one-element arrays, and the parsed week then updates the persisted
 * day and the light week summary.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.util.StringUtil;
import com.google.gson_mod.JsonSyntaxException;
import com.belvarex.mobile.model.CardItem;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.model.FoodAndActivityEntities;
import com.belvarex.mobile.net.model.JsonModel;
import com.belvarex.mobile.net.model.LightTrackerWeek;
import com.belvarex.mobile.net.model.SetTrackerEntriesResponse;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.http.HttpMessage;

public class TrackerServiceCall extends WWServiceCall {

    /**
     * Openings of nodes whose single-object values get wrapped in arrays before JSON parsing; each
     * entry ends with the opening brace that arrayHack relies on.
     */
    private static final String[] ARRAY_HACKS = new String[]{
        "\"FoodItemEntry\":{",
        "\"Portion\":{",
        "\"MealEntry\":{",
        "\"RecipeEntry\":{",
        "\"ActivityEntry\":{",
        "\"HealthCheckEntry\":{"
    };

    public TrackerServiceCall(Context context) {
        super(context);
    }

    public void setTrackerEntries(List<CardItem> items) throws JsonSyntaxException, IOException {
        String response = call(
            "SetTrackerEntries",
            "method=SetTrackerEntries&xml=" + new FoodAndActivityEntities(items).toJson(true)
        );
        for (String hack : ARRAY_HACKS) {
            response = arrayHack(response, hack);
        }
        SetTrackerEntriesResponse responseJson = JsonModel.fromJson(response, SetTrackerEntriesResponse.class);
        // A reply without a TrackerWeek counts as a failure, and the raw reply becomes the
        // exception message.
        if (responseJson.TrackerWeek == null) {
            throw new IOException(response);
        } else {
            // Only today's day is persisted from the week, looked up by the same ApplicableDate
            // used in the URL.
            WWWebServices.persistTrackerDay(responseJson.TrackerWeek.Days.getDay(WWWebServices.getTodayTrackerDay().ApplicableDate));
            WWWebServices.persistLightTrackerWeek(new LightTrackerWeek(responseJson.TrackerWeek));
        }
    }

    protected void addHeaders(HttpMessage message) {
        super.addHeaders(message);
        // setHeader replaces the base Accept value, so the server is asked for JSON.
        message.setHeader("Accept", "application/json");
    }

    protected String call(String method, String request) throws IOException {
        return super.call(MessageFormat.format("httpservices/planmanager/trackerweekservice.aspx?requestDate={0}", WWWebServices.getTodayTrackerDay().ApplicableDate), request);
    }

    // Wraps each single-object node in brackets so it parses as a JSON array.
    private String arrayHack(String response, String node) {
        int index = response.indexOf(node);
        while (index > -1) {
            // index + node.length() - 1 is the position of the opening brace, and endIndex points
            // just past its matching closing brace, so "Portion":{"A":1} becomes
            // "Portion":[{"A":1}].
            int endIndex = StringUtil.findClosingBrace(response.toCharArray(), index + node.length()) + 1;
            response = response.substring(0, index + node.length() - 1) + "[" +
                response.substring(index + node.length() - 1, endIndex) + "]" +
                response.substring(endIndex);
            // The search resumes past the node just wrapped, so that node is not matched again; a
            // node already followed by [ never matches at all.
            index = response.indexOf(node, index + node.length());
        }
        return response;
    }
}
