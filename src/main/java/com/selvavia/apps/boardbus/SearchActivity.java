/*
 * Shows a map centred on the device's last known position, lets the user tap a destination, and
 * opens either a route search or a place search from the action bar. onResume obtains the map
 * once, which configures it and calls setUpCurrentLocation. That method picks the newer of the GPS
 * and network fixes, truncates the coordinates to six decimals, looks up a place description,
 * drops a marker, may start a background ad check and installs the map-tap handler. Shared fields
 * carry the coordinates, place strings and the destination flag that onOptionsItemSelected reads
 * to choose the next screen. On first run, a tips dialog steps through three layouts and then
 * records in preferences that it was shown.
 */
package com.selvavia.apps.boardbus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class SearchActivity extends AppCompatActivity 
{	
	/**
	 * Preferences file holding only the "displayed" flag for the tips sequence; it is read once in
	 * onCreate and written when the last tip is dismissed.
	 */
	private SharedPreferences sp;
	private boolean tipsDisplayed;
	private Dialog tipsDialog = null;
	private Button btnGotIt;
	/**
	 * Sent as "activityFlag" to the route list screen and as the last field of the ad-check
	 * request.
	 */
	private final int osId = 1;
	/**
	 * Also used as a sentinel: onOptionsItemSelected compares the label text to this string to
	 * tell whether the current place was resolved.
	 */
	private final String currentLocNotFoundMsg = "Can not get your current location";
	
	private TextView txtViewCurrentLocation;
	private GoogleMap googleMap;
	private CameraPosition cameraPosition;
	private ConnectionDetector cd;
	private LatLng latLngSrcLocation;
	private LocationManager locationManager;
	/**
	 * Refreshed by setUpCurrentLocation and read by onResume to decide which listeners to
	 * re-register.
	 */
	private boolean gpsEnabled = false, networkEnabled = false;
	private Location gpsLocation, networkLocation;
	/**
	 * Set by a map tap and cleared by the location button; it decides whether the search action
	 * opens the route list or the place search.
	 */
	private boolean isDestinationSelected = false;
	private AppSocket appSocket;
	private RelativeLayout rlConnectionError;
	/**
	 * Set from inside the ad-check thread itself, not by the code that starts it.
	 */
	private boolean isCheckAdThreadStarted = false;
	private String adId;
	private String getEmail, getPassword;
	private boolean isInternetPresent = false;
	/**
	 * Index into the tips sequence: 0 to 2 pick a layout, and 3 ends the sequence.
	 */
	private int tipsDialogId = 0;
	private String getSubLocSrc, getSubLocDest;
	private String destLoc = "", getCurrentCountryName = "";
	/**
	 * Zero doubles as "unknown"; the checks below treat a coordinate of exactly 0 as unset.
	 */
	private double currentLat = 0, currentLng = 0;
	private double destinationLat = 0, destinationLng = 0;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		sp = getSharedPreferences("tipsDialogSearchActivity", MODE_PRIVATE);
		tipsDisplayed = sp.getBoolean("displayed", false);

		// Email and password are loaded here, before any ad thread can start, because both ad
		// requests embed them.
		appSocket = new AppSocket();
		selectEmail();
		selectPassword();
		rlConnectionError = (RelativeLayout)findViewById(R.id.connectionErrorLayout);
		rlConnectionError.setVisibility(View.GONE);
		
		txtViewCurrentLocation = (TextView)findViewById(R.id.currentLocationTxtView);
		
		FloatingActionButton fabLocation = (FloatingActionButton)findViewById(R.id.locationFab);
		fabLocation.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Clearing the flag makes the search action go to place search until the user taps
				// a new destination.
				isDestinationSelected = false;
				
				try
				{
					setUpCurrentLocation();
				}
				catch(JSONException j)
				{
					j.printStackTrace();
				}
			}
		});
		
		// The dialog exists only on first run, so tipsDialog stays null otherwise; showTipsDialog
		// and tipsButton must only run after this assignment.
		if(!tipsDisplayed)
		{
			tipsDialog = new Dialog(SearchActivity.this, R.style.lightbox_dialog);
			showTipsDialog();
		}
		
		//Show Rate the App dialog
		AppRateDialog.appRateDialogLaunched(SearchActivity.this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// locationManager stays null until setUpCurrentLocation has run once, so the first resume
		// skips this block and relies on setUpMapIfNeeded instead.
		if(locationManager != null)
		{
			if(gpsEnabled)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			if(networkEnabled)
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		}
		
		try
		{
			// Only the first successful call does real work, because setUpMapIfNeeded returns
			// early once googleMap is set.
			setUpMapIfNeeded();
		}
		catch(JSONException j)
		{
			j.printStackTrace();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Both listeners are removed even if only one provider was registered.
		if(locationManager != null)
		{
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
		}
	}
	
	@Override
    public void onBackPressed() 
    {
        //Replace back button to home button
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Pressing back sends the user to the home screen instead of finishing this activity.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
	
	private void initiateAdPopupWindow(String serverResponse)
	{
		// The reply is pipe-separated: field 0 is the ad id, field 1 a phone number or "0", field
		// 2 a link or "0", and field 3 a URL-safe Base64 image or "0". Fewer than four fields
		// makes get(3) throw.
		final List<String> val = Arrays.asList(serverResponse.split("\\|"));
		adId = val.get(0);
		
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
		final View popupView = layoutInflater.inflate(R.layout.ad_layout, null);        
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setAnimationStyle(R.style.ad_popup_animation);  

		// The Handler binds to the calling thread, which is the UI thread because ThreadCheckAd
		// calls this through runOnUiThread; the popup appears 100 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
			}
		}, 100);
		
		ImageView imgViewAd = (ImageView)popupView.findViewById(R.id.adImgView);
		// With field 3 equal to "0", the layout's default image stays in place.
		if(!val.get(3).equals("0"))
		{
			byte[] imageAsBytes = Base64.decode(val.get(3).getBytes(), Base64.URL_SAFE);
			imgViewAd.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
		}
		
		// The image becomes clickable only when field 2 is not "0". That holds even for the call
		// branch, which never reads field 2.
		if(!val.get(2).equals("0"))
		{
			imgViewAd.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The click report runs on its own thread while the link or dialer opens at
					// once.
					Thread tAdClicked = new Thread(new ThreadAdClicked());
					tAdClicked.start();
					
					// A phone field of "0" means "open the link"; any other value is dialled.
					if(val.get(1).equals("0"))
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(val.get(2))));
					}
					else
					{
						// Arrays.asList supports set, so the list can be updated in place. For
						// example, a field 1 of "12-34" becomes "tel:1234".
						val.set(1, val.get(1).replaceAll("-", ""));
		            	
		            	Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + val.get(1)));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			});
		}
		
		ImageButton imgBtnAdClose = (ImageButton)popupView.findViewById(R.id.adCloseImgBtn);
		imgBtnAdClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				popupWindow.dismiss();
			}
		});
	}
	
	public void selectEmail() 
    {
    	DbHelper dbHelper  = new DbHelper(SearchActivity.this);
		dbHelper.open();
		Cursor cursor = dbHelper.selectEmail();
		
		// Only a result of exactly one row is accepted; zero or several rows leave the email as an
		// empty string, so the loop body runs once at most.
		int cursorCounter = cursor.getCount();
		getEmail = "";
		if(cursorCounter == 1)
		{
			if(cursor.moveToFirst())
			{
				do
				{
					getEmail = cursor.getString(0);
				}
				while(cursor.moveToNext());
			}
		}
		cursor.close();
		dbHelper.close();
    }
	
	public void selectPassword() 
    {
    	DbHelper dbHelper  = new DbHelper(SearchActivity.this);
		dbHelper.open();
		Cursor cursor = dbHelper.selectPassword();
		
		int cursorCounter = cursor.getCount();
		// Same rule as selectEmail: the password is kept only when the query returns exactly one
		// row.
		getPassword = "";
		if(cursorCounter == 1)
		{
			if(cursor.moveToFirst())
			{
				do
				{
					getPassword = cursor.getString(0);
				}
				while(cursor.moveToNext());
			}
		}
		cursor.close();
		dbHelper.close();
    }
	
	
	private void setUpMapIfNeeded() throws JSONException
	{
		// Once googleMap is set, later resumes skip setup, so the location is refreshed only by
		// the location button. A null from getMap leaves the field null, and the next resume
		// retries.
		if(googleMap == null) 
		{
			// Try to obtain the map from the SupportMapFragment.
			googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			
			if (googleMap != null) 
			{
			    // The Map is verified. It is now safe to manipulate the map.
			    setUpMap();
			}
		}
	}
	
	private void setUpMap() throws JSONException
	{
		
		// Normal map type with traffic and 3D buildings turned on.
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.setTrafficEnabled(true);
		googleMap.setBuildingsEnabled(true);
		// The initial location pass runs only after the map exists, because setUpCurrentLocation
		// draws on it.
		setUpCurrentLocation();
	}
	
	private void setUpCurrentLocation() throws JSONException
	{
		// Called from setUpMap and from the location button; each call re-reads which providers
		// are enabled.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// The toast does not stop the method: fixes cached in gpsLocation and networkLocation by
		// earlier calls are still used below.
		if(!gpsEnabled && !networkEnabled)
		{
			toast("Location provider not enable in your device");
		}
		
		if(gpsEnabled)
		{		
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if(networkEnabled)
		{		
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		// Prefer the most recent of the known fixes
		if(gpsLocation != null && networkLocation != null)
		{
			// When both timestamps are equal, the network fix wins.
			if(gpsLocation.getTime() > networkLocation.getTime())
			{
				currentLat = gpsLocation.getLatitude();
				currentLng = gpsLocation.getLongitude();
			}
			else
			{
				currentLat = networkLocation.getLatitude();
				currentLng = networkLocation.getLongitude();
			}
		}
		else if(gpsLocation != null)
		{
			currentLat = gpsLocation.getLatitude();
			currentLng = gpsLocation.getLongitude();
		}
		else if(networkLocation != null)
		{
			currentLat = networkLocation.getLatitude();
			currentLng = networkLocation.getLongitude();
		}
		
		// Truncation uses decimalFormat, which floors to six decimals. For example, 12.3456789
		// becomes 12.345678 and -12.3456789 becomes -12.345679.
		if(currentLat != 0 && currentLng != 0)
		{
			currentLat = Double.parseDouble(decimalFormat(currentLat));
			currentLng = Double.parseDouble(decimalFormat(currentLng));
		}
		
		// Clearing first removes the previous marker, so at most one source marker is shown.
		googleMap.clear();
		
		// The error shows only when both fixes are null. If at least one exists, the map and
		// lookup proceed.
		if(gpsLocation == null && networkLocation == null)
		{
			toast("Your current location not available\nPlease try again later");
		}
		else
		{
			cd = new ConnectionDetector(getApplicationContext());
			isInternetPresent = cd.isConnectingToInternet();
	        if(isInternetPresent)
	        {
	        	LocationInfo locInfo = new LocationInfo();
	        	// The reply is split on "~": field 0 is the country, field 1 the sub-locality and
	        	// field 2 the label shown. An empty string means no result, and the sentinel
	        	// message is shown instead.
	        	String srcLocInfo = locInfo.getLocationInfoViaJSON(currentLat, currentLng);
	    		if(!srcLocInfo.equals(""))
	    		{
	    			final List<String> val = Arrays.asList(srcLocInfo.split("\\~"));	    			
	    			getCurrentCountryName = val.get(0);
	    			getSubLocSrc = val.get(1);
	    			
	    			txtViewCurrentLocation.setText(val.get(2));
	    		}
	    		else
	    		{
	    			txtViewCurrentLocation.setText(currentLocNotFoundMsg);
	    		}
	        }
	        else
	        {
	        	txtViewCurrentLocation.setText(currentLocNotFoundMsg);
	        	toast("Internet connection not available");
	        }
			
			// The marker and camera move happen even if the lookup failed, so the map still shows
			// the raw position.
			latLngSrcLocation = new LatLng(currentLat, currentLng);
			
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLngSrcLocation));
			// The camera first jumps to the point, then animates to zoom 15 with a 20-degree tilt.
			cameraPosition = new CameraPosition.Builder().target(latLngSrcLocation).zoom(15).bearing(0).tilt(20).build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).position(latLngSrcLocation));
			
			// Because the thread sets the flag itself, this check only stops a new start once an
			// earlier thread has begun running.
			if(!isCheckAdThreadStarted)
			{
				Thread tCheckAd = new Thread(new ThreadCheckAd());
				tCheckAd.start();
			}
			
			// Installs the tap handler again on each pass, replacing the previous one.
			getDestination();
		}
	}
	
	private void getDestination()
	{
		googleMap.setOnMapClickListener(new OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng latLngDestinationLocation)
			{
				destinationLat = latLngDestinationLocation.latitude;
				destinationLng = latLngDestinationLocation.longitude;
				
				// Tapped coordinates get the same six-decimal floor as the current location, so
				// both ends are sent at equal precision.
				if(destinationLat != 0 && destinationLng != 0)
				{
					destinationLat = Double.parseDouble(decimalFormat(destinationLat));
					destinationLng = Double.parseDouble(decimalFormat(destinationLng));
				}
				
				// Resetting destLoc means a failed lookup leaves it empty, and the search action
				// then refuses with "Destination location not detected".
				destLoc = "";
				cd = new ConnectionDetector(getApplicationContext());
				isInternetPresent = cd.isConnectingToInternet();
				if(isInternetPresent)
				{
					// Stays null if the lookup throws, which the check below treats like an empty
					// reply.
					String destLocInfo = null;
		        	try
		        	{
		        		LocationInfo locInfo = new LocationInfo();
		        		destLocInfo = locInfo.getLocationInfoViaJSON(destinationLat, destinationLng);
		        	}
		        	catch(JSONException j)
		        	{
		        		j.printStackTrace();
		        	}
		        	
		    		if(destLocInfo != null && !destLocInfo.equals(""))
		    		{
		    			List<String> val = Arrays.asList(destLocInfo.split("\\~"));
		    			// getSubLocDest is not reset on failure and keeps the previous
		    			// destination's value.
		    			getSubLocDest = val.get(1);
		    			destLoc = val.get(2);
		    		}
				}
				else
				{
					toast("Internet connection not available");
				}
				
				// clear also removes the source marker, so it is redrawn from latLngSrcLocation,
				// the position set by the last setUpCurrentLocation. The destination marker uses
				// the unrounded tap point.
				googleMap.clear();
				googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).position(latLngSrcLocation));
				googleMap.addMarker(new MarkerOptions().position(latLngDestinationLocation).title("Destination").snippet(destLoc));
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLngDestinationLocation));
				
				// Set even when the lookup failed or no connection was present; the search action
				// checks destLoc separately.
				isDestinationSelected = true;
			}
		});
	}
	
	private String decimalFormat(Number number)
	{
		// Locale.US guarantees a '.' decimal separator, so Double.parseDouble can read the result.
		// Grouping commas never appear because coordinates stay below 1000 in magnitude.
		NumberFormat formatter = DecimalFormat.getInstance(Locale.US);
		formatter.setRoundingMode(RoundingMode.FLOOR);
		formatter.setMaximumFractionDigits(6);
		return formatter.format(number);
	}
	
	public void tipsButton()
	{
		// The button is looked up in whichever layout was set last, so this must run after each
		// setContentView; each click advances the index and redraws.
		btnGotIt = (Button)tipsDialog.findViewById(R.id.gotItBtn);
		btnGotIt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tipsDialogId = tipsDialogId + 1;
				showTipsDialog();
			}
		});
	}
	
	public void showTipsDialog()
	{		
		// Cases 0 to 2 each swap the layout, keep the dialog non-cancelable and rebind the button.
		// Case 3 ends the sequence.
		switch(tipsDialogId)
		{
			case 0:
			{
				tipsDialog.setContentView(R.layout.tips_search_destination);
				tipsDialog.setCancelable(false);
				tipsDialog.show();
				tipsButton();
				break;
			}
			
			case 1:
			{
				tipsDialog.setContentView(R.layout.tips_select_destination);
				tipsDialog.setCancelable(false);
				tipsDialog.show();
				tipsButton();
				break;
			}
			
			case 2:
			{
				tipsDialog.setContentView(R.layout.tips_search_bus_routes);
				tipsDialog.setCancelable(false);
				tipsDialog.show();
				tipsButton();
				break;
			}
			
			case 3:
			{
				if(tipsDialog != null)
				{
					tipsDialog.dismiss();
				}
				tipsDialog = null;
				
				// Persisting the flag makes onCreate skip the tips on later launches; commit
				// writes synchronously.
				SharedPreferences.Editor spe = sp.edit();
				spe.putBoolean("displayed", true);
				spe.commit();
				break;
			}
			
			default:
			{
				toast("Oops! No more tips available.");
				break;
			}
		}
	}

	public void toast(String toastMessage)
	{
		// Uses the application context with a long duration, so callers on the UI thread can show
		// messages without holding a view.
		Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Both listeners have empty bodies; position is read through getLastKnownLocation, not from
	 * these callbacks.
	 */
	LocationListener locationListenerGps = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
		}
			
		public void onProviderDisabled(String provider)
		{
		}
			
		public void onProviderEnabled(String provider)
		{
		}
			
		public void onStatusChanged(String provider, int status, Bundle extras)
	   	{
	   	}
	};
		
	LocationListener locationListenerNetwork = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
		}
			
		public void onProviderDisabled(String provider)
		{
			
		}
			
		public void onProviderEnabled(String provider){}
			
		public void onStatusChanged(String provider, int status, Bundle extras)
	   	{
	   	}
	};
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();

		// With a destination tapped, the route list needs non-zero coordinates at both ends, a
		// resolved current label and a non-empty destination label. Without a destination, only
		// the current label is needed to open place search.
		if(id == R.id.action_search)
		{
			if(isDestinationSelected)
			{
				if(currentLat != 0 && currentLng != 0)
				{
					if(destinationLat != 0 && destinationLng != 0)
					{
						if(txtViewCurrentLocation.getText().toString().equals("") || txtViewCurrentLocation.getText().toString().equals(currentLocNotFoundMsg))
						{
							toast("Current location not detected");
						}
						else
						{
							if(destLoc.equals(""))
							{
								toast("Destination location not detected");
							}
							else
							{
								Intent i = new Intent(SearchActivity.this, RouteListActivity.class);
								Bundle b = new Bundle();
								// The bundle keys here must match what the route list screen
								// reads; osId is passed as a string.
								b.putString("activityFlag", osId + "");
								b.putString("currentLocation", txtViewCurrentLocation.getText().toString());
								b.putString("destinationLocation", destLoc);
								b.putDouble("currentLat", currentLat);
								b.putDouble("currentLng", currentLng);
								b.putDouble("destinationLat", destinationLat);
								b.putDouble("destinationLng", destinationLng);
								b.putString("getSubLocSrc", getSubLocSrc);
								b.putString("getSubLocDest", getSubLocDest);
								i.putExtras(b);
								startActivity(i);
							}
						}
					}
					else
					{
						toast("Please select your destination");
					}
				}
				else
				{
					toast("Current location not set");
				}
			}
			else
			{
				if(txtViewCurrentLocation.getText().toString().equals("") || txtViewCurrentLocation.getText().toString().equals(currentLocNotFoundMsg))
				{
					toast("Current location not detected");
				}
				else
				{
					Intent i = new Intent(SearchActivity.this, PlaceSearchActivity.class);
					Bundle b = new Bundle();
					b.putString("currentLocation", txtViewCurrentLocation.getText().toString());
					b.putDouble("currentLat", currentLat);
					b.putDouble("currentLng", currentLng);
					b.putString("getSubLocSrc", getSubLocSrc);
					// Place search also receives the country name from the last successful lookup
					// of the current location.
					b.putString("getCurrentCountryName", getCurrentCountryName);
					i.putExtras(b);
					startActivity(i);
				}
			}
			
			return true;
		}
		
		if(id == R.id.action_settings)
		{
			Intent intent = new Intent(SearchActivity.this, SettingsActivity.class);
	        startActivity(intent);
	        return true;
		}
		
		if(id == R.id.action_share)
		{
			Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            // The shared text embeds this app's package name, so the store link follows the
            // build's package.
            i.putExtra(Intent.EXTRA_TEXT, "Hi!\nI'm using Board Bus for convenient and real-time bus service.\nFor downloading, access https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            i.setType("text/plain");
            startActivity(i);
            return true;
		}
		
		if(id == R.id.action_rate_it)
		{
			// Opens the store page through the market: scheme, using the same package name.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	class ThreadAdClicked implements Runnable
    {
		@Override
		public void run() 
		{
			try
			{
				InetAddress ia = InetAddress.getByName(AppSocket.getServerAddressAd());
				Socket soc = new Socket(ia, appSocket.getServerPortAd());
				BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
				OutputStream os = soc.getOutputStream();
				PrintWriter pw = new PrintWriter(os);
								
				// Request type 2 reports a click as "2|email|password|adId|lat|lng"; adId comes
				// from the last ad shown.
				pw.println("2|" + getEmail + "|" + getPassword + "|" + adId + "|" + currentLat + "|" + currentLng + "\n");
				pw.flush();
				
				String serverResponse = br.readLine();
				if("0".equals(serverResponse))
				{
					//nothing to do
				}
				else if("".equals(serverResponse))
				{
					//nothing to do
				}
				else if("null".equals(serverResponse))
				{
					//nothing to do
				}
				else
				{
					//nothing to do
				}
				
				soc.close();
			}
			catch(IOException io)
			{
				io.printStackTrace();
			}
		}
    }
	
	class ThreadCheckAd implements Runnable
	{
		@Override
		public void run() 
		{
			try
			{
				// The flag is set before connecting, so a failed connection still blocks further
				// ad checks for this activity instance.
				isCheckAdThreadStarted = true;
				InetAddress ia = InetAddress.getByName(AppSocket.getServerAddressAd());
				Socket soc = new Socket(ia, appSocket.getServerPortAd());
				BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
				OutputStream os = soc.getOutputStream();
				PrintWriter pw = new PrintWriter(os);
								
				// Request type 1 asks for an ad as "1|email|password|lat|lng|osId", using the
				// truncated current position.
				pw.println("1|" + getEmail + "|" + getPassword + "|" + currentLat + "|" + currentLng + "|" + osId + "\n");
				pw.flush();
				
				final String serverResponse = br.readLine();
				// A closed stream (null), an empty line or the literal "null" all mean no ad to
				// show.
				if(serverResponse == null || serverResponse.equals(""))
				{
					//nothing to do
				}
				else if(serverResponse.equals("null"))
				{
					//nothing to do
				}
				else
				{
					try
					{
						// The popup touches views, so it is built on the UI thread; serverResponse
						// is final so the Runnable can capture it.
						runOnUiThread(new Runnable()
        				{
        					@Override
        					public void run()
        					{
        						initiateAdPopupWindow(serverResponse);
        					}
        				});
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
				}
				soc.close();
			}
			catch(IOException io)
			{
				io.printStackTrace();
			}
		}
	}
}
