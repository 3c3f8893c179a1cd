/*
 * Posts a single tracked meal entry as URL-encoded XML to the tracker week service on the default
 * host and returns the raw reply. The XML is rendered for the meal with the given template name
 * prefix, stripped of whitespace and form-encoded into the xml field.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.belvarex.mobile.db.model.Meal;
import com.belvarex.mobile.db.model.TrackedMeal;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.XmlUtil;

import java.io.IOException;

public class TrackerServiceCallLegacy extends WWServiceCall {
    public TrackerServiceCallLegacy(Context context) {
        super(context);
    }

    public String setTrackerEntry(TrackedMeal trackedMeal, Meal meal) throws IOException {
        // The short form uses the "settracker-" template prefix.
        return setTrackerEntry(trackedMeal, meal, "settracker-");
    }

    public String setTrackerEntry(TrackedMeal trackedMeal, Meal meal, String templateNamePrefix) throws IOException {
        return call("httpservices/planmanager/trackerweekservice.aspx?method=SetTrackerEntry", "method=SetTrackerEntry&xml=" + HTTPUtil.urlParamEncode(
            XmlUtil.stripXmlWhiteSpace(
                trackedMeal.toXmlString(
                    getContext(),
                    meal,
                    templateNamePrefix
                )
            )
        ));
    }
}
