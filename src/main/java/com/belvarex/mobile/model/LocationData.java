package com.belvarex.mobile.model;

/**
 * One geocoded place offered to the user: its address and coordinates as the geocoder gave them.
 */
public class LocationData {

    private final String address;
    private final String latitude;
    private final String longitude;

    public LocationData(String address, String latitude, String longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
