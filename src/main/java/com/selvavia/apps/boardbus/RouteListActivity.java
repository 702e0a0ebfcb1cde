/*
 * Shows the bus routes between a start and a destination passed in by the calling screen. onCreate
 * reads the start and destination from the intent extras, loads the stored email and the time of
 * the newest location fix, then starts a background thread. That thread sends one pipe-separated
 * request over a socket and reads a one-line reply. The reply is parsed on the UI thread into
 * RouteList rows, and one of four layouts is shown: loading, route list, not found or connection
 * error. Tapping a row sends the chosen route id to the server on another thread and opens
 * RouteDetailsActivity with that row's data.
 */
package com.selvavia.apps.boardbus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RouteListActivity extends AppCompatActivity {
    private AppSocket appSocket;
    private String currentLocation;
    private String destinationLocation;
    /**
     * Copied from the intent; activityFlag is sent as the last request field, and
     * paidServiceStatus is only passed on to RouteDetailsActivity.
     */
    private String activityFlag;
    private String paidServiceStatus;
    private String getSubLocSrc, getSubLocDest, getEmail;
    private double currentLat, currentLng;
    private double destinationLat, destinationLng;
    /**
     * Set by a row click just before ThreadUserRouteSelection starts, which reads it when it
     * builds its message.
     */
    private String getRtId;
    /**
     * Built once per activity instance in the constructor; a Java thread can run only once, so
     * onCreate starts it only while its state is NEW.
     */
    public Thread searchRoute;
    /**
     * Time of the newest location fix, formatted by df. It stays null when no fix is known, and
     * string concatenation then puts the text null into the request.
     */
    private String dt;
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final String fontRobotoThin = "fonts/roboto/Roboto-Thin.ttf";
    /**
     * Calendar.DAY_OF_WEEK value, 1 for Sunday through 7 for Saturday, read from the device clock
     * in onCreate and sent as the tenth request field.
     */
    private int day;
    /**
     * With both limits at zero, updates arrive as often as the provider delivers them.
     */
    private static final int MIN_TIME = 0;
    private static final float MIN_DISTANCE = 0;
    /**
     * Set only by getCurrentLocation and read again by onResume to decide which providers to
     * register.
     */
    private boolean gpsEnabled=false, networkEnabled=false;
    /**
     * Only rlLoading is not hidden in onCreate, so it is the panel shown while the search runs.
     */
    private RelativeLayout rlConnectionError, rlRouteList, rlRouteNotFound, rlLoading;

    /**
     * Backing list of RouteListAdapter; dataExtractor appends to it on the UI thread.
     */
    private List<RouteList> routeLists = new ArrayList<>();

    /**
     * Only builds the thread. When it runs it reads appSocket, the location fields, the email and
     * the four layouts, so it must not start before onCreate has set them; that is why the start
     * call comes last in onCreate.
     */
    public RouteListActivity() {
        searchRoute = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                    Socket soc = new Socket(ia, appSocket.getServerPort());
                    BufferedReader bf = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                    OutputStream os = soc.getOutputStream();
                    PrintWriter pw = new PrintWriter(os);
                    // One line of fields joined by |, led by request code 4. println adds its own
                    // line break after the explicit \n, so the server receives the record line
                    // followed by an empty line.
                    pw.println("4|" + getEmail + "|" + currentLat + "|" + currentLng + "|" + destinationLat + "|" +
                            destinationLng + "|" + currentLocation + "|" + destinationLocation + "|" + dt +
                            "|" + day + "|" + getSubLocSrc + "|" + getSubLocDest + "|" + activityFlag + "\n");
                    pw.flush();
                    // Blocks until the server sends a line; it returns null if the server closes
                    // the connection first.
                    final String serverResponse = bf.readLine();
                    // A null or empty reply is treated as no routes found.
                    if (serverResponse != null && !serverResponse.equals("")) {
                        dataExtractor(serverResponse);
                    } else {
                        try {
                            // Views may only be changed on the UI thread, so the panel switch is
                            // posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rlLoading.setVisibility(View.GONE);
                                    rlRouteList.setVisibility(View.GONE);
                                    rlRouteNotFound.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    soc.close();
                } catch (IOException e) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rlLoading.setVisibility(View.GONE);
                                rlConnectionError.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_list);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appSocket = new AppSocket();
        // The screen expects to be opened with extras; without them b is null and the next line
        // throws.
        Bundle b = getIntent().getExtras();
        activityFlag = b.getString("activityFlag");
        paidServiceStatus = b.getString("paidServiceStatus");
        currentLocation = b.getString("currentLocation");
        currentLat = b.getDouble("currentLat");
        currentLng = b.getDouble("currentLng");
        destinationLat = b.getDouble("destinationLat");
        destinationLng = b.getDouble("destinationLng");
        getSubLocSrc = b.getString("getSubLocSrc");
        destinationLocation = b.getString("destinationLocation");
        getSubLocDest = b.getString("getSubLocDest");
        day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Fills dt from the newest last-known fix and registers the listeners, before the thread
        // that sends dt is started.
        getCurrentLocation();
        // Must run before searchRoute starts, because the request carries getEmail.
        selectEmail();
        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlRouteList = (RelativeLayout) findViewById(R.id.routeListRelativeLayout);
        rlRouteNotFound = (RelativeLayout) findViewById(R.id.routeNotFoundRelativeLayout);
        rlLoading = (RelativeLayout) findViewById(R.id.loadingRelativeLayout);
        rlConnectionError.setVisibility(View.GONE);
        rlRouteList.setVisibility(View.GONE);
        rlRouteNotFound.setVisibility(View.GONE);
        Typeface tfRobotoThin = Typeface.createFromAsset(getAssets(), fontRobotoThin);
        TextView txtViewCurrentLocation = (TextView) findViewById(R.id.fromLocationViaTxtView);
        TextView txtViewDestinationLocation = (TextView) findViewById(R.id.toLocationTxtView);
        txtViewCurrentLocation.setText(currentLocation);
        txtViewDestinationLocation.setText(destinationLocation);
        TextView txtViewBody = (TextView) findViewById(R.id.bodyTxtView);
        txtViewBody.setTypeface(tfRobotoThin);
        TextView txtViewEnterNewDest = (TextView) findViewById(R.id.enterNewDestTxtView);
        txtViewEnterNewDest.setClickable(true);
        txtViewEnterNewDest.setFocusable(true);
        txtViewEnterNewDest.setBackgroundResource(R.drawable.ripple_bg);
        txtViewEnterNewDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Guards against IllegalThreadStateException, which start throws on a thread that has
        // already been started.
        if (searchRoute.getState() == Thread.State.NEW) {
            searchRoute.start();
        }
    }

    // the updates run while the screen is in front
    @Override
    protected void onResume() {
        // Re-registers only the providers found enabled in getCurrentLocation; a provider switched
        // on later is not picked up here.
        super.onResume();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (gpsEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListenerGps);
        }
        if (networkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListenerNetwork);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes both listeners so that no fix changes dt while the screen is in the background.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListenerGps);
        locationManager.removeUpdates(locationListenerNetwork);
    }

    /**
     * Keeps the email only when the query returns exactly one row. Zero or several rows leave
     * getEmail as the empty string, which is then sent in both server messages and passed to
     * RouteDetailsActivity.
     */
    public void selectEmail() {
        DbHelper dbHelper = new DbHelper(this);
        dbHelper.open();
        Cursor cursor = dbHelper.selectEmail();
        int cursorCounter = cursor.getCount();
        getEmail = "";
        if (cursorCounter == 1) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 of the single row holds the email value.
                    getEmail = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Picks the newer of the GPS and network last-known fixes and hands it to the matching
     * listener, which stores only its time in dt.
     */
    private void getCurrentLocation() {
        Location gpsLocation=null, networkLocation=null;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if( !gpsEnabled && !networkEnabled){
            toast("Location provider not enable in your device");
        }
        if (gpsEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListenerGps);
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (networkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListenerNetwork);
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // Example: a GPS fix stamped 1000 ms and a network fix stamped 5000 ms give the network
        // fix. On equal times the network fix also wins, because the test is strictly greater.
        if (gpsLocation != null && networkLocation != null) {
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                locationListenerGps.onLocationChanged(gpsLocation);
            } else {
                locationListenerNetwork.onLocationChanged(networkLocation);
            }

        } else if (gpsLocation != null) {
            locationListenerGps.onLocationChanged(gpsLocation);
        } else if (networkLocation != null) {
            locationListenerNetwork.onLocationChanged(networkLocation);
        } else {
            // With no fix from either provider, dt stays null until a listener receives an update.
            toast("Your current location not available\nPlease try again later");
        }

    }

    /**
     * Both listeners behave the same. A fix only updates dt from the fix's own time; currentLat
     * and currentLng keep the values from the intent.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // df has no time zone set, so the time is written in the device's default zone.
            dt = df.format(new Date(location.getTime()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            dt = df.format(new Date(location.getTime()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Called on the search thread. All parsing and every change to routeLists happen inside
     * runOnUiThread, the same thread on which the adapter reads the list.
     */
    private void dataExtractor(final String data) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Records are split on $ and fields on |. Both are escaped because split takes
                    // a regex, in which $ and | have special meanings. split also drops trailing
                    // empty strings, so a record ending in empty fields can fall below 15 fields.
                    List<String> values = Arrays.asList(data.split("\\$"));
                    for (String value : values) {
                        List<String> innerValues = Arrays.asList(value.split("\\|"));
                        // Records with fewer than 15 fields are skipped, which also keeps get(0)
                        // through get(14) in range; fields beyond the fifteenth are ignored.
                        if (innerValues.size() < 15) {
                            continue;
                        }
                        String rtSrvFrm = "";
                        String rtSrvUpTo = "";
                        try {
                            // Fields 6 and 7 are service start and end times as HH:mm in UTC. They
                            // are shown as 12-hour local time, for example "14:30" in a UTC+05:30
                            // zone becomes "08:00 PM". They are read as times of today, so the
                            // offset used is the zone's offset today, summer time included.
                            DateFormat dfUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            dfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // The first ten characters of a yyyy-MM-dd HH:mm string are the date
                            // part, here taken in UTC.
                            String today = dfUtc.format(new Date()).substring(0, 10);
                            Date dtFrm = dfUtc.parse(today + " " + innerValues.get(6));
                            Date dtTo = dfUtc.parse(today + " " + innerValues.get(7));
                            DateFormat dfLocal = new SimpleDateFormat("hh:mm a");
                            dfLocal.setTimeZone(TimeZone.getDefault());
                            // Assigned only after both parses succeed, so if either time fails to
                            // parse, both displayed times stay empty strings.
                            rtSrvFrm = dfLocal.format(dtFrm);
                            rtSrvUpTo = dfLocal.format(dtTo);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        try {
                            // A time that fails to parse does not drop the route; it is still
                            // added with empty service times.
                            routeLists.add(new RouteList(innerValues.get(0), innerValues.get(1), innerValues.get(2),
                                    innerValues.get(3), innerValues.get(4), innerValues.get(5),
                                    rtSrvFrm, rtSrvUpTo, Integer.parseInt(innerValues.get(8)), Double.parseDouble(innerValues.get(9)),
                                    Double.parseDouble(innerValues.get(10)), innerValues.get(11), Double.parseDouble(innerValues.get(12)),
                                    Double.parseDouble(innerValues.get(13)), innerValues.get(14)));
                        } catch (NumberFormatException e) {
                            // A number field that does not parse drops only this record; the other
                            // records still appear.
                            e.printStackTrace();
                        }

                    }
                    // Runs after the loop even when no record was usable, so a non-empty reply
                    // with no valid records shows an empty list instead of the not-found panel.
                    rlLoading.setVisibility(View.GONE);
                    rlRouteNotFound.setVisibility(View.GONE);
                    rlRouteList.setVisibility(View.VISIBLE);
                    populateListView();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void populateListView() {
        // A new adapter is built over routeLists on each call; the search thread triggers this
        // once per non-empty reply.
        ArrayAdapter<RouteList> adapter = new RouteListAdapter();
        ListView listViewRoute = (ListView) findViewById(R.id.routeListView);
        listViewRoute.setAdapter(adapter);
        listViewRoute.setItemsCanFocus(true);
    }


    /**
     * Wraps routeLists, the same list that dataExtractor fills, and builds each row view by hand.
     */
    private class RouteListAdapter extends ArrayAdapter<RouteList> {
        public RouteListAdapter() {
            super(RouteListActivity.this, R.layout.search_list_row, routeLists);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so row views
            // are not recycled while scrolling.
            View itemView = View.inflate(getContext(), R.layout.search_list_row, null);
            itemView.setClickable(true);
            itemView.setFocusable(true);
            itemView.setBackgroundResource(R.drawable.rounded_corner_ripple_bg_with_shadow);
            final RouteList currentRouteList = routeLists.get(position);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getRtId is written before the thread starts, and Thread.start makes that
                    // write visible to the new thread. The report runs in the background, and the
                    // details screen opens without waiting for it.
                    getRtId = currentRouteList.getRtId();
                    new Thread(new ThreadUserRouteSelection()).start();
                    Intent i = new Intent(RouteListActivity.this, RouteDetailsActivity.class);
                    Bundle b = new Bundle();
                    b.putString("paidServiceStatus", paidServiceStatus);
                    b.putString("rtId", getRtId);
                    b.putString("rtName", currentRouteList.getRtName());
                    b.putString("rtClass", currentRouteList.getRtClass());
                    b.putString("terminus0", currentRouteList.getTerminus0());
                    b.putString("terminus1", currentRouteList.getTerminus1());
                    b.putString("via", currentRouteList.getVia());
                    b.putString("rtSrvFrm", currentRouteList.getRtSrvFrm());
                    b.putString("rtSrvUpTo", currentRouteList.getRtSrvUpTo());
                    b.putInt("rtTimeGap", currentRouteList.getRtTimeGap());
                    b.putDouble("rtSrcLat", currentRouteList.getRtSrcLat());
                    b.putDouble("rtSrcLng", currentRouteList.getRtSrcLng());
                    b.putDouble("rtDestLat", currentRouteList.getRtDestLat());
                    b.putDouble("rtDestLng", currentRouteList.getRtDestLng());
                    b.putString("rtSrcDateTime", currentRouteList.getRtSrcDateTime());
                    b.putString("rtDestDateTime", currentRouteList.getRtDestDateTime());
                    // The destination and current coordinates come from this screen's own intent,
                    // not from the tapped row.
                    b.putDouble("destinationLat", destinationLat);
                    b.putDouble("destinationLng", destinationLng);
                    b.putString("getEmail", getEmail);
                    b.putDouble("currentLat", currentLat);
                    b.putDouble("currentLng", currentLng);
                    i.putExtras(b);
                    startActivity(i);
                }
            });
            TextView txtViewRouteName = (TextView) itemView.findViewById(R.id.routeNameTxtView);
            // The route class appears in grey parentheses after the name. The name and class go
            // into fromHtml unescaped, so any markup characters in them are read as HTML.
            txtViewRouteName.setText(Html.fromHtml(currentRouteList.getRtName() + " <font color=\"#B6B6B6\">(" + currentRouteList.getRtClass() + ")</font>"));
            TextView txtViewTerminus = (TextView) itemView.findViewById(R.id.terminusTxtView);
            txtViewTerminus.setText(currentRouteList.getTerminus0() + " - " + currentRouteList.getTerminus1());
            return itemView;
        }
    }


    public void toast(String toastMessage) {
        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        // The action bar Up button closes this screen and returns to the caller, as the
        // enter-new-destination text does.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }


    // Reports the route the user picked to the server
    class ThreadUserRouteSelection implements Runnable {
        @Override
        public void run() {
            // Sends request code 15 with the email, the picked route id and the current
            // coordinates, then waits for one reply line before closing the socket.
            try {
                InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                Socket soc = new Socket(ia, appSocket.getServerPort());
                BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                OutputStream os = soc.getOutputStream();
                PrintWriter pw = new PrintWriter(os);
                pw.println("15|" + getEmail + "|" + getRtId + "|" + currentLat + "|" + currentLng + "\n");
                pw.flush();
                String getServerResponse = br.readLine();
                if ("1".equals(getServerResponse)) {

                } else {

                }
                soc.close();
            } catch (IOException e) {
                // Network errors are only printed; the user sees no message, and the details
                // screen has already opened.
                e.printStackTrace();
            }
        }
    }
}
