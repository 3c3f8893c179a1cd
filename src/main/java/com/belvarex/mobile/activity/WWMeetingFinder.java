/*
 * Lets the user search for meetings either by a typed location or by the device's last known GPS
 * position. A typed location is sent as a geocode command. The reply is parsed into mLocations and
 * offered in a choices dialog, and the chosen coordinates are sent as a map command for the
 * current page, just as a GPS fix is. Both commands report back to TaskHandler, which tells them
 * apart by the ids that postCommand returned and that are stored in GetGeoCode and GetLocations.
 * When map data arrives with a nonzero total, the map menu items are shown and the map screen
 * opens, with the geo fields, page and total passed along as intent extras.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dratanex.ui.EnterKeyListener;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.UIUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.GeoChoicesDialog;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.model.LocationData;
import com.belvarex.mobile.model.WWTaskHandler;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Receiver;
import com.belvarex.mobile.util.StringUtil;
import com.belvarex.mobile.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WWMeetingFinder extends WWActivity implements
		GooglePlayServicesClient.OnConnectionFailedListener,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Latitude and longitude are kept as strings because they are copied straight into request
	 * params and intent extras; GeoLocation is either the chosen address or the literal "GPS".
	 */
	private String GeoLatitude, GeoLongitude, GeoLocation;
	/**
	 * Ids of the most recent geocode and map commands, as returned by postCommand; TaskHandler
	 * compares each reply's "command" value against them.
	 */
	private int GetGeoCode, GetLocations;
	private EditText zipText;
	/**
	 * One-based result page sent with every map request; sub-activities may change it through
	 * onActivityResult.
	 */
	private int currentPage = 1;
	private int totalFound;
	private WWProgressDialog lastDialog;
	GoogleApiClient locationClient;
	/**
	 * Stays false until a map reply with a nonzero total arrives; onCreateOptionsMenu uses it to
	 * hide or show the first two menu items.
	 */
	private boolean isMapDataValid;
	private List<LocationData> mLocations = new ArrayList<LocationData>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.meetingfinder);

		// The client is only built here; it is connected in onStart and disconnected in onStop.
		locationClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addOnConnectionFailedListener(this).build();
		// Created before any listener can post a command, since both search paths attach this
		// handler to their commands.
		taskHandler = new TaskHandler();

		lastDialog = new WWProgressDialog(this);

		isMapDataValid = false;

		zipText = (EditText) findViewById(R.id.ziptext);
		// Enter in the location field hides the keyboard and runs the same search as the search
		// button.
		zipText.setOnKeyListener(new EnterKeyListener() {
			@Override
			protected boolean onEnterKey(final View viewWithFocus) {
				UIUtil.hideKeyboard(viewWithFocus);
				findLocation();
				return true;
			}
		});

		setClickListener(R.id.search_button, new View.OnClickListener() {
			public void onClick(View v) {
				findLocation();
			}
		});
	}

	/**
	 * Do the actual work of finding the location. The entered text is not
	 * validated here; it is passed on as is to be geocoded.
	 */
	private void findLocation() {
		// Connectivity is checked first, so an empty field with no network shows the network
		// dialog rather than the empty-location alert.
		if (!EnvUtil.hasConnectivity(this)) {
			Globals.internetUnavailableDialog(this).show();
		} else {
			final String zip = zipText.getText().toString();
			if (StringUtil.isEmpty(zip)) {
				showEmptyZipDialog();
			} else {
				final WWCommandResult result = new WWCommandResult();
				result.setDone(false);
				final WWCommand command = new WWCommand(50, result);
				final WWWebServices.GeoCodeEntry gparams = WWApplication.getInstanceWS().new GeoCodeEntry();
				// The text is URL-encoded before sending, so "New York" goes out as "New+York";
				// the tracker also receives this encoded form.
				gparams.Location = URLEncoder.encode(zip);
				command.setParams(gparams);
				command.setHandler(taskHandler);
				// Only the returned id is kept; the reply is handled later in TaskHandler, where
				// it is matched against GetGeoCode.
				GetGeoCode = WWWebServices.postCommand(command);
				WWApplication.getOmniture().trackMFSearch(gparams.Location);
				WWApplication.getOmniture().trackMFSearchComplete();
			}
		}
	}

	/**
	 * Alert for an empty zip #.
	 */
	private void showEmptyZipDialog() {
		alert(R.string.meeting_finder_location_entered,
				R.string.meeting_finder_no_data_was_entered_for_location);
	}

	// Begin ActionBar / Menu methods
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menumeetingfinder, menu);

		// The first two menu items stay hidden until map data has been received;
		// invalidateOptionsMenu in TaskHandler makes this run again once isMapDataValid becomes
		// true.
		if (isMapDataValid == false) {
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
		} else {
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_map:
			startSubActivity(MappingView.class);
			break;
		case R.id.menu_locations:
			startSubActivity(WWLocations.class);
			break;
		case R.id.menu_gps:
			getForCurrentLocation();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	// End ActionBar / Menu methods

	/**
	 * Get for current location
	 */
	private void getForCurrentLocation() {
		if (Utils.arePlayServicesConnected(this)) {

			// This returns the fused provider's cached fix and may be null, for example when no
			// fix has been taken yet, which leads to the unavailable alert below.
			final Location loc = LocationServices.FusedLocationApi
					.getLastLocation(locationClient);

			if (loc == null) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(
						lastDialog.getContext());
				dialog.setTitle(getString(R.string.meeting_finder_gps_location));
				dialog.setMessage(getString(R.string.meeting_finder_gps_location_is_unavailable));
				dialog.setNegativeButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialogInterface,
									final int which) {
								dialogInterface.dismiss();
							}
						});
				dialog.show();
			} else if (EnvUtil.hasConnectivity(this)) {
				// The coordinates are stored in the shared fields before the request, so later
				// sub-activities receive the same position that was queried.
				GeoLocation = "GPS";
				GeoLatitude = String.valueOf(loc.getLatitude());
				GeoLongitude = String.valueOf(loc.getLongitude());
				final WWCommandResult wrkCommandResult = new WWCommandResult();
				wrkCommandResult.setDone(false);
				final WWCommand wrkCommand = new WWCommand(49,
						wrkCommandResult);
				final WWWebServices.MapEntry params = WWApplication.getInstanceWS().new MapEntry();
				// The page is sent as a decimal string, so page 3 becomes "3".
				params.pagenumber = "" + currentPage;
				params.latitude = GeoLatitude;
				params.longitude = GeoLongitude;
				params.Referrer = "MFRootController";
				wrkCommand.setParams(params);
				wrkCommand.setHandler(taskHandler);
				GetLocations = WWWebServices.postCommand(wrkCommand);
				// The progress dialog stays up until TaskHandler cancels it when the reply
				// arrives.
				showGettingMapDataDialog();
				WWApplication.getOmniture().trackMFSearchComplete();
			} else {
				Globals.internetUnavailableDialog(this).show();
			}
		}
	}

	/**
	 * This method primes the intent with shared meeting finder properties and
	 * triggers the activity.
	 * 
	 * @param subActivityClass
	 *            class of the form subactivity to start
	 */
	private void startSubActivity(Class<? extends Activity> subActivityClass) {
		Intent intent = new Intent(this, subActivityClass);
		intent.putExtra("currentPage", currentPage);
		intent.putExtra("GeoLocation", GeoLocation);
		intent.putExtra("GeoLongitude", GeoLongitude);
		intent.putExtra("GeoLatitude", GeoLatitude);
		intent.putExtra("totalFound", totalFound);
		// Every sub-activity uses request code 2003, so onActivityResult handles the map and list
		// screens the same way.
		startActivityForResult(intent, 2003);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode == 2003) && (data != null)) {
			// The key carries the package name as a prefix. If the extra is missing, the current
			// page is used as the default, which leaves it unchanged.
			final int newPage = data.getIntExtra(getPackageName()
					+ ".currentPage", currentPage);
			if (newPage != currentPage) {
				currentPage = newPage;
			}
		}
	}

	/**
	 * Send location info for subsequent map view.
	 * 
	 * @param data
	 *            Intent payload containing required location info
	 */
	private void handleLocationSelection(final Intent data) {
		if (!EnvUtil.hasConnectivity(this)) {
			Globals.internetUnavailableDialog(this).show();
		} else {
			if (data != null) {
				// These extras are filled by GeoChoicesDialog through its Receiver; the chosen
				// address replaces GeoLocation, which the asset fallback in TaskHandler then
				// matches against.
				GeoLocation = data.getStringExtra(getPackageName()
						+ ".GeoChoicesLocation");
				GeoLatitude = data.getStringExtra(getPackageName()
						+ ".GeoChoicesLat");
				GeoLongitude = data.getStringExtra(getPackageName()
						+ ".GeoChoicesLong");
				final WWCommandResult wrkCommandResult = new WWCommandResult();
				wrkCommandResult.setDone(false);
				final WWCommand wrkCommand = new WWCommand(49,
						wrkCommandResult);
				final WWWebServices.MapEntry params = WWApplication.getInstanceWS().new MapEntry();
				params.pagenumber = "" + currentPage;
				params.latitude = GeoLatitude;
				params.longitude = GeoLongitude;
				params.Referrer = "MFRootController";
				wrkCommand.setParams(params);
				wrkCommand.setHandler(taskHandler);
				GetLocations = WWWebServices.postCommand(wrkCommand);
				showGettingMapDataDialog();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connecting in onStart and disconnecting in onStop ties the location client to the
		// visible lifetime of the activity.
		locationClient.connect();
	}

	@Override
	protected void onStop() {
		locationClient.disconnect();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A dialog that is still showing is dismissed on destroy so it does not outlive its
		// activity window.
		if ((lastDialog != null) && lastDialog.isShowing()) {
			lastDialog.dismiss();
		}
	}

	/*
	 * Called by Location Services if the connection to the location client
	 * fails because of an error.
	 */
	public void onConnectionFailed(final ConnectionResult connectionResult) {
		// When Play services offers a resolution, its screen is started with request code 9000;
		// otherwise Play services' own error dialog is shown with the same code.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, 9000);
			} catch (final IntentSender.SendIntentException e) {
				LogIt.e(this, e);
			}
		} else {
			GooglePlayServicesUtil
					.getErrorDialog(connectionResult.getErrorCode(), this,
							9000)
					.show();
		}
	}

	public class TaskHandler extends WWTaskHandler {
		@Override
		public void handleMessage(final Message msg) {
			// When isDismissed() is true and the progress dialog is still up, the reply is dropped
			// and the dialog closed instead of parsing it.
			if (isDismissed() && (lastDialog != null) && lastDialog.isShowing()) {
				closeProgressDialog();
				lastDialog.dismiss();
			} else {
				final int command = msg.getData().getInt("command");
				// Two separate ifs are used, not else-if, so each reply is checked against both
				// stored ids.
				if (command == GetGeoCode) {
					parseGeoCodeData();
					// The nothing-found alert is skipped when the activity is finishing, since
					// there is no window left to show it in.
					if (mLocations.isEmpty() && !isFinishing()) {
						showNothingFoundDialog();
					} else {
						// Show the choices list.
						new GeoChoicesDialog(WWMeetingFinder.this,
								new Receiver<Intent>() {
									public void receive(final Intent data) {
										handleLocationSelection(data);
									}
								}).show(mLocations);
					}
				}
				if (command == GetLocations) {

					// No map data from the service: fall back to a bundled
					// asset whose file name matches the location.
					if (StringUtil.isEmpty(WWWebServices.getMapData())) {
						InputStream is = null;
						try {
							String testAssetPath = "meeting_finder";
							// Each bundled file name is made into a phrase: lowercased,
							// underscores turned to spaces, and the extension cut at the last dot.
							// For example, "new_york.xml" becomes "new york", which matches the
							// location "New York, NY" once it is lowercased and its commas removed
							// ("new york ny").
							String[] files = getAssets().list(testAssetPath);
							for (String fileName : files) {
								if(GeoLocation.toLowerCase().replace(",", "").contains(fileName.toLowerCase().replace('_', ' ').substring(0, fileName.lastIndexOf('.')))) {
									is = getAssets().open(
											testAssetPath
													+ File.separator
															+ fileName);
									// Every matching file overwrites the map data, so the last
									// match in list order wins; each stream is closed and nulled
									// here so the finally block does not close it twice.
									WWWebServices.setMapData(IOUtil
											.readAsString(is));
									is.close();
									is = null;
								}
							}
						} catch (final IOException e) {
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (final IOException e) {
								}
							}
						}
					}

					// The total is recomputed from whatever map data is now present, whether it
					// came from the service or from an asset.
					obtainTotalFoundCount();
					if (totalFound == 0) {
						showNothingFoundDialog();
						return;
					}
					// The map screen opens only when Play services is connected; otherwise the
					// data stays marked invalid and the map menu items stay hidden.
					if (Utils.arePlayServicesConnected(WWMeetingFinder.this)) {
						isMapDataValid = true;
						WWMeetingFinder.this.invalidateOptionsMenu();
						startSubActivity(MappingView.class);
					}
				}
				// The progress dialog is cancelled for both reply types, but not on the zero-total
				// path, which returns early and leaves closing it to the alert's button.
				lastDialog.cancel();

				super.handleMessage(msg);
			}
		}
	}

	/*
	 * Display an alert saying nothing was found.
	 */
	private void showNothingFoundDialog() {
		final String title = getString(R.string.meeting_finder_correct_location);
		final String message = getString(R.string.meeting_finder_no_data_was_found_for_location);

		alert(title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				closeProgressDialog();
			}
		});
	}

	/*
	 * Scrape the geo code data into mLocations.
	 */
	private void parseGeoCodeData() {
		// The list is cleared first, so a search that finds nothing leaves it empty and triggers
		// the nothing-found alert.
		mLocations.clear();
		final String data = WWWebServices.getGeocodeData();
		if (data != null) {
			String subdata = data;
			// Each pass reads the first result element and cuts it from the remaining text. A
			// result is kept only when it has a formatted_address, together with its lat and lng
			// values.
			while (subdata.contains("<result>")) {
				String result = Utils.getXMLElement(subdata, "result");
				if (!TextUtils.isEmpty(result)) {
					subdata = Utils.cutXMLElement(subdata, "result");
				}

				String addr = elementValue(result, "formatted_address");
				if (!TextUtils.isEmpty(addr)) {
					mLocations.add(new LocationData(addr, elementValue(result,
							"lat"), elementValue(result, "lng")));
				}
			}
		}
	}

	/**
	 * Read from an XML blob the value of the given field name.
	 * 
	 * @param xmlBlob
	 *            XML of which fieldName is an element
	 * @param fieldName
	 *            element name referenced
	 * @return element value for the field supplied as a parameter
	 */
	private String elementValue(String xmlBlob, String fieldName) {
		return Utils.getXMLElementValue(xmlBlob, fieldName);
	}

	/**
	 * Obtains the total found count from the map data.
	 */
	private void obtainTotalFoundCount() {
		// The total is reset before parsing, so missing or empty map data gives 0, and the caller
		// then shows the nothing-found alert.
		totalFound = 0;
		final String tf = Utils.getXMLElementValue(WWWebServices.getMapData(),
				"totalFound");
		if (!TextUtils.isEmpty(tf)) {
			totalFound = Integer.parseInt(tf);
		}
	}

	// Begin progress dialog methods.

	/**
	 * Display a busy dialog notifying we're getting map data.
	 */
	private void showGettingMapDataDialog() {
		// The same dialog instance is reused for every request; only its message is set before it
		// is shown.
		lastDialog.setMessage(getString(R.string.meeting_finder_getting_map_data));
		lastDialog.show();
	}

	/**
	 * Close a progress dialog if it's possible and necessary.
	 */
	private void closeProgressDialog() {
		// The null and isShowing checks make this safe to call repeatedly, for example from both
		// the alert button and the handler.
		if ((lastDialog != null) && lastDialog.isShowing()) {
			lastDialog.dismiss();
		}
	}

	// End progress dialog methods.
}
