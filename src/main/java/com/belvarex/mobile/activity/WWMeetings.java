/*
 * An activity that shows one meeting location, chosen from map data fetched through the
 * web-service layer. onCreate reads the page, selection and geo extras, wires four click handlers,
 * then fetches the data, lets loadLocation parse the chosen location into mLocation (calling
 * loadMeeting for each meeting), and calls displayLocation to render it. displayLocation builds
 * one row per weekday from meetingsText and openHoursText. mLocation is the shared state: it stays
 * null when no location is picked, and displayLocation and every click handler then do nothing, so
 * parsing must happen before display.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.model.legacy.WWLocation;
import com.belvarex.mobile.model.legacy.WWMeeting;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class WWMeetings extends WWActivity {
	
	/**
	 * Zero-based position of the location within the current page; loadLocation overwrites it when
	 * it matches by title.
	 */
	int currentSelection;
	/**
	 * One-based page number; pages are counted as ten locations each when the displayed index is
	 * computed.
	 */
	int currentPage;
	
	/**
	 * Device coordinates from the launching intent, used as the start point of the
	 * driving-directions URL; null when the extra is absent.
	 */
	String GeoLatitude;
	String GeoLongitude;
	String GeoLocation;
	
	/**
	 * When non-null, the location is chosen by matching this against each location's a:Name
	 * instead of by currentSelection.
	 */
	String currentTitle;
	
	WWLocation mLocation = null;

	String locationdata;

    /**
     * Repeated tags are read around cutXMLElement calls: a:Id is read as the meeting id before the
     * first cut and as the type id after it, and a:Name is read as the type name before the second
     * cut and as the meeting name after it, so moving a read across a cut changes which field it
     * fills.
     */
    public WWMeeting loadMeeting( String inData ) {
		WWMeeting wrkMeeting = new WWMeeting();
		
		String inStr = inData;
		
		wrkMeeting.setAnnouncement(Utils.getXMLElementValue( inStr, "a:Announcement" ));
		wrkMeeting.setIcon(Utils.getXMLElementValue( inStr, "a:Icon" ));
		wrkMeeting.setIconDescription(Utils.getXMLElementValue( inStr, "a:IconDescription" ));
		wrkMeeting.setId(Utils.getXMLElementValue( inStr, "a:Id" ));
		inStr = Utils.cutXMLElement( inStr, "a:Id" );
		wrkMeeting.setLanguage(Utils.getXMLElementValue( inStr, "a:Language" ));
		String locstr = Utils.getXMLElementValue( inStr, "a:Location" );
		// Only these three entity forms are turned into characters; any other entity text is
		// stored unchanged.
		locstr = locstr.replace("&amp;", "&");
		locstr = locstr.replace("&#174;", "\u00ae");
		locstr = locstr.replace("&#153;", "\u2122");
		wrkMeeting.setLocation( locstr );
		wrkMeeting.setMeetingDay(Utils.getXMLElementValue( inStr, "a:MeetingDay" ));
		wrkMeeting.setEndTime(Utils.getXMLElementValue( inStr, "a:MeetingEndTime" ));
		wrkMeeting.setLeaderFName(Utils.getXMLElementValue( inStr, "a:FirstName" ));
		wrkMeeting.setLeaderLName(Utils.getXMLElementValue( inStr, "a:LastName" ));
		wrkMeeting.setTime(Utils.getXMLElementValue( inStr, "a:MeetingTime" ));
		wrkMeeting.setTypeIconName(Utils.getXMLElementValue( inStr, "a:IconName" ));
		wrkMeeting.setTypeIconUrl(Utils.getXMLElementValue( inStr, "a:IconUrl" ));
		wrkMeeting.setTypeId(Utils.getXMLElementValue( inStr, "a:Id" ));
		wrkMeeting.setTypeName(Utils.getXMLElementValue( inStr, "a:Name" ));
		inStr = Utils.cutXMLElement( inStr, "a:Name" );
		wrkMeeting.setWWIType(Utils.getXMLElementValue( inStr, "a:WWIMeetingType" )); 
		wrkMeeting.setName(Utils.getXMLElementValue( inStr, "a:Name" )); 
		
		return wrkMeeting;
	}
	
	/**
	 * Walks the a:Location elements in document order, counting them from zero, and stores the
	 * first one picked in mLocation before returning; empty input, or input where nothing is
	 * picked, leaves mLocation unchanged.
	 */
	public void loadLocation( String inData ) {
		if ( !StringUtil.isEmpty(inData)) {
			String inStr = inData;
			String locstr;
			String tstr;
			int count = 0;
			boolean load;
			while ( inStr.contains("<a:Location>")) {
				locstr = Utils.getXMLElement( inStr, "a:Location" );
				if ( !locstr.equals("")) {
					inStr = Utils.cutXMLElement( inStr, "a:Location" );
					locstr = locstr.replace("&amp;", "&");
					locstr = locstr.replace("&#174;", "\u00ae");
					locstr = locstr.replace("&#153;", "\u2122");
				}
				load = false;
				// With no title, the location at index currentSelection is picked; with a title,
				// the first location whose name equals it is picked and currentSelection is set to
				// its position, e.g. a match on the third location sets it to 2 so the displayed
				// index follows.
				if ( currentTitle == null ) {
					if ( count == currentSelection ) {
						load = true;
					}
				} else if ( currentTitle.equals(Utils.getXMLElementValue( locstr, "a:Name" ))) {
					load = true;
					currentSelection = count;
				}
				if ( load ) {
	            WWLocation wrkLoc = new WWLocation();  
					wrkLoc.setAddress1(Utils.getXMLElementValue( locstr, "b:Address1" ));
					wrkLoc.setAddress2(Utils.getXMLElementValue( locstr, "b:Address2" ));
					wrkLoc.setCity(Utils.getXMLElementValue( locstr, "b:City" ).trim());
					wrkLoc.setCountry(Utils.getXMLElementValue( locstr, "b:Country" ));
					wrkLoc.setGPSLatitude(Utils.getXMLElementValue( locstr, "b:Latitude" ));
					wrkLoc.setGPSLongitude(Utils.getXMLElementValue( locstr, "b:Longitude" ));
					wrkLoc.setState(Utils.getXMLElementValue( locstr, "b:State" ));
					wrkLoc.setZipCode(Utils.getXMLElementValue( locstr, "b:ZipCode" ));
					
					wrkLoc.setDistanceFrom(Utils.getXMLElementValue( locstr, "a:DistanceFromCenterPoint" ));
					wrkLoc.setId(Utils.getXMLElementValue( locstr, "a:Id" ));
					wrkLoc.setName(Utils.getXMLElementValue( locstr, "a:Name" ));
					wrkLoc.setArea(Utils.getXMLElementValue( locstr, "a:Area" ));
					wrkLoc.setDrivingDirection(Utils.getXMLElementValue( locstr, "a:DrivingDirection" ));
					wrkLoc.setFranchiseAnnouncement(Utils.getXMLElementValue( locstr, "a:FranchiseAnnouncement" ));
					wrkLoc.setGcmsAnnouncement(Utils.getXMLElementValue( locstr, "a:GcmsAnnouncement" ));
					wrkLoc.setLocationAnnouncement(Utils.getXMLElementValue( locstr, "a:LocationAnnouncement" ));
		
					// Each a:Meeting is parsed by loadMeeting and cut out of locstr, so the
					// meetings list keeps document order.
					while ( locstr.contains("<a:Meeting>")) {
						tstr = Utils.getXMLElement( locstr, "a:Meeting" );
						if ( !tstr.equals("")) {
							locstr = Utils.cutXMLElement( locstr, "a:Meeting" );
						}
		            wrkLoc.getMmeetings().add( loadMeeting( tstr ) ); 
					}
					// These reads run after the meeting loop, so they search the location text
					// with its meeting elements already cut out.
					wrkLoc.setAnnouncement(Utils.getXMLElementValue( locstr, "a:Announcement" )); 
						
					wrkLoc.setCalloutURLPage(Utils.getXMLElementValue( locstr, "a:CalloutURLPage" ));
					wrkLoc.setDescription1(Utils.getXMLElementValue( locstr, "a:Description1" ));
					wrkLoc.setDescription2(Utils.getXMLElementValue( locstr, "a:Description2" ));
					wrkLoc.setFranOwnerId(Utils.getXMLElementValue( locstr, "a:FranOwnerId" ));
					wrkLoc.setFranchiseUrl(Utils.getXMLElementValue( locstr, "a:FranchiseUrl" ));
					wrkLoc.setPriceZoneId(Utils.getXMLElementValue( locstr, "a:Id" ));
					wrkLoc.setPrePayAvailable(Utils.getXMLElementValue( locstr, "a:PrePayAvailable" ));
					wrkLoc.setPriceURLPage(Utils.getXMLElementValue( locstr, "a:PriceURLPage" ));
					wrkLoc.setSiteId(Utils.getXMLElementValue( locstr, "a:SiteId" ));
		
					mLocation = wrkLoc;
					return;
				}
				count++;
			}
		}
	}
	
	/**
	 * Fills the title, one-line address and overall index, then adds a row for each weekday that
	 * has meetings or open hours; nothing is drawn while mLocation is null.
	 */
	public void displayLocation() {
		if ( mLocation != null ) {
			TextView wrkText;
			
			wrkText = (TextView) findViewById( R.id.titletext );
			wrkText.setText( mLocation.getName() );
			
			wrkText = (TextView) findViewById(R.id.addrtext);
			String tmpstr = mLocation.getAddress1() + " " + mLocation.getCity() + ", " + mLocation.getState() + " " + mLocation.getZipCode();
			wrkText.setText( tmpstr );
			
			wrkText = (TextView) findViewById(R.id.indextext);
			// Overall one-based number across pages, e.g. page 2 with selection 3 gives 3 + 1 + 10
			// = 14.
			wrkText.setText("" + (currentSelection + 1 + ((currentPage - 1) * 10)));

			// English long day names mapped to Calendar day constants; the map has no set order,
			// so entries are sorted by constant to run Sunday through Saturday. These names are
			// compared with equals against each meeting's day text.
			Map<String, Integer> days = Calendar.getInstance().getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
			List<Entry<String, Integer>> entries = new ArrayList<Entry<String, Integer>>(days.entrySet());
			Collections.sort(entries, new Comparator<Entry<String, Integer>>() {
				public int compare(Entry<String, Integer> lhs, Entry<String, Integer> rhs) {
					return lhs.getValue().compareTo(rhs.getValue());
				}
			});

			final ViewGroup hoursLayout = (ViewGroup) findViewById(R.id.hoursLayout);
			for (Entry<String, Integer> entry : entries) {
				String day = entry.getKey();
				String meetingsText = meetingsText(day);
				String openHoursText = openHoursText(day);
				// Days with neither kind of entry get no row.
				if (!StringUtil.isEmpty(meetingsText) || !StringUtil.isEmpty(openHoursText)) {
					// A calendar set to that weekday gives the short day name in the device
					// locale, upper-cased for the row label.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.DAY_OF_WEEK, days.get(day));
					// Inflated without attaching so the row gets the parent's layout params, then
					// added explicitly.
					View view = getLayoutInflater().inflate(R.layout.mf_meetings_hours_row, hoursLayout, false);
					setViewText(view, R.id.day, cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase());
					setViewText(view, R.id.meetings, meetingsText);
					setViewText(view, R.id.openHours, openHoursText);
					hoursLayout.addView(view);
				}
			}
		}
	}

	/**
	 * Joins the display times of that day's meetings whose type name does not contain "Open
	 * Hours", separated by ", " (two meetings with times A and B give "A, B"); returns an empty
	 * string when none match. Needs mLocation to be set.
	 */
	public String meetingsText(String day) {
		String result = "";
		List<WWMeeting> wrkMeetings = mLocation.getMmeetings();
		for (WWMeeting wrkMeeting : wrkMeetings) {
			if (wrkMeeting.getMeetingDay().equals(day) && !wrkMeeting.getTypeName().contains("Open Hours")) {
				if (!result.equals("")) {
					result += ", ";
				}
				result += wrkMeeting.getDisplayTime(this);
			}
		}
		return result;
	}

	/**
	 * Uses the opposite type-name test to meetingsText, so each meeting on the given day lands in
	 * exactly one of the two texts.
	 */
	public String openHoursText(String day) {
		String result = "";
		List<WWMeeting> wrkMeetings = mLocation.getMmeetings();
		for (WWMeeting wrkMeeting : wrkMeetings) {
			if (wrkMeeting.getMeetingDay().equals(day) && wrkMeeting.getTypeName().contains("Open Hours")) {
				if (!result.equals("")) {
					result += ", ";
				}
				result += wrkMeeting.getDisplayTime(this);
			}
		}
		return result;
	}

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meetings);
        
        //Can get intent that launched us to get parameters
        Intent intent = getIntent();
        // Defaults to page 1 when the extra is missing, matching the one-based page math in
        // displayLocation.
        currentPage = intent.getIntExtra("currentPage", 1);
        // currentSelection is a 0-based index into the current page, so the default of 0 picks the
        // first location.
        currentSelection = intent.getIntExtra("currentSelection", 0);
        
        GeoLatitude = intent.getStringExtra("GeoLatitude");
        GeoLongitude = intent.getStringExtra("GeoLongitude");
        GeoLocation = intent.getStringExtra("GeoLocation");
        // Null when absent, which makes loadLocation select by index.
        currentTitle = intent.getStringExtra("currentTitle");
        
        findViewById(R.id.priceslayout).setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               if ( mLocation != null ) {
                   Intent intent = new Intent(WWMeetings.this, WebBrowser.class);
                   String tmpstr = Host.WWW.getUrl( "/util/mtf/pricingWrapper.aspx?locationid=" + mLocation.getId());
                   intent.putExtra("url", tmpstr);
                   startActivityForResult( intent, 2003 );	
               }
            }
        });
        
        findViewById(R.id.drivinglayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v ) {
                if ( mLocation != null ) {
                    Intent intent = new Intent(WWMeetings.this, WebBrowser.class);
                    // Directions run from the device coordinates to the location's GPS
                    // coordinates, each pair joined as "lat,long".
                    String tmpstr = "http://maps.google.com/maps?f=d&saddr=";
                    tmpstr += GeoLatitude + "," + GeoLongitude;
                    tmpstr += "&daddr=";
                    tmpstr += mLocation.getGPSLatitude() + "," + mLocation.getGPSLongitude();
                    intent.putExtra("url", tmpstr);
                    startActivityForResult( intent, 2003 );	
                }
            }
        });

        findViewById(R.id.announcelayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ( mLocation != null ) {
                	Intent intent = new Intent(WWMeetings.this, MFAnnouncements.class);
                    // Passes the one-based overall index as shown on screen, together with the
                    // loaded location.
                    TextView wrkTV = (TextView) findViewById(R.id.indextext);
                    intent.putExtra("index", wrkTV.getText().toString());
		     intent.putExtra("location", mLocation);
		     startActivity(intent);
                }
             }
         });
        
        findViewById(R.id.leaderslayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ( mLocation != null ) {
                    Intent intent = new Intent(WWMeetings.this, MFLeaders.class);
                    TextView wrkTV = (TextView) findViewById(R.id.indextext);
                    intent.putExtra("index", wrkTV.getText().toString());
		     intent.putExtra("location", mLocation);
		     startActivity(intent);
                }
             }
         });
        
        // Fetch, parse and display run in this order; the handlers above check mLocation, so taps
        // when no location was loaded are ignored.
        locationdata = WWWebServices.getMapData();
        loadLocation(locationdata);
        displayLocation();
    }
}
