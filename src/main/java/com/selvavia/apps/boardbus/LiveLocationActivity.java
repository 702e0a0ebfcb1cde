package com.selvavia.apps.boardbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LiveLocationActivity extends AppCompatActivity {
	
	/**
	 * Source and destination times are expected in this 24-hour pattern.
	 */
	private DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private RelativeLayout rlMap,rlConnectionError;
	private TextView txtViewRouteName,txtViewWayTo,txtViewEta;
	
	private GoogleMap googleMap;
	private AppSocket appSocket;
	private LatLng latLngBusStopStart,latLngBusStopEnd,latLngCurrentLocation;
	private String rtId,rtName,rtClass,rtSrcDateTime,rtDestDateTime;
	private double rtSrcLat,rtSrcLng,rtDestLat,rtDestLng;
	private double destinationLat,destinationLng;
	private ProgressDialog progressDialog;
	private volatile boolean stopThreadCheckVehicleCurrentLocation = false,vehicleCurrentLocationUpdateStatus = false;
	private boolean gpsEnabled=false,networkEnabled=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide(); // hide the action bar
		
		setContentView(R.layout.activity_live_location);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		/********************************* show progress dialog *********************************/
		showProgressDialog("","Please wait...");
		appSocket = new AppSocket();
		
		// Collect the bus details from intent
		Bundle b = getIntent().getExtras();
		rtId = b.getString("rtId");
		rtName = b.getString("rtName");
		rtClass = b.getString("rtClass");
		rtSrcLat = b.getDouble("rtSrcLat");
		rtSrcLng = b.getDouble("rtSrcLng");
		rtDestLat = b.getDouble("rtDestLat");
		rtDestLng = b.getDouble("rtDestLng");
		rtSrcDateTime = b.getString("rtSrcDateTime");
		rtDestDateTime = b.getString("rtDestDateTime");
		destinationLat = b.getDouble("destinationLat");
		destinationLng = b.getDouble("destinationLng");
				
		rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
		rlConnectionError.setVisibility(View.GONE);
		
		// Find Id for text views
		txtViewRouteName = (TextView) findViewById(R.id.routeNameTxtView);
		txtViewWayTo = (TextView) findViewById(R.id.wayToTxtView);
		txtViewEta = (TextView) findViewById(R.id.etaTxtView);
		
		rlMap = (RelativeLayout) findViewById(R.id.mapLayout); // map layout
		
		// set the route name
		txtViewRouteName.setText(Html.fromHtml(rtName + " <font color=\"#B6B6B6\">(" + rtClass + ")</font>"));
		
	}
	
	/**
	 * When resuming the app let the thread run again and set up the map
	 */
	@Override
    protected void onResume() {
        super.onResume();
        
        // Lets the polling thread's inner loop run again after a pause.
        stopThreadCheckVehicleCurrentLocation = false;
        
        // Location updates run again after a pause; the first ones are asked for in setUpMap.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (gpsEnabled)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5, locationListenerGps);
        if (networkEnabled)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 5, locationListenerNetwork);
        
        setUpMapIfNeeded();
    }
	
	/**
	 * When pausing the app stop the thread
	 */
	@Override
    protected void onPause() {
        super.onPause();
        
        // The thread keeps running but stops contacting the server until the activity resumes.
        stopThreadCheckVehicleCurrentLocation = true;
        
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);
    }
    
    /**
     * Stoping thread on back press
     */
    public void onBackPressed() {
    		// STOP THREAD
		stopThreadCheckVehicleCurrentLocation = true;
		
        finish();
    }
    
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            
            // Check if we were successful in obtaining the map.
            if (googleMap != null) {
                setUpMap();
            }
        }
    }
    
    private void setUpMap() {
				
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.setTrafficEnabled(true);
		googleMap.setBuildingsEnabled(true);
		
		addBusStopMarker(); // add Bus Stop Marker
    }
    
    /**
     * GET AND SHOW BUS STOP LOCATION
     */
    private void addBusStopMarker(){
		//************************* BUS START LOCATION *************************//
    		latLngBusStopStart = new LatLng(rtSrcLat,rtSrcLng);
    		
    		latLngBusStopEnd = new LatLng(rtDestLat,rtDestLng);
    		
    		// Move the camera instantly to the start bus stop.
    		googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLngBusStopStart));
    		
		// Zoom in, animating the camera.
    		CameraPosition cameraPosition = new CameraPosition.Builder()
    						.target(latLngBusStopStart)
    						.zoom(14)
    						.bearing(0)
    						.tilt(20)
    				        .build();
    		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    		
    		/*********************************** BUS ************************************/
		googleMap.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_marker_red))
								.position(latLngBusStopStart));
		
		/********************************** CURRENT LOCATION ************************************/
		getCurrentLocation();
		
		/**************************************** GET VEHICLE CURRENT LOCATION ****************************************/
		if(checkVehicleCurrentLocation.getState()==Thread.State.NEW)
    			checkVehicleCurrentLocation.start();
	}
	
    /**
     * GET CURRENT LOCATION TO MAP
     */
	private void getCurrentLocation(){
		
		Location locationGps = null;
		Location locationNetwork = null;
		
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// Contacts Location Manager to fetch current GPS status & Network Status
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkEnabled = locationManager .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if (!gpsEnabled && !networkEnabled) {
			toast("Location provider not enable in your device");
		}
		
		if (gpsEnabled) {
			// Updates are requested with no minimum time and a minimum distance of 5 metres.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0, 5, locationListenerGps);
			locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (networkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 5, locationListenerNetwork);
			locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		// If there are both enabled then use latest one
		if (locationGps != null && locationNetwork != null) {
			if (locationGps.getTime() > locationNetwork.getTime()) {
				locationListenerGps.onLocationChanged(locationGps);
			} else {
				locationListenerNetwork.onLocationChanged(locationNetwork);
			}
			
		} else if (locationGps != null) {
			locationListenerGps.onLocationChanged(locationGps);
		} else if (locationNetwork != null) {
			locationListenerNetwork.onLocationChanged(locationNetwork);
		} else {
			toast("Your current location not available\nPlease try again later");
		}
		
	}
	
	// Make Location listener (GPS)
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			latLngCurrentLocation = new LatLng(location.getLatitude(),location.getLongitude());
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	// Make Location listener (Network)
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			latLngCurrentLocation = new LatLng(location.getLatitude(),location.getLongitude());
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
     * THREAD TO GET VEHICLE CURRENT LOCATION
     */
    public Thread checkVehicleCurrentLocation = new Thread(new Runnable() {
        // Polls the server for vehicle positions until the activity finishes: while
        // stopThreadCheckVehicleCurrentLocation is true it only wakes once a second, and polling
        // resumes when onResume clears the flag.
        public void run() {
			while(!isFinishing()){
				// wait 1 sec
				try {
					Thread.sleep(1000); // 1 sec
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				while(!stopThreadCheckVehicleCurrentLocation){
					try {
						// The first pass runs at once because the flag starts false. Each later
						// pass waits 20 seconds, so positions refresh about every 20 s while the
						// activity is in front.
						if(vehicleCurrentLocationUpdateStatus)
							Thread.sleep(1000*20);
						
						try{
							runOnUiThread(new Runnable() {
								public void run() {
									rlConnectionError.setVisibility(View.GONE);
								}
							});
						}catch(Throwable t){
							t.printStackTrace();
						}
						// Set before the network call, so a failed attempt still makes the next
						// attempt wait the full 20 seconds.
						vehicleCurrentLocationUpdateStatus = true;
						// Getting or Creating Client Socket
						InetAddress ia =InetAddress.getByName(AppSocket.getServerAddress());
						Socket soc= new Socket(ia,appSocket.getServerPort());
						
						/*
						 * BufferedReader br to get the inputstream from server
						 * OutputStream os to get the outputstream to server
						 * PrintWriter pw to convert the outputstream to text
						 */
						BufferedReader bf=new BufferedReader(new  InputStreamReader(soc.getInputStream()));
						OutputStream os=soc.getOutputStream();
						PrintWriter pw=new PrintWriter(os);
						// Request is code 5, route id, start stop latitude and longitude,
						// separated by '|'. println adds its own line end after the embedded "\n",
						// and the server's answer is read as a single line.
						pw.println("5|"+ rtId +"|"+ rtSrcLat +"|"+ rtSrcLng +"\n"); // send Query to get the Current (lat,lng) of the Vehicle of given ID
						/*Query is :		<request code>|<value>|<lat>|<lng>
										<request code> - Request code
										<value> - Route id
										<lat> - Latitude of Bus stop
										<lng> - Longitude of Bus stop
						*/
						
						pw.flush();
						String serverResponse=bf.readLine();
						
						// IF VEHICLE LIST FOUND
						if(serverResponse != null && !serverResponse.equals("")){
							// The response holds one row per vehicle separated by '$'. Each row is
							// '|'-separated, and setVehicleMarker reads column 1 as latitude, 2 as
							// longitude, 3 as ETA and 4 as the destination name.
							final List<String> rows= Arrays.asList(serverResponse.split("\\$"));
							/********************** ADD MARKERS OF VEHICLES WITH THEIR CURRENT LOCATIONS AND FITTING BOUNDARIES ***********************/
							try{
								runOnUiThread(new Runnable() {
									public void run() {
										// The dialog opened in onCreate is dismissed by whichever
										// outcome of a poll arrives first.
										progressDialog.dismiss();
										setVehicleMarker(rows); // set new pin on the given (lat,lng) location
									}
								});
							}catch(Throwable t){
								t.printStackTrace();
							}
							
						}else{
							// An empty or missing response ends polling for this screen. The
							// dialog's Ok button then finishes the activity.
							stopThreadCheckVehicleCurrentLocation = true;
							try{
								runOnUiThread(new Runnable() {
									public void run() {
										progressDialog.dismiss();
										errorAlertBox("Information not found","The information of this bus route is currently not available. Please look for other options."); // show error MSG
									}
								});
							}catch(Throwable t){
								t.printStackTrace();
							}
						}
						
						soc.close();
					}catch (IOException e) {
						try{
							runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									// Shown when the connection fails. The next poll hides it again
									// before it connects.
									rlConnectionError.setVisibility(View.VISIBLE);
								}
							});
						}catch(Throwable t){
							t.printStackTrace();
						}
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
        }
    });
    
    /**
     * ADD VEHICLE MARKERS TO MAP WITH FITTING BOUNDARIES ACCORDING TO THEIR CURRENT LOCATIONS
     */
    private void setVehicleMarker(List<String> values){
		
		int width = rlMap.getWidth(); // Get the width of map layout
        int height = rlMap.getHeight() - 100; // Get the height of map layout and -100 is used to give margin of 100px top and bottom of the screen.
        // For example, a 1080 px wide map gives 54 px of padding on each side of the bounds.
        int padding = (int) (width * 0.05f); // Apply padding for the boundary(bounds) to fit properly
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// clear removes every marker, so the stop and user markers are added again on each refresh
		// before the vehicles.
		googleMap.clear();
		/******************** ADD BUS STOP MARKER ********************/
		googleMap.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_marker_red))
								.title("Bus Stop")
								.position(latLngBusStopStart));
		googleMap.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_marker_green))
								.title("Bus Stop")
								.position(latLngBusStopEnd));
		// Add USER CURRENT LOCATION MARKER (only when the location is known)
		if(latLngCurrentLocation != null){
			googleMap.addMarker(new MarkerOptions()
	                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_marker))
	                        .title("User")
	                        .position(latLngCurrentLocation));
		}
		
		
		// Both stops are always included, so the bounds builder is never empty even when the
		// server returns no usable rows.
		builder.include(latLngBusStopStart);
		builder.include(latLngBusStopEnd);
		if(latLngCurrentLocation != null)
			builder.include(latLngCurrentLocation);
		
		
		for(int i=0;i<values.size();i++){
			List<String> cols = Arrays.asList(values.get(i).split("\\|"));
			// Set Position of Vehicle
			LatLng latLngVehicle = new LatLng(Double.parseDouble(cols.get(1)),Double.parseDouble(cols.get(2)));
			builder.include(latLngVehicle);
			
			googleMap.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_marker))
								.title("Way to "+ cols.get(4))
								.snippet("Aprox ETA: "+ cols.get(3) +" hr")
								.position(latLngVehicle));
			
			
			// The header text is filled only from the first vehicle and only while both views are
			// still empty. After that it changes only through marker clicks.
			if(txtViewWayTo.getText().toString().equals("") && txtViewEta.getText().toString().equals("") && i<1){
				txtViewWayTo.setText("Way to "+ cols.get(4));
				txtViewEta.setText("Aprox ETA: "+ cols.get(3) +" hr"); // APROX ETA TO STOP
			}
		}
		
		LatLngBounds bounds = builder.build(); 
		
		googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
	            // Stops and the user marker leave the header text unchanged, since their titles
	            // are fixed strings and they have no ETA snippet.
	            if(!marker.getTitle().equals("Bus Stop") && !marker.getTitle().equals("User")){
	            		txtViewWayTo.setText(marker.getTitle());
					txtViewEta.setText(marker.getSnippet());
	            }
	            
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
																.target(marker.getPosition())
																.zoom(17)
																.bearing(0)
																.tilt(20)
																.build()));
				
				// Returning true consumes the click, so only this zoom to level 17 happens and the
				// map's default marker handling is skipped.
				return true;
			}
		});
		
    }
    
    /**
     * GET TIME GAP BETWEEN SOURCE AND DESTINATION TIMES
     * @return xx days xx hrs xx mins xx sec
     */
    private String getTimeDifference(){
		
		Date d1 = null;
        Date d2 = null;

        try {
            d1 = df.parse(rtSrcDateTime);
            d2 = df.parse(rtDestDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }    

        // Get msec from each, and subtract.
        long diff = 0;
        // The difference is taken in either order, so the result is never negative. Equal times
        // give an empty string.
        if(d1.after(d2)){
        		diff = d1.getTime() - d2.getTime();
        }else if(d1.before(d2)){
	    		diff = d2.getTime() - d1.getTime();
        }else if(d1.equals(d2)){
        		diff = 0;
        }
        
        // For example, 90061000 ms splits into 1 day, 1 hr, 1 min and 1 sec and gives "1 day 1 hr
        // 1 min 1 sec ".
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);
        
        String second = "sec ";
        String minute = "min ";
        String hour = "hr ";
        String day = "day ";
        
        String strSec = "";
        String strMin = "";
        String strHr = "";
        String strDay = "";
        
        // CONVERT TEXT TO PLURAL OR NOT
        if(diffMinutes > 1){
        		minute = "mins ";
        }
        if(diffHours > 1){
	        	hour = "hrs ";
	    }
	    if(diffDays > 1){
		    	day = "days ";
		}
        
        // CONCATENATE NUMBER AND TEXT
        if(diffSeconds > 0){
	        	strSec = String.valueOf(diffSeconds)+ second;
	    }
	    if(diffMinutes > 0){
	        	strMin = String.valueOf(diffMinutes)+ minute;
	    }
	    if(diffHours > 0){
	        	strHr = String.valueOf(diffHours)+ hour;
	    }
	    if(diffDays > 0){
	        	strDay = String.valueOf(diffDays)+ day;
	    }
        
        return strDay + strHr + strMin + strSec ;
		
	}
	
	/**
     * ERROR ALERT BOX
     */
    private void errorAlertBox(String title,String message){
		AlertDialog alertDialog = new AlertDialog.Builder(LiveLocationActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// The only way out of this dialog is the Ok button, which ends the activity.
		alertDialog.setCancelable(false); // set can't cancel on back press
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// when on button pressed the current activity will ends
				finish();
			}
		});
		// Showing Alert Message
		alertDialog.show();
    }
    
    /**
     * Display Toast
     */
    public void toast(String toastMessage){
		
		Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
	}
    
    /**
	 * SHOW PROGRESS BAR
	 */
	public void showProgressDialog(String title,String message){
		progressDialog=ProgressDialog.show(this,title,message, true);
	}
	
	/**
     * EVENT LISTENERS
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue=true;
		switch (item.getItemId()) {
		
			case android.R.id.home: // set Back button click event
				// STOP THREAD
				stopThreadCheckVehicleCurrentLocation = true;
				
				finish();
				break;
			default:
				retValue=super.onOptionsItemSelected(item);
		}
		return retValue;
	}
}
