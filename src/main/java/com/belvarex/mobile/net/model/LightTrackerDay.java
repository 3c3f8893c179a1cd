package com.belvarex.mobile.net.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The points figures of one tracker day.
 */
@Root(name = "LightTrackerDay", strict = false)
public class LightTrackerDay extends JsonModel {

    private static final long serialVersionUID = 1L;

    /**
     * yyyy-MM-dd; a time part may follow.
     */
    @Element(required = false)
    public String ApplicableDate;

    @Element(required = false)
    public PointsValue PointsUsed;

    @Element(required = false)
    public PointsValue PointsRemaining;

    @Element(required = false)
    public PointsValue ActivityPointsEarned;

    @Element(required = false)
    public PointsValue AppliedActivityPoints;

    /**
     * ApplicableDate without its time part, e.g. "2014-03-05T00:00:00" gives "2014-03-05".
     */
    public String getShortDate() {
        if (ApplicableDate != null && ApplicableDate.indexOf("T") > 0) {
            return ApplicableDate.substring(0, ApplicableDate.indexOf("T"));
        }
        return ApplicableDate;
    }
}
