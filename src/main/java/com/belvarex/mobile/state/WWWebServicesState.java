/*
 * Persistent store for web-service session data: the cookie list, string data for tracker, weight
 * tracker, current weights, image requests, geocoding and maps, the id of a saved member food, and
 * an app version. isPersistent returns true and every setter calls dirty() before assigning, so
 * any replacement marks the object as changed.
 */
package com.belvarex.mobile.state;

import com.dratanex.core.DirtyableCoreObject;

import java.util.List;

public class WWWebServicesState extends DirtyableCoreObject {

    /**
     * The same list reference is stored and returned; editing its contents calls no dirty(), only
     * setCookies does.
     */
    private List<String> cookies;

    private String TrackerData;
    /**
     * Zero until setSaveMemberFoodId is called.
     */
    private long SaveMemberFoodId;
    private String WeightTrackerData;
    private String CurrentWeightsData;
    private String imageRequestData;
    private String geocodeData;
    private String mapData;
    /**
     * Null until setAppVersion is called.
     */
    private String appVersion;

    public WWWebServicesState() {
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    public String getTrackerData() {
        return TrackerData;
    }

    public void setTrackerData(String trackerData) {
        dirty();
        TrackerData = trackerData;
    }

    public long getSaveMemberFoodId() {
        return SaveMemberFoodId;
    }

    public void setSaveMemberFoodId(long saveMemberFoodId) {
        dirty();
        SaveMemberFoodId = saveMemberFoodId;
    }

    public String getWeightTrackerData() {
        return WeightTrackerData;
    }

    public void setWeightTrackerData(String weightTrackerData) {
        dirty();
        WeightTrackerData = weightTrackerData;
    }

    public String getCurrentWeightsData() {
        return CurrentWeightsData;
    }

    public void setCurrentWeightsData(String currentWeightsData) {
        dirty();
        CurrentWeightsData = currentWeightsData;
    }



    public String getImageRequestData() {
        return imageRequestData;
    }

    public void setImageRequestData(String imageRequestData) {
        dirty();
        this.imageRequestData = imageRequestData;
    }

    public String getMapData() {
        return mapData;
    }

    public void setMapData(String mapData) {
        dirty();
        this.mapData = mapData;
    }

    public String getGeocodeData() {
        return geocodeData;
    }

    public void setGeocodeData(String geocodeData) {
        dirty();
        this.geocodeData = geocodeData;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        dirty();
        this.appVersion = appVersion;
    }

    /**
     * Null until setCookies has been called.
     */
    public List<String> getCookies() {
        return cookies;
    }

    public void setCookies(final List<String> cookies) {
        dirty();
        this.cookies = cookies;
    }
}
