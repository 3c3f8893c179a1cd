package com.belvarex.mobile.net.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The GetLightTrackerWeek reply: the week header and the points figures of each day.
 */
@Root(name = "LightTrackerWeek", strict = false)
public class LightTrackerWeek extends JsonModel {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    public TrackerWeekHeader WeekHeader;

    @Element(required = false)
    public LightDays LightDays = new LightDays();

    public LightTrackerWeek() {
    }

    /**
     * The light form of a full tracker week, as returned by SetTrackerEntries.
     */
    public LightTrackerWeek(SetTrackerEntriesResponse.TrackerWeek week) {
        WeekHeader = week.WeekHeader;
        LightDays.LightTrackerDay = new ArrayList<LightTrackerDay>();
        if (week.Days != null && week.Days.TrackerDay != null) {
            LightDays.LightTrackerDay.addAll(week.Days.TrackerDay);
        }
    }

    @Root(strict = false)
    public static class LightDays implements Serializable {

        private static final long serialVersionUID = 1L;

        @ElementList(inline = true, entry = "LightTrackerDay", required = false)
        public List<LightTrackerDay> LightTrackerDay;

        /**
         * The day whose date (without time) equals date, yyyy-MM-dd, or null.
         */
        public LightTrackerDay getDay(String date) {
            if (LightTrackerDay != null) {
                for (LightTrackerDay day : LightTrackerDay) {
                    if (day.getShortDate() != null && day.getShortDate().equals(date)) {
                        return day;
                    }
                }
            }
            return null;
        }
    }
}
