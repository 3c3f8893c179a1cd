/*
 * Persistent cache of today's tracker day and light tracker week. isPersistent returns true, and
 * each setter calls dirty() before storing, so replacing either value flags the object as changed.
 */
package com.belvarex.mobile.state;

import com.dratanex.core.DirtyableCoreObject;
import com.belvarex.mobile.net.model.LightTrackerWeek;
import com.belvarex.mobile.net.model.TrackerDay;

public class WWTrackerState extends DirtyableCoreObject {

    /**
     * Both fields are null until set, and each is set separately, so the two are not kept in step
     * here.
     */
    private TrackerDay todayTrackerDay;
    private LightTrackerWeek todayTrackerWeek;

    public WWTrackerState() {
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    public TrackerDay getTodayTrackerDay() {
        return todayTrackerDay;
    }

    public void setTodayTrackerDay(final TrackerDay todayTrackerDay) {
        dirty();
        this.todayTrackerDay = todayTrackerDay;
    }

    public LightTrackerWeek getTodayTrackerWeek() {
        return todayTrackerWeek;
    }

    public void setTodayTrackerWeek(LightTrackerWeek todayTrackerWeek) {
        dirty();
        this.todayTrackerWeek = todayTrackerWeek;
    }
}
