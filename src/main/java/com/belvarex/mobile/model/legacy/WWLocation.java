/*
 * Serializable record of one location with address, coordinates, distance, identifiers,
 * announcements, pricing fields and the meetings held there. Every string starts as an empty
 * string, so getters return empty rather than null until set, though a setter given null stores
 * null. Coordinates and distance stay strings, so any numeric use has to parse them.
 */
package com.belvarex.mobile.model.legacy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WWLocation implements Serializable  {
	private String Address1 = "";
	private String Address2 = "";
	private String City = "";
	private String Country = "";
	private String GPSLatitude = "";
	private String GPSLongitude = "";
	private String State = "";
	private String ZipCode = "";
	private String DistanceFrom = "";
	private String Id = "";
	private String Name = "";
	private String Area = "";
	private String DrivingDirection = "";
	private String FranchiseAnnouncement = "";
	private String GcmsAnnouncement = "";
	private String LocationAnnouncement = "";
	/**
	 * Created with the object and never replaced; as a serialized field it requires WWMeeting to
	 * stay Serializable, which it is.
	 */
	private List<WWMeeting> mMeetings = new ArrayList<WWMeeting>();
	private String PriceZoneId = "";
	private String Announcement = "";
	private String CalloutURLPage = "";
	private String Description1 = "";
	private String Description2 = "";
	private String FranOwnerId = "";
	private String FranchiseUrl = "";
	private String PrePayAvailable = "";
	private String PriceURLPage = "";
	private String PricingURL = "";
	private String WeeklyFee = "";
	private String SiteId = "";
	
	/**
	 * Setters copy the reference as given, with no trimming or validation.
	 */
	public void setAddress1(String address1)
	{
		Address1 = address1;
	}
	
	public String getAddress1(){
		return Address1;
	}
	
	public void setAddress2(String address2)
	{
		Address2 = address2;
	}
	
	public void setCity(String city)
	{
		City = city;
	}
	
	public String getCity()
	{
		return City;
	}
	
	public void setCountry(String country)
	{
		Country = country;
	}
	
	public void setGPSLatitude(String gpslatitude)
	{
		GPSLatitude = gpslatitude;
	}
	
	/**
	 * Returned exactly as stored; an empty string means no latitude was set.
	 */
	public String getGPSLatitude()
	{
		return GPSLatitude;
	}
	
	public void setGPSLongitude(String gpslongitude)
	{
		GPSLongitude = gpslongitude;
	}
	
	public String getGPSLongitude()
	{
		return GPSLongitude;
	}
	
	public void setState(String state)
	{
		State = state;
	}
	
	public String getState()
	{
		return State;
	}
	
	public void setZipCode(String zipcode)
	{
		ZipCode = zipcode;
	}
	
	public String getZipCode()
	{
		return ZipCode;
	}
	
	/**
	 * Stored as given with no unit or numeric check; getDistanceFrom returns the same text.
	 */
	public void setDistanceFrom(String distanceFrom)
	{
		DistanceFrom = distanceFrom;
	}
	
	public String getDistanceFrom(){
		return DistanceFrom;
	}
	
	/**
	 * Id and SiteId are separate fields; only Id has a getter.
	 */
	public void setId(String id)
	{
		Id = id;
	}
	
	public String getId(){
		return Id;
	}
	
	/**
	 * Returns the live list, not a copy, so meetings are added or removed through this list; there
	 * is no setter.
	 */
	public List<WWMeeting> getMmeetings()
	{
		return mMeetings;
	}
	
	public void setPriceZoneId(String priceZoneId)
	{
		PriceZoneId = priceZoneId;
	}
	
	public void setAnnouncement(String announcement)
	{
		Announcement = announcement;
	}
	
	public void setCalloutURLPage(String calloutURLPage)
	{
		CalloutURLPage = calloutURLPage;
	}
	
	public void setDescription1(String description1)
	{
		Description1 = description1;
	}
	
	public void setDescription2(String description2)
	{
		Description2 = description2;
	}
	
	public void setFranOwnerId(String franOwnerId)
	{
		FranOwnerId = franOwnerId;
	}
	
	public void setFranchiseUrl(String franchiseUrl)
	{
		FranchiseUrl = franchiseUrl;
	}
	
	public void setPrePayAvailable(String prepayavailable)
	{
		PrePayAvailable = prepayavailable;
	}
	
	public void setPriceURLPage(String priceURLpage)
	{
		PriceURLPage = priceURLpage;
	}

	public void setSiteId(String siteid)
	{
		SiteId = siteid;
		
	}

	public void setName(String name)
	{
		Name = name;
	}
	
	/**
	 * Returns an empty string until setName runs.
	 */
	public String getName()
	{
		return Name;
	}

	public void setArea(String area)
	{
		Area = area;
	}

	public void setDrivingDirection(String DD){
		DrivingDirection = DD;
	}

	public String getDrivingDirection(){
		return DrivingDirection;
	}

	/**
	 * The franchise, Gcms and location announcements are kept in three separate fields, each with
	 * its own getter, apart from the plain Announcement field set above.
	 */
	public void setFranchiseAnnouncement(String FA){
        FranchiseAnnouncement = FA;
    }

    public String getFranchiseAnnouncement(){
    	return FranchiseAnnouncement;
    }

    public void setGcmsAnnouncement(String GA){
        GcmsAnnouncement = GA;
    }

    public String getGcmsAnnouncement(){
        return GcmsAnnouncement;
    }

    public void setLocationAnnouncement(String LA){
        LocationAnnouncement = LA;
    }

    public String getLocationAnnouncement(){
        return LocationAnnouncement;
    }

}
