/*
 * A Simple XML model of an activity entry, with each field named like its element. Because of
 * strict = false, unknown elements are ignored, and because of required = false, missing elements
 * leave the field at 0 or null. The no-argument constructor is used to read entries from
 * responses. The other constructor builds an outgoing entry from a TrackedActivity, as
 * FoodAndActivityEntities does.
 */
package com.belvarex.mobile.net.model;

import com.belvarex.mobile.Globals;
import com.belvarex.mobile.db.model.TrackedActivity;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An activity on a tracker day, a favourite or a recently added list. Duration is hh:mm:ss.
 */
@Root(name = "ActivityEntry", strict = false)
public class ActivityEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 1 add, 2 update, 3 delete.
     */
    @Element(required = false)
    private int DirtyState;

    @Element(required = false)
    private String RecordDate;

    @Element(required = false)
    private ActivityItem ActivityItem;

    @Element(required = false)
    private String Duration;

    @Element(required = false)
    private PointsValue PointsValue;

    public ActivityEntry() {
    }

    /**
     * The entry of a tracked activity, for example to store it as a favourite.
     */
    public ActivityEntry(TrackedActivity trackedActivity, Globals.DirtyState dirtyState) {
        // The tracked duration is taken as seconds and written as hh:mm:ss. For example, 3725 s
        // gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, which is "01:02:05". Hours do
        // not wrap, so 100 hours or more gives three digits.
        long seconds = trackedActivity.getDuration();
        // The numeric code of the state is stored, so a card sent twice as delete then add carries
        // 3 and then 1.
        DirtyState = dirtyState.getValue();
        RecordDate = trackedActivity.getRecordDate();
        ActivityItem = new ActivityItem(trackedActivity.getActivity());
        Duration = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        PointsValue = new PointsValue(trackedActivity.getPoints());
    }

    public int getDirtyState() {
        return DirtyState;
    }

    public String getRecordDate() {
        return RecordDate;
    }

    public ActivityItem getActivityItem() {
        return ActivityItem;
    }

    public String getDuration() {
        return Duration;
    }

    public PointsValue getPointsValue() {
        return PointsValue;
    }
}
