/*
 * Read-only view of tracked status, points, meal slot and express flag.
 */
package com.belvarex.mobile.db.model;

public interface TrackedItem {

    public boolean isAlreadyTracked();

    public int getPoints();

    public int getTimeOfDay();

    public boolean isExpress();


}
