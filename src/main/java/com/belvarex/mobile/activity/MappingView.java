/*
 * Shows search results as numbered markers on a Google map around a center point, and lets the
 * user page through them ten at a time. The XML text from WWWebServices.getMapData() is parsed by
 * loadLocations into mLocations. drawLocations turns each entry into a marker with a numbered
 * bitmap kept in imageMap, and zoomToShowAllMarkers fits the camera to them. Paging posts command
 * 49 through WWWebServices. TaskHandler receives the reply and reloads, redraws and rezooms.
 * Returns from the meetings and locations screens (request 2003) trigger the same reload when the
 * page has changed.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.android.launcher.FastBitmapDrawable;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.model.legacy.WWLocation;
import com.belvarex.mobile.model.legacy.WWMeeting;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.StringUtil;
import com.belvarex.mobile.util.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingView extends WWActivity  {
	
	/**
	 * Taken from the launching intent and passed on to every started activity; GeoLatitude and
	 * GeoLongitude also go into paging requests and become centerPoint.
	 */
	String  GeoLocation;
	String  GeoLongitude;
	String  GeoLatitude;
	/**
	 * One-based page number; pages hold ten results, so it also sets the numbers drawn on markers.
	 */
	int currentPage;
	int currentSelection;
	/**
	 * Total result count across all pages, used to decide which paging menu items show; defaults
	 * to 1 when the intent lacks it.
	 */
	int totalFound;
	int GetLocations;
	
	MenuItem editMenuItem;
	Menu mMenu;
	
	String locationdata;


	/**
	 * Only chooses the title given to the first menu item.
	 */
	boolean tableMode = false;

	/**
	 * Contents are replaced by each non-empty loadLocations call; list index i becomes marker
	 * number i + 1 within the page.
	 */
	List<WWLocation> mLocations = new ArrayList<WWLocation>();
	
	/**
	 * Shown while a paging request runs and cancelled by TaskHandler when the command 49 message
	 * arrives.
	 */
	ProgressDialog lastDialog;
	
	private GoogleMap map;
	/**
	 * Must be set before drawLocations, zoomToShowAllMarkers and onResume use it; onCreate sets it
	 * just before drawing.
	 */
	LatLng centerPoint = null;
	
	/**
	 * Marker bitmaps keyed by seq and held softly; clearImageCache detaches their callbacks and
	 * swaps in an empty map.
	 */
	protected Map<Integer, SoftReference<FastBitmapDrawable>> imageMap = new HashMap<Integer, SoftReference<FastBitmapDrawable>>();
	/**
	 * Next imageMap key; each put is followed by seq++, and the counter is not reset when the map
	 * is replaced.
	 */
	protected int seq = 0;
	
	private String scrubInput(String InStr) {
		String result = InStr;
		
		// Only &amp; is turned back into &; other entities are left as they are.
		result = result.replace("&amp;", "&");
		
		return result;
	}
	
    /**
     * Builds one meeting from a single meeting fragment. The tags a:Id and a:Name occur twice in
     * it, so each is read, that element is cut, and the next read of the same tag reaches the
     * later occurrence.
     */
    public WWMeeting loadMeeting(String inData) {
    	String inStr = scrubInput(inData);
    	
		WWMeeting result  = new WWMeeting();
		
		result.setAnnouncement(Utils.getXMLElementValue(inStr, "a:Announcement"));
		result.setIcon(Utils.getXMLElementValue(inStr, "a:Icon"));
		result.setIconDescription(Utils.getXMLElementValue(inStr, "a:IconDescription"));
		result.setId(Utils.getXMLElementValue(inStr, "a:Id"));
		// After this cut, the a:Id read below yields the type id rather than the meeting id.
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
		// After this cut, the second a:Name read gives the meeting name, while the first gave the
		// type name.
		inStr = Utils.cutXMLElement(inStr, "a:Name");
		result.setWWIType(Utils.getXMLElementValue(inStr, "a:WWIMeetingType"));
		result.setName(Utils.getXMLElementValue(inStr, "a:Name"));
		
		return result;
    }    
    
	/**
	 * Null or empty input returns at once and keeps the previous mLocations. Otherwise the list is
	 * cleared and refilled with one WWLocation per a:Location element, in document order.
	 */
	public void loadLocations(String inData) {
		
		if (!StringUtil.isEmpty(inData)) {
			
			mLocations.clear();
			
			String inStr = scrubInput(inData);
			
			// Each pass cuts the element it has just read from inStr, so the loop moves through
			// the locations one by one.
			while (inStr.contains("<a:Location>")) {
				String locstr = Utils.getXMLElement(inStr, "a:Location");
				if (!locstr.equals("")) {
					inStr = Utils.cutXMLElement(inStr, "a:Location");
				}
				
				// Address fields use the b: prefix and location-level fields the a: prefix, as the
				// reply nests them.
				WWLocation wrkLoc = new WWLocation();
				
				wrkLoc.setAddress1(Utils.getXMLElementValue(locstr, "b:Address1"));
				wrkLoc.setAddress2(Utils.getXMLElementValue(locstr, "b:Address2"));
				wrkLoc.setCity(Utils.getXMLElementValue(locstr, "b:City").trim());
				wrkLoc.setCountry(Utils.getXMLElementValue(locstr, "b:Country"));
				wrkLoc.setGPSLatitude(Utils.getXMLElementValue(locstr, "b:Latitude"));

				// A latitude starting with an asterisk is not a number,
				// so fall back to "0.00"

				if(wrkLoc.getGPSLatitude().substring(0,1).equals("*")) {
					wrkLoc.setGPSLatitude("0.00");
				}

				wrkLoc.setGPSLongitude(Utils.getXMLElementValue(locstr, "b:Longitude"));

				// A longitude starting with an asterisk is not a number,
				// so fall back to "0.00"

				if(wrkLoc.getGPSLongitude().substring(0,1).equals("*")) {
					wrkLoc.setGPSLongitude("0.00");
				}
				
				wrkLoc.setState(Utils.getXMLElementValue(locstr, "b:State"));
				wrkLoc.setZipCode(Utils.getXMLElementValue(locstr, "b:ZipCode"));
				
				wrkLoc.setDistanceFrom(Utils.getXMLElementValue(locstr, "a:DistanceFromCenterPoint"));
				wrkLoc.setId(Utils.getXMLElementValue(locstr, "a:Id"));
				wrkLoc.setName(Utils.getXMLElementValue(locstr, "a:Name"));
				wrkLoc.setArea(Utils.getXMLElementValue(locstr, "a:Area"));
				wrkLoc.setDrivingDirection(Utils.getXMLElementValue(locstr, "a:DrivingDirection"));
				wrkLoc.setFranchiseAnnouncement(Utils.getXMLElementValue(locstr, "a:FranchiseAnnouncement"));
				wrkLoc.setGcmsAnnouncement(Utils.getXMLElementValue(locstr, "a:GcmsAnnouncement"));
				wrkLoc.setLocationAnnouncement(Utils.getXMLElementValue(locstr, "a:LocationAnnouncement"));
				
				// Meetings are cut out of locstr as they are parsed, so after this loop locstr
				// holds only the location's own tags.
				while (locstr.contains("<a:Meeting>")) {
					String tstr = Utils.getXMLElement(locstr, "a:Meeting");
					if (!tstr.equals("")) {
						locstr = Utils.cutXMLElement(locstr, "a:Meeting");
					}
				
					wrkLoc.getMmeetings().add(loadMeeting(tstr));
					
				}
				
				// Read after the meetings are removed, so tags shared with meetings, such as
				// a:Announcement and a:Id, resolve to location values; this a:Id is stored as the
				// price zone id.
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
	}
	
	private String lastIndex;
	
	/**
	 * Adds one marker per location, walking the list from the end, and then a plain marker at
	 * centerPoint. It also installs the click listener that opens a dialog leading to the meetings
	 * screen. Coordinates are parsed here, so each stored latitude and longitude must be a numeric
	 * string.
	 */
	public void drawLocations() {
		for (int i = mLocations.size() - 1; i >= 0; i--) {
			// create marker
			
			double latitude = Double.parseDouble(mLocations.get(i).getGPSLatitude());
			double longitude = Double.parseDouble(mLocations.get(i).getGPSLongitude());
			
			LatLng point = new LatLng(latitude, longitude);
			
			// The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas can
			// only draw on a mutable bitmap.
			imageMap.put(seq, new SoftReference<FastBitmapDrawable>(new FastBitmapDrawable(
					BitmapFactory.decodeResource(getResources(), R.drawable.ww_orange_ball)
						.copy(Bitmap.Config.ARGB_8888, true))));
			// Post-increment reads the entry just stored under seq and then advances the key for
			// the next bitmap.
			Bitmap tmpBmp = imageMap.get(seq++).get().getBitmap();
	        
			Canvas canvas = new Canvas(tmpBmp);
			Paint p = new Paint();
	        p.setColor(Color.WHITE);
	        p.setStyle(Paint.Style.FILL);
	        p.setStrokeWidth(1);
	        p.setAntiAlias(true);
	        p.setTextAlign(Paint.Align.CENTER);
	        p.setTextSize(getResources().getDimensionPixelSize(R.dimen.mf_meetings_header_ball_text_size));

	        // Global result number: on page 3, index 4 gives (3-1)*10 + 4 + 1 = 25.
	        String num = String.valueOf((currentPage-1) * 10 + i + 1);
	        Rect rect = new Rect();
	        p.getTextBounds(num, 0, num.length(), rect);
	        
	        // Baseline is set at half the canvas height plus half the text height, so the number
	        // sits vertically centered on the ball.
	        canvas.drawText(num, canvas.getWidth()/2, canvas.getHeight()/2 + rect.height()/2, p);
	        
			BitmapDrawable drawableBmp = new BitmapDrawable(getResources(), tmpBmp);
			drawableBmp.setBounds(0, 0, drawableBmp.getIntrinsicWidth(), drawableBmp.getIntrinsicHeight());

			MarkerOptions options = new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromBitmap(drawableBmp.getBitmap()))
					.position(point)
					.title(mLocations.get(i).getName())
					.snippet(mLocations.get(i).getAddress1());

			map.addMarker(options);
		}
		
		// The center marker gets no title or snippet, so the click listener ignores it.
		imageMap.put(seq, new SoftReference<FastBitmapDrawable>(
					new FastBitmapDrawable(BitmapFactory.decodeResource(getResources()
							, R.drawable.map_marker_noshadow))));
		Bitmap tmpBmp = imageMap.get(seq++).get().getBitmap();
		MarkerOptions options = new MarkerOptions()
					.icon(BitmapDescriptorFactory
							.fromBitmap(tmpBmp))
						.position(centerPoint);
						
		map.addMarker(options);
				
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {

				// Only markers with a non-empty snippet (the location's Address1) open the dialog;
				// the center marker, and any location with an empty address, do nothing.
				if(!StringUtil.isEmpty(marker.getSnippet())) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MappingView.this);
					
					// Holds the clicked marker's title (the location name), which the positive
					// button later sends as currentTitle; a newer click overwrites it.
					lastIndex = marker.getTitle();
					
					dialog.setTitle(marker.getTitle());
					dialog.setMessage(marker.getSnippet());
					
					dialog.setPositiveButton(getString(R.string.mappingview_goto_meeting), new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(MappingView.this, WWMeetings.class);
							intent.putExtra("currentTitle", lastIndex);
							intent.putExtra("currentPage", currentPage);
							intent.putExtra("GeoLocation", GeoLocation);
							intent.putExtra("GeoLongitude", GeoLongitude);
							intent.putExtra("GeoLatitude", GeoLatitude);
							// Request code 2003 is handled in onActivityResult, which can change
							// the page or close this screen.
							startActivityForResult(intent, 2003);
							arg0.dismiss();
						}
						
					});
					
					dialog.setNegativeButton(getString(R.string.mappingview_cancel), new DialogInterface.OnClickListener() {
		
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					
					dialog.show();
				}

				// Returning true consumes the click, so the map does not show its default info
				// window or move the camera.
				return true;
			}

		});
	}

	/**
	 * Fits the camera to the center point plus every location. It is called from onMapLoaded
	 * because newLatLngBounds without a size needs the map to have been laid out.
	 */
	private void zoomToShowAllMarkers() {
		// create a bounds that includes all locations 
		// and set the map to zoom to the included bounds level.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();

		bounds.include(centerPoint);

		for (WWLocation location : mLocations) {
			double latitude = Double.parseDouble(location.getGPSLatitude());
			double longitude = Double.parseDouble(location.getGPSLongitude());

			bounds.include(new LatLng(latitude, longitude));
		}
		
		// The 50 is the padding in pixels kept between the bounds and the map edges.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}

    /**
     * The order matters: the map and its load callback are set up first. The data and intent
     * extras are then read. centerPoint is built before drawLocations, which needs it for the
     * center marker. The intent must carry GeoLatitude and GeoLongitude as numeric strings, or
     * parseDouble throws.
     */
    @Override 
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.mappingview);
		
		SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		
		map = mapFragment.getMap();
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				zoomToShowAllMarkers();
			}

		});
		
		taskhandler  = new TaskHandler();
		lastDialog = new WWProgressDialog(this);
		
		locationdata = WWWebServices.getMapData();
		
		// Parses whatever map data WWWebServices last stored; no request is made here.
		loadLocations(locationdata);
		
		Intent tIntent = getIntent();
		totalFound = tIntent.getIntExtra("totalFound", 1);
		currentPage = tIntent.getIntExtra("currentPage", 1);
		currentSelection = tIntent.getIntExtra("currentSelection", 1);
		GeoLatitude = tIntent.getStringExtra("GeoLatitude");
		GeoLongitude = tIntent.getStringExtra("GeoLongitude");
		GeoLocation = tIntent.getStringExtra("GeoLocation");

		double cplatitude = Double.parseDouble(GeoLatitude);
		double cplongitude = Double.parseDouble(GeoLongitude);
		
		// display center
		centerPoint = new LatLng(cplatitude, cplongitude);
		
		drawLocations();
	}

    @Override 
	protected void onResume() 
	{
		super.onResume();
		// Each resume recenters on centerPoint at zoom 11; once the map reports loaded,
		// zoomToShowAllMarkers animates out to the full bounds.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, 11));
	}	
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.menumeetingfinderplus, menu);
        
        // Going by the visibility rules below, item 0 is the mode toggle, item 2 is next page and
        // item 3 is previous page.
        editMenuItem = menu.getItem(0);
        if (tableMode) {
        	menu.getItem(0).setTitle(getString(R.string.labelentermapmode));
        }
        else {
        	menu.getItem(0).setTitle(getString(R.string.labelentertablemode));
        }

        // Number of pages, rounded up, so 35 results give 4.
        int tmpint = (totalFound + 9) / 10;    	
    	
    	menu.getItem(3).setVisible(true);
    	menu.getItem(2).setVisible(true);
    	// With 35 results there are 4 pages: page 1 hides previous, page 4 hides next, and pages 2
    	// to 3 show both. Ten or fewer results hide both.
    	if (totalFound <= 10) {
    		menu.getItem(3).setVisible(false);
    		menu.getItem(2).setVisible(false);
    	} else {
    		if (currentPage == 1) {
    			menu.getItem(3).setVisible(false);
    		} else if (currentPage ==  tmpint){
    			menu.getItem(2).setVisible(false);
    		}
    	}

        mMenu = menu;
        
        return super.onCreateOptionsMenu(menu);
	}	

    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// There is no early return, so the later checks still run for this item before the
		// superclass call.
		if (item.getItemId() == R.id.menu_search) {
			finish();
		}

		if (item.getItemId() == R.id.menu_graphmode) {
			// Opens the list screen with the same paging state; its result returns through
			// onActivityResult as request 2003.
			clearImageCache(false);
			
			Intent intent = new Intent(this, WWLocations.class);
			intent.putExtra("currentPage", currentPage);
			intent.putExtra("GeoLocation", GeoLocation);
			intent.putExtra("GeoLongitude", GeoLongitude);
			intent.putExtra("GeoLatitude", GeoLatitude);
			intent.putExtra("totalFound", totalFound);
			
			startActivityForResult(intent, 2003);
		}

		if (item.getItemId() == R.id.menu_nextpage) {
			clearImageCache(false);
			
			// The page advances before the request is sent, so the reply is drawn with the new
			// page's numbering.
			currentPage++;

	    	int tmpint = (totalFound + 9) / 10;
	    	mMenu.getItem(3).setVisible(true);
	    	mMenu.getItem(2).setVisible(true);
	    	if (currentPage == 1) {
	    		mMenu.getItem(3).setVisible(false);
	    	} else if (currentPage >= tmpint){
	    		mMenu.getItem(2).setVisible(false);
	    	}
			
	        WWCommandResult wrkCommandResult = new WWCommandResult();
	        wrkCommandResult.setDone(false);
	        // Command id 49 is sent out here and matched by the "instruction" value that
	        // TaskHandler checks. The request runs asynchronously and reports back through
	        // taskhandler.
	        WWCommand wrkCommand = new WWCommand(49, wrkCommandResult);
	        WWWebServices.MapEntry params = WWApplication.getInstanceWS().new MapEntry();
	        
	        params.pagenumber = "" + currentPage;
	        params.latitude = this.GeoLatitude;
	        params.longitude = this.GeoLongitude;
	        params.Referrer = "MFRootController";

	        wrkCommand.setParams(params);
	        wrkCommand.setHandler(taskhandler);
	        
	        GetLocations = WWWebServices.postCommand(wrkCommand);
	        lastDialog.setMessage(getString(R.string.mappingview_getting_map_data));
	        lastDialog.show();
	        
		}

		if (item.getItemId() == R.id.menu_prevpage) {
			clearImageCache(false);
			
			// Moves back one page and sends the same command 49 request as the next-page branch.
			currentPage--;

	    	int tmpint = totalFound / 10;    	
	    	mMenu.getItem(3).setVisible(true);
	    	mMenu.getItem(2).setVisible(true);
	    	if (currentPage == 1) {
	    		mMenu.getItem(3).setVisible(false);
	    	} else if (currentPage >  tmpint){
	    		mMenu.getItem(2).setVisible(false);
	    	}
			
	        WWCommandResult wrkCommandResult = new WWCommandResult();
	        wrkCommandResult.setDone(false);
	        WWCommand wrkCommand = new WWCommand(49, wrkCommandResult);
	        WWWebServices.MapEntry params = WWApplication.getInstanceWS().new MapEntry();
	        
	        params.pagenumber = "" + currentPage;
	        params.latitude = this.GeoLatitude;
	        params.longitude = this.GeoLongitude;
	        params.Referrer = "MFRootController";

	        wrkCommand.setParams(params);
	        wrkCommand.setHandler(taskhandler);
	        
	        GetLocations = WWWebServices.postCommand(wrkCommand);
	        lastDialog.setMessage(getString(R.string.mappingview_getting_map_data));
	        lastDialog.show();
		}
		
		return super.onOptionsItemSelected(item);
	}	

    TaskHandler taskhandler;
    
	/**
	 * Created in onCreate, so with the default constructor it runs its messages on the main thread
	 * and may touch the map directly. An empty reply leaves the current markers in place, but the
	 * progress dialog is cancelled either way.
	 */
	public class TaskHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The mLocations null check skips messages that arrive after onDestroy has set it to
			// null.
			if (msg.getData().getInt("instruction") == 49 && mLocations != null) {
				
				locationdata = WWWebServices.getMapData();
				if (!locationdata.equals("")) {
					clearImageCache(false);
					
					System.gc();
					
					// Removes every marker, including the center one, which drawLocations adds
					// again.
					map.clear();
					
					loadLocations(locationdata);
					drawLocations();
					zoomToShowAllMarkers();
				}

				lastDialog.cancel();
			}

			super.handleMessage(msg);
		}

	}

	/**
	 * Result code 9999 closes this screen, but a page change in the data is still handled. The new
	 * page comes under the package-name-prefixed currentPage key. Defaulting to currentPage means
	 * a missing extra counts as no change.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		super.onActivityResult(reqCode, resCode, data);

		if (reqCode == 2003) {
			if (resCode == 9999) {
				finish();
			}
			
			if (data != null) {
				int tmpint = data.getIntExtra(getPackageName() + ".currentPage", currentPage);
				
				if (tmpint != currentPage) {
					
					clearImageCache(false);
					
					System.gc();
					
					map.clear();
					currentPage = tmpint;
					// Redraws from the stored map data without a new request, so it relies on the
					// other screen having fetched that page.
					locationdata = WWWebServices.getMapData();
					
					loadLocations(locationdata);
					drawLocations();
					zoomToShowAllMarkers();
				}
			}
		}
	
	}

	/**
	 * Detaches callbacks from drawables that are still reachable. When finishing it keeps the
	 * existing map object; otherwise it swaps in an empty map, so the old bitmaps are no longer
	 * referenced from here.
	 */
	public void clearImageCache(boolean finishing) {
		 if (imageMap != null) {
	           //first remove the callbacks from the Drawables
	           for(SoftReference<FastBitmapDrawable> ref : imageMap.values()) {
	              FastBitmapDrawable bm = ref.get();
	              if(bm != null) {
	                 bm.setCallback(null);
	              }
	           }

	           if (!finishing)
	        	   imageMap = new HashMap<Integer, SoftReference<FastBitmapDrawable>>();
	        }		
	}
	
	/**
	 * Nulling mLocations makes any later TaskHandler message skip the redraw; the dialog is
	 * dismissed and image callbacks detached before the superclass call.
	 */
	@Override
	public void onDestroy() {
		
		if (mLocations != null) {
			mLocations.clear();
			mLocations = null;
		}
		
		lastDialog.dismiss();
		
		clearImageCache(true);
		
		super.onDestroy();
	}
	
}
