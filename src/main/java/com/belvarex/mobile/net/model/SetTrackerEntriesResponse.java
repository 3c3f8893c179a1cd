package com.belvarex.mobile.net.model;

import java.io.Serializable;
import java.util.List;

/**
 * The JSON reply of SetTrackerEntries: the whole tracker week after the entries were applied.
 */
public class SetTrackerEntriesResponse extends XmlHeaderedJsonModel {

    private static final long serialVersionUID = 1L;

    public TrackerWeek TrackerWeek;

    public static class TrackerWeek implements Serializable {

        private static final long serialVersionUID = 1L;

        public TrackerWeekHeader WeekHeader;
        public Days Days;
    }

    public static class Days implements Serializable {

        private static final long serialVersionUID = 1L;

        public List<TrackerDay> TrackerDay;

        /**
         * The day whose date (without time) equals date, yyyy-MM-dd, or null.
         */
        public TrackerDay getDay(String date) {
            if (TrackerDay != null) {
                for (TrackerDay day : TrackerDay) {
                    if (day.getShortDate() != null && day.getShortDate().equals(date)) {
                        return day;
                    }
                }
            }
            return null;
        }
    }
}
