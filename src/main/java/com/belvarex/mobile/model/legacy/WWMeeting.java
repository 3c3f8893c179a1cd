/*
 * Serializable record of one meeting whose fields are strings that start empty. Two methods build
 * display text from these fields. One gives the leader's first name plus last initial. The other
 * gives the start time, or a start-end range, formatted with the device's time format from RFC
 * 3339 strings through formatTime.
 */
package com.belvarex.mobile.model.legacy;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class WWMeeting implements Serializable {
	private String Announcement = "";
	private String Icon = "";
	private String IconDescription = "";
	private String Id = "";
	private String Language = "";
	private String Location = "";
	private String MeetingDay = "";
	private String EndTime = "";
	private String LeaderFName = "";
	private String LeaderLName = "";
	private String Time = "";
	private String TypeIconName = "";
	private String TypeIconUrl = "";
	private String TypeId = "";
	private String TypeName = "";
	private String WWIType = "";
	private String Name = "";
	
	public void setAnnouncement(String announcement)
	{
		Announcement = announcement;
	}
	
	public void setIcon(String Icon) {
		this.Icon = Icon;
	}
	
	public void setIconDescription(String IconDescription) {
		this.IconDescription = IconDescription;
	}
	
	public void setId(String Id) {
		this.Id = Id;
	}
	
	public void setLanguage(String Language) {
		this.Language = Language;
	}
	
	public void setLocation(String Location) {
		this.Location = Location;
	}
	
	public void setMeetingDay(String MeetingDay) {
		this.MeetingDay = MeetingDay;
	}

	public String getMeetingDay()
	{
		return MeetingDay;
	}
	
	public void setEndTime(String EndTime) {
		this.EndTime = EndTime;
	}
	
	public void setLeaderFName(String LeaderFName) {
		this.LeaderFName = LeaderFName;
	}

	public String getLeaderFName()
	{
		return LeaderFName;
	}
	
	public void setLeaderLName(String LeaderLName) {
		this.LeaderLName = LeaderLName;
	}
	
	public String getLeaderLName()
	{
		return LeaderLName;
	}
	
	public void setTime(String Time) {
		this.Time = Time;
	}
	
	public void setTypeIconName(String TypeIconName) {
		this.TypeIconName = TypeIconName;
	}
	
	public void setTypeIconUrl(String TypeIconUrl) {
		this.TypeIconUrl = TypeIconUrl;
	}
	
	public void setTypeId(String TypeId) {
		this.TypeId = TypeId;
	}
	
	public void setTypeName(String TypeName) {
		this.TypeName = TypeName;
	}
	
	public String getTypeName() {
		return TypeName;
	}
	
	public void setWWIType(String WWIType) {
		this.WWIType = WWIType;
	}
	
	public void setName(String name)
	{
		Name = name;
	}
	
	public String getDisplayLeaderName()
	{
		String returnName = getLeaderFName();
		
		// Adds a space, the first character of the last name and a dot, so a last name starting
		// with R appends R. to the first name; when the last name is empty, only the first name is
		// returned.
		if(!StringUtil.isEmpty(getLeaderLName())) returnName += " " + getLeaderLName().substring(0,1) + "."; 
		
		return returnName;
	}
	
	public String getDisplayTime(Context ctx)
	{
		String returnTime = Time;
		String returnEndTime = EndTime;
		
		try
		{
			// If the start time fails to parse, the end time is never formatted and both keep
			// their raw strings; if only the end fails, the start is formatted and the end stays
			// raw.
			returnTime = formatTime(ctx, returnTime);
			returnEndTime = formatTime(ctx, returnEndTime);
		}
		catch(ParseException e)
		{
			LogIt.e(this, e);
		}
		catch(TimeFormatException e)
		{
			LogIt.e(this, e);
		}
		
		// The end time is appended unless EndTime equals this one fixed timestamp string; the
		// check uses the raw field, so an unparsable end time still appears raw after the dash.
		if(!EndTime.equals("0001-01-01T00:00:00"))
		{
			returnTime += " - " + returnEndTime;
		}
		
		return returnTime;
	}
	
	private String formatTime(final Context ctx, final String rawTime) throws ParseException {
		Time tempTime = new Time();
		tempTime.parse3339(rawTime);
		java.text.DateFormat dateFormat = DateFormat.getTimeFormat(ctx);
		 
        // Spaces are stripped from the formatted text, so a 12-hour result such as 9:30 AM becomes
        // 9:30AM.
        String sdfStr = dateFormat.format(new Date(tempTime.toMillis(false))).replace(" ", "");
		return sdfStr;
	}
}
