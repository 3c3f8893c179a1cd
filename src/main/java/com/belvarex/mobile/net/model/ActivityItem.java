package com.belvarex.mobile.net.model;

import com.belvarex.mobile.db.model.Activity;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The activity of an activity entry (&lt;ActivityItem type="Activity"&gt;).
 */
@Root(name = "ActivityItem", strict = false)
public class ActivityItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private long Id;

    @Element(required = false)
    private String Name;

    @Element(required = false)
    private int Intensity;

    @Element(required = false)
    private int ActivityType;

    @Element(required = false)
    private String IsObsolete;

    /**
     * Simple XML builds the item with this constructor. Elements missing from a response leave the
     * numbers at 0 and the strings null.
     */
    public ActivityItem() {
    }

    /**
     * This constructor is package-private, so only classes in this package build an item from a
     * stored Activity. ActivityEntry does so for outgoing entries. ActivityType is not set here
     * and stays 0.
     */
    ActivityItem(Activity activity) {
        Id = activity.getId();
        Name = activity.getName();
        Intensity = activity.getIntensityId();
        // The flag is sent as the text "true" or "false", matching how IsObsolete is read back as
        // a String.
        IsObsolete = String.valueOf(activity.isObsolete());
    }

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public int getIntensity() {
        return Intensity;
    }

    public int getActivityType() {
        return ActivityType;
    }

    public String getIsObsolete() {
        return IsObsolete;
    }
}
