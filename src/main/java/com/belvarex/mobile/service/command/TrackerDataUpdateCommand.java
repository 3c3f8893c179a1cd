/*
 * Command that fetches one day's tracker data and its light week through a single date entry. The
 * date string comes from the first available of three sources: an explicit Date, the cached today
 * tracker day's ApplicableDate, or the current time.
 */
package com.belvarex.mobile.service.command;

import com.belvarex.mobile.Constants;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;

import java.util.Date;

public class TrackerDataUpdateCommand extends AbstractWebCommand {

    /**
     * Null when the referrer-only constructor is used, which sends work to the cached day or to
     * today.
     */
    private Date date;
    private String referrer;

    public TrackerDataUpdateCommand(final String referrer) {
        this.referrer = referrer;
    }

    public TrackerDataUpdateCommand(final Date date, final String referrer) {
        this.date = date;
        this.referrer = referrer;
    }

    @Override
    public String work() {
        String paramDate;
        if (date != null) {
            // Constants.SIMPLE_DATE_FORMAT formats explicit and current dates alike, while
            // ApplicableDate is used as stored.
            paramDate = Constants.SIMPLE_DATE_FORMAT.format(date);
        } else if (WWWebServices.getTodayTrackerDay() != null && WWWebServices.getTodayTrackerDay().ApplicableDate != null) {
            paramDate = WWWebServices.getTodayTrackerDay().ApplicableDate;
        } else {
            paramDate = Constants.SIMPLE_DATE_FORMAT.format(new Date());
        }
        final DateEntry dateEntry = new DateEntry();
        dateEntry.Date = paramDate;
        dateEntry.Referrer = referrer;
        // The same entry, holding date and referrer, feeds the day request and then the light week
        // request.
        WWWebServices.GetTrackerDay(dateEntry);
        WWWebServices.GetLightTrackerWeek(dateEntry);
        return null;
    }


    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof TrackerDataUpdateCommand) {
            TrackerDataUpdateCommand other = (TrackerDataUpdateCommand) o;
            // Only dates are compared: two null dates are equal through ==, and commands with the
            // same date but different referrers are equal.
            result = date == other.date || date != null && date.equals(other.date);
        }
        return result;
    }
}
