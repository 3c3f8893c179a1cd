package com.belvarex.mobile.net.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * The week's points: the daily target (DPT) and weekly allowance (WPA) with the member's
 * adjustments, what is used and what is left.
 */
@Root(name = "WeekHeader", strict = false)
public class TrackerWeekHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(required = false)
    public PointsValue PointsTarget;

    @Element(required = false)
    public PointsValue ProgramPointsAllowance;

    @Element(required = false)
    public PointsValue PointsAllowanceUsed;

    @Element(required = false)
    public PointsValue PointsBalance;

    @Element(required = false)
    public PointsValue ActivityPointsEarned;

    @Element(required = false)
    public PointsValue ActivityPointsSwapped;

    @Element(required = false)
    public PointsValue ActivityPointsBalance;

    @Element(required = false)
    public PointsValue DPT_Adjustment;

    @Element(required = false)
    public PointsValue WPA_Adjustment;

    @Element(required = false)
    public boolean IS_DPT_Adjusted;

    @Element(required = false)
    public boolean IS_WPA_Adjusted;

    /**
     * The PointSwap value: how activity points are swapped for food points.
     */
    @Element(required = false)
    public int PointsSwapping;
}
