/*
 * Shows one page of up to ten meeting locations near a searched place and lets the user page
 * through them, open a location's meetings, or go back to the caller. onCreate parses the map data
 * already held by WWWebServices into WWLocation objects, each with its meetings, and builds one
 * row per location. Paging posts a web-service command with the new page number. TaskHandler then
 * reparses the fresh map data and rebuilds the rows. The current page is returned to the caller
 * when the screen closes by the back key or by the mode menu item.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.model.legacy.WWLocation;
import com.belvarex.mobile.model.legacy.WWMeeting;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class WWLocations extends WWActivity {
	

    /**
     * Filled by loadLocations, which clears it first, and read by buildLayout; the row index in
     * buildLayout is also the index into this list.
     */
    List <WWLocation> mLocations = new ArrayList <WWLocation> ();
    
    /**
     * One-based page number; the first row on a page is numbered (currentPage-1)*10+1.
     */
    int currentPage;
    /**
     * Id returned by the most recent postCommand; TaskHandler reacts only to a message whose
     * "command" value equals it.
     */
    int GetLocations;

    LinearLayout locationsview;
    ProgressDialog lastDialog;
    TaskHandler taskhandler;

    String GeoLocation, GeoLatitude, GeoLongitude;
    
    /**
     * True while the screen is in list mode; decides the title of the mode menu item.
     */
    boolean tableMode = true;
    
	/**
	 * Total number of locations found across all pages; used to work out the page count at ten per
	 * page.
	 */
	int totalFound;
	/**
	 * Kept so the paging branches of onOptionsItemSelected can show or hide the paging items after
	 * the menu is built.
	 */
	Menu mMenu;
	RelativeLayout nlayoutview;
	MenuItem editMenuItem;

	
    
    /**
     * Created in onCreate without a Looper, so it is bound to the main thread and can touch views
     * directly.
     */
    public class TaskHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            int tasknum = msg.getData().getInt("command");
            // A message from any other command is passed on untouched, so a reply to an older page
            // request is ignored once a newer one has been posted.
            if (tasknum == GetLocations) {
                
                // Reads the data again from WWWebServices rather than from the message, then
                // rebuilds the rows and closes the progress dialog opened by the paging menu
                // items.
                loadLocations(WWWebServices.getMapData());
                buildLayout();
                
                lastDialog.cancel();
            }
           
            
            super.handleMessage(msg);
        }
    }
	
    /**
     * Builds a WWMeeting from one meeting element by tag lookups; any missing tag yields whatever
     * Utils returns for it.
     */
    public WWMeeting loadMeeting(String inData)
    {
        String  inStr = inData;
        WWMeeting result = new WWMeeting();
        
        
        result.setAnnouncement(Utils.getXMLElementValue(inStr, "a:Announcement"));
        result.setIcon(Utils.getXMLElementValue(inStr, "a:Icon"));
        result.setIconDescription(Utils.getXMLElementValue(inStr, "a:IconDescription"));
        result.setId(Utils.getXMLElementValue(inStr, "a:Id"));
        
        // The same tag names, a:Id and a:Name, are read before and after a cut. The cut is what
        // lets the meeting's own id and the type id, and then the type name and the meeting name,
        // map to different fields.
        inStr = Utils.cutXMLElement(inStr, "a:Id");
        
        result.setLanguage(Utils.getXMLElementValue(inStr, "a:Language"));
        result.setLocation(Utils.getXMLElementValue(inStr, "a:Location"));
        result.setMeetingDay(Utils.getXMLElementValue(inStr, "a:MeetingDay"));
        result.setEndTime(Utils.getXMLElementValue(inStr, "a:MeetingEndTime"));
        result.setLeaderFName(Utils.getXMLElementValue(inStr, "a:FirstName"));
        result.setLeaderLName(Utils.getXMLElementValue(inStr, "a:LastName"));
        result.setTime(Utils.getXMLElementValue(inStr, "a:MeetingTime"));
        result.setTypeIconName(Utils.getXMLElementValue(inStr, "a:IconName"));
        result.setTypeIconUrl(Utils.getXMLElementValue(inStr, "a:IconUrl"));
        result.setTypeId(Utils.getXMLElementValue(inStr, "a:Id"));
        result.setTypeName(Utils.getXMLElementValue(inStr, "a:Name"));
        
        
        inStr = Utils.cutXMLElement(inStr, "a:Name");
        
        result.setWWIType(Utils.getXMLElementValue(inStr, "a:WWIMeetingType"));

        String namestr =  Utils.getXMLElementValue(inStr, "a:Name").replace("&amp;", "&").replace("&#174;", "®").replace("&#153;", "™");
        result.setName(namestr);
        
     
        return result;
	
    }
    
    
    /**
     * Splits the response into a:Location elements; every element read is cut from the working
     * copy so the while test moves on to the next location.
     */
    public void loadLocations(String inData)
    {
        mLocations.clear();
        
        String  inStr = inData;
        
        while (inStr.contains("<a:Location>"))
        {
            // Each location's fields are read from this element string alone, not from the whole
            // response.
            String locstr = Utils.getXMLElement(inStr, "a:Location");
        
            if (!locstr.equals("")) inStr = Utils.cutXMLElement(inStr, "a:Location");
       
            WWLocation wrkLoc = new WWLocation();
            
            wrkLoc.setAddress1(Utils.getXMLElementValue(locstr, "b:Address1"));
            wrkLoc.setAddress2(Utils.getXMLElementValue(locstr, "b:Address2"));
            wrkLoc.setCity(Utils.getXMLElementValue(locstr, "b:City").trim());
            wrkLoc.setCountry(Utils.getXMLElementValue(locstr, "b:Country"));
            wrkLoc.setGPSLatitude(Utils.getXMLElementValue(locstr, "b:Latitude"));
            wrkLoc.setGPSLongitude(Utils.getXMLElementValue(locstr, "b:Longitude"));
            wrkLoc.setState(Utils.getXMLElementValue(locstr, "b:State"));
            wrkLoc.setZipCode(Utils.getXMLElementValue(locstr, "b:ZipCode"));
            
            // a:Id here is read before any meeting is cut out, so it is the first a:Id in the
            // element.
            wrkLoc.setDistanceFrom(Utils.getXMLElementValue(locstr, "a:DistanceFromCenterPoint"));
            wrkLoc.setId(Utils.getXMLElementValue(locstr, "a:Id"));
            
            // Only these three entities are decoded. Because &amp; is replaced first, "&amp;#174;"
            // also ends up as ®.
            String namestr =  Utils.getXMLElementValue(locstr, "a:Name").replace("&amp;", "&").replace("&#174;", "®").replace("&#153;", "™");
            wrkLoc.setName(namestr);
            



            wrkLoc.setArea(Utils.getXMLElementValue(locstr, "a:Area"));
            wrkLoc.setDrivingDirection(Utils.getXMLElementValue(locstr, "a:DrivingDirection"));
            wrkLoc.setFranchiseAnnouncement(Utils.getXMLElementValue(locstr, "a:FranchiseAnnouncement"));
            wrkLoc.setGcmsAnnouncement(Utils.getXMLElementValue(locstr, "a:GcmsAnnouncement"));
            
            wrkLoc.setLocationAnnouncement(Utils.getXMLElementValue(locstr, "a:LocationAnnouncement"));
            
            
            // Load the Meetings
            while (locstr.contains("<a:Meeting>")) {
                
                // Each meeting element is cut from locstr after it is read, so the loop visits
                // meetings in order. It also leaves locstr without them for the reads below.
                String tstr = Utils.getXMLElement(locstr, "a:Meeting");
                
                if (!tstr.equals("")) locstr = Utils.cutXMLElement(locstr, "a:Meeting");
                
                wrkLoc.getMmeetings().add(loadMeeting(tstr));
                
            }
           
            // These tags are read after the meetings were cut out, so names such as a:Announcement
            // and a:Id are not taken from inside a meeting; a:Id here fills the price zone id.
            wrkLoc.setAnnouncement(Utils.getXMLElementValue(locstr, "a:Announcement"));
            wrkLoc.setCalloutURLPage(Utils.getXMLElementValue(locstr, "a:CalloutURLPage"));
            wrkLoc.setDescription1(Utils.getXMLElementValue(locstr, "a:Description1"));
            wrkLoc.setDescription2(Utils.getXMLElementValue(locstr, "a:Description2"));
            wrkLoc.setFranOwnerId(Utils.getXMLElementValue(locstr, "a:FranOwnerId"));
            wrkLoc.setFranchiseUrl(Utils.getXMLElementValue(locstr, "a:FranchiseUrl"));
            wrkLoc.setPriceZoneId(Utils.getXMLElementValue(locstr, "a:Id"));
            wrkLoc.setPrePayAvailable(Utils.getXMLElementValue(locstr, "a:PrePayAvailable"));
            wrkLoc.setPriceURLPage(Utils.getXMLElementValue(locstr, "a:PriceURLPage"));
            wrkLoc.setSiteId(Utils.getXMLElementValue(locstr, "a:SiteId"));

            
            mLocations.add(wrkLoc);
        }

    
    }

    
    /**
     * Rebuilds every row from mLocations, so it must run after loadLocations; old rows are removed
     * first so a page change does not append to the previous page.
     */
    public void buildLayout() {

        
        
        LinearLayout wrkLay = (LinearLayout) nlayoutview.findViewById(R.id.locationslayout);
        wrkLay.removeAllViews();
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0 ; i < mLocations.size() ; i++)  {
            
             
            RelativeLayout locLay = new RelativeLayout(this);
            // The list index is stored as the tag so the click listener knows which location was
            // picked.
            locLay.setTag(i);
            vi.inflate(R.layout.locationslist, locLay, true);
            
            // The first row gets the top background and the last the bottom one; a single row
            // counts as first, so it gets the top background.
            if (i == 0) { locLay.setBackgroundResource(R.drawable.toplistselector); }
            else if (i == mLocations.size()-1) { locLay.setBackgroundResource(R.drawable.botlistselector); }
            else  {locLay.setBackgroundResource(R.drawable.midlistselector); }
            
            
            TextView wrkText = (TextView) locLay.findViewById(R.id.titletext);
            wrkText.setText(mLocations.get(i).getName());
            
            TextView wrkText1 = (TextView) locLay.findViewById(R.id.addrtext);
            
            // The address line always ends with "..." whatever its length.
            String tmpstr = mLocations.get(i).getAddress1() + " " +mLocations.get(i).getCity() + "...";
            
            wrkText1.setText(tmpstr);

            TextView wrkText2 = (TextView) locLay.findViewById(R.id.disttext);
            wrkText2.setText(mLocations.get(i).getDistanceFrom());
        

            TextView wrkText3 = (TextView) locLay.findViewById(R.id.indextext);
            // Running number across pages, e.g. page 3 with i 0 shows 21.
            wrkText3.setText(""+ (((currentPage-1)*10)+(i+1)));
            
            
            locLay.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    // Passes the picked index and the current search so the meetings screen can
                    // find the same location; its result arrives under request code 2003.
                    Intent intent = new Intent(WWLocations.this, WWMeetings.class);
                    
                    
                    intent.putExtra("currentSelection", (Integer) v.getTag());
                    intent.putExtra("currentPage", currentPage);                    
                    intent.putExtra("GeoLocation", GeoLocation);
                    intent.putExtra("GeoLongitude", GeoLongitude);
                    intent.putExtra("GeoLatitude", GeoLatitude);
                    
                    startActivityForResult(intent, 2003);
                    
                    
                }
            });
            
            wrkLay.addView(locLay);
            
        }
    
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout is inflated into a RelativeLayout kept in nlayoutview so later view lookups
        // go through that field.
        nlayoutview = new RelativeLayout(this);
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.locations, nlayoutview, true);
        setContentView(nlayoutview);
        
        taskhandler = new TaskHandler();
        lastDialog = new WWProgressDialog(this);
        
        Intent intent = getIntent();
        // Missing extras default to page 1 and a total of 1; a total of 1 hides both paging items
        // in the menu.
        currentPage = intent.getIntExtra("currentPage", 1);
        GeoLocation = intent.getStringExtra("GeoLocation");
        GeoLatitude = intent.getStringExtra("GeoLatitude");
        GeoLongitude = intent.getStringExtra("GeoLongitude");
        totalFound = intent.getIntExtra("totalFound", 1);
        
        
        locationsview = (LinearLayout) nlayoutview.findViewById(R.id.locationslayout);

        TextView titletext = (TextView) nlayoutview.findViewById(R.id.meetingtext);        
        titletext.setText("Top 10 meeting locations near "  + GeoLocation);
        
        // Uses map data already held by WWWebServices, so nothing is fetched when the screen
        // opens.
        loadLocations(WWWebServices.getMapData());
        buildLayout();
    }

    /**
     * On a back key press that is not cancelled, the current page is returned with RESULT_OK
     * before finishing, so the caller can resume on the same page. The event is still passed to
     * the superclass.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                            if (event.isCanceled()) {
                            } else {
                                
                                Intent resultIntent = new Intent();
                                // The key is prefixed with the package name; a caller must read it
                                // under that same key.
                                resultIntent.putExtra(getPackageName() + ".currentPage", currentPage);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                                
                            }
                            break;
                    }
                    break;
            }
            return super.dispatchKeyEvent(event);
    }


    /**
     * The mode item and the paging items are looked up by position, so the menu resource's item
     * order matters.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menumeetingfinderplus, menu);
        
        editMenuItem = menu.getItem(0);
        
        
        if (tableMode)  menu.getItem(0).setTitle(getString(R.string.labelentermapmode));
        else menu.getItem(0).setTitle(getString(R.string.labelentertablemode));
        
        // Page count rounded up, e.g. totalFound 25 gives 3.
        int tmpint = ((totalFound + 9)/10);

        // Both paging items start visible; then one or both are hidden. For example, totalFound 8
        // hides both, and totalFound 25 hides index 3 on page 1 and index 2 on page 3.
        menu.getItem(3).setVisible(true);
        menu.getItem(2).setVisible(true);
        
        if (totalFound  <= 10) { menu.getItem(3).setVisible(false);  menu.getItem(2).setVisible(false); }
        else if (currentPage == 1) { menu.getItem(3).setVisible(false); }
        else if (currentPage == tmpint) { menu.getItem(2).setVisible(false); }
        
        
        mMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if (item.getItemId() == R.id.menu_search) {
            
            // Result code 9999 returned to the caller with no data.
            setResult(9999);
            finish();
            
        }
        
        if (item.getItemId() == R.id.menu_graphmode) {
            
            // Leaving list mode closes this screen with the current page as the result; coming
            // back to list mode only changes the flag and title.
            if (tableMode) {
                 
                tableMode = false;

                Intent resultIntent = new Intent();
                resultIntent.putExtra(getPackageName() + ".currentPage", currentPage);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                
            }               
            else  tableMode = true;
            
            if (tableMode)  item.setTitle(getString(R.string.labelentermapmode));
            else item.setTitle(getString(R.string.labelentertablemode));
            
        }
        
        int tmpint;
    
        // Index 3 is hidden on page 1 and index 2 from the last page on.
        if (item.getItemId() == R.id.menu_nextpage) {
            
            currentPage = currentPage + 1;
            tmpint = ((totalFound + 9)/10);
            
            mMenu.getItem(3).setVisible(true);
            mMenu.getItem(2).setVisible(true);
            
            // Here next is hidden once the page reaches the last page. For example, totalFound
            // 25 hides it on page 3.
            if (currentPage == 1) mMenu.getItem(3).setVisible(false);
            else if (currentPage >= tmpint) mMenu.getItem(2).setVisible(false);

    
            WWCommandResult wrkCommandResult = new WWCommandResult();
            wrkCommandResult.setDone(false);
            
            // Builds command 49 for the new page at the stored coordinates; the reply is routed to
            // taskhandler, which reloads the rows.
            WWCommand wrkCommand = new WWCommand(49,  wrkCommandResult);
            
            
            WWWebServices.MapEntry params = WWApplication.getInstanceWS().new MapEntry();
            
            params.pagenumber = "" + currentPage;
            params.latitude = GeoLatitude;
            params.longitude = GeoLongitude;
            params.Referrer = "MFRootController";

            
            wrkCommand.setParams(params);
            
            
            wrkCommand.setHandler(taskhandler);
            // Kept so TaskHandler can match the reply to this request.
            GetLocations = WWWebServices.postCommand(wrkCommand);

            
            lastDialog.setMessage(getString(R.string.mappingview_getting_map_data));
            // The dialog stays up until TaskHandler cancels it when the matching reply arrives.
            lastDialog.show();
            
        }

        if (item.getItemId() == R.id.menu_prevpage) {
            
            currentPage = currentPage - 1;
            // Unlike the next-page branch, this one uses plain integer division: totalFound 25
            // gives 2, so index 2 is hidden only when currentPage is above 2.
            tmpint = (totalFound/10);
            
            mMenu.getItem(3).setVisible(true);
            mMenu.getItem(2).setVisible(true);
            
            if (currentPage == 1) mMenu.getItem(3).setVisible(false);
            else if (currentPage > tmpint) mMenu.getItem(2).setVisible(false);
            
            
            
            WWCommandResult wrkCommandResult = new WWCommandResult();
            wrkCommandResult.setDone(false);
            
            // Same request as the next-page branch, only with the lowered page number.
            WWCommand wrkCommand = new WWCommand(49,  wrkCommandResult);
            
            
            WWWebServices.MapEntry params = WWApplication.getInstanceWS().new MapEntry();
            
            params.pagenumber = "" + currentPage;
            params.latitude = GeoLatitude;
            params.longitude = GeoLongitude;
            params.Referrer = "MFRootController";


            wrkCommand.setParams(params);
            
            
            wrkCommand.setHandler(taskhandler);
            GetLocations = WWWebServices.postCommand(wrkCommand);

            
            lastDialog.setMessage(getString(R.string.mappingview_getting_map_data));
            lastDialog.show();
            
        }

        return super.onOptionsItemSelected(item);
    }


    

}
