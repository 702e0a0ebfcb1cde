/*
 * Lets the user type a destination, asks a server over a plain TCP socket for matching places once
 * the query has at least three characters, and lists the results, loading another page when the
 * list is scrolled to its end. Each exchange runs on its own background thread and posts its
 * outcome back through runOnUiThread, where dataExtractor parses the reply into placeList, which
 * the adapter displays directly. getLastPlaceIndexId carries the paging position between the first
 * search and later page requests. A row tap opens RouteListActivity for that place, while a row's
 * map button records the place in the destination fields and shows it on a map, from which the
 * floating button opens the same activity.
 */
package com.selvavia.apps.boardbus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaceSearchActivity extends AppCompatActivity {
    /**
     * currentLat and currentLng come from the launching intent; destinationLat and destinationLng
     * stay at 0.0 until a row's map button sets them, and only the floating button reads them.
     */
    private double currentLat, currentLng, destinationLat, destinationLng;
    /**
     * Mostly passed straight through to RouteListActivity; getSubLocDest is built as sub-locality,
     * locality, admin area and country joined by '|'.
     */
    private String paidServiceStatus, currentLocation, getSubLocSrc, getCurrentCountryName, destinationLocation, getSubLocDest;
    private ImageView imgViewClear;
    private AppSocket appSocket;
    /**
     * The adapter wraps this same list, so every change here appears after populateListView; a new
     * search clears it and a page request appends to it.
     */
    private List<PlaceSearchModel> placeList = new ArrayList<PlaceSearchModel>();
    private EditText editTxtPlaceSearch;
    private ArrayAdapter<PlaceSearchModel> adapter;
    private ListView listViewPlaceSearch;
    /**
     * Paging position sent with each page request; dataExtractor overwrites it with the id of the
     * last parsed row, so after a new search it points at that search's final row.
     */
    private String getLastPlaceIndexId = "0";
    private ProgressBar progressBarSearch;
    private RelativeLayout rlNoMatchFound, rlConnectionError, rlMap;
    private GoogleMap googleMap;
    /**
     * Created by showProgressDialog just before a page thread starts, and dismissed by that
     * thread's UI callbacks.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_place_search);

        // The launching intent must carry extras, since getExtras returns null otherwise and the
        // reads below would fail.
        Bundle b = getIntent().getExtras();
        paidServiceStatus = b.getString("paidServiceStatus");
        currentLocation = b.getString("currentLocation");
        currentLat = b.getDouble("currentLat");
        currentLng = b.getDouble("currentLng");
        getSubLocSrc = b.getString("getSubLocSrc");
        getCurrentCountryName = b.getString("getCurrentCountryName");

        rlNoMatchFound = (RelativeLayout) findViewById(R.id.noMatchFoundRl);
        rlNoMatchFound.setVisibility(View.GONE);
        rlConnectionError = (RelativeLayout) findViewById(R.id.connectionErrorLayout);
        rlConnectionError.setVisibility(View.GONE);
        rlMap = (RelativeLayout) findViewById(R.id.mapRl);
        rlMap.setVisibility(View.GONE);
        ImageButton imgBtnCloseMap = (ImageButton) findViewById(R.id.closeMapImgBtn);

        progressBarSearch = (ProgressBar) findViewById(R.id.searchProgressBar);
        progressBarSearch.setVisibility(View.GONE);
        imgViewClear = (ImageView) findViewById(R.id.clearImgView);
        imgViewClear.setVisibility(View.GONE);
        // Supplies the server port; the address comes from a static method on AppSocket.
        appSocket = new AppSocket();

        editTxtPlaceSearch = (EditText) findViewById(R.id.placeSearchTxtView);
        imgViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires onTextChanged, which clears the list on its own;
                // the explicit clear covers the same state directly.
                editTxtPlaceSearch.setText("");
                placeList.clear();
                populateListView();
            }
        });

        editTxtPlaceSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke hides the clear button, map and error panel, so stale results are
                // not shown while a new request runs.
                imgViewClear.setVisibility(View.GONE);
                rlMap.setVisibility(View.GONE);
                rlConnectionError.setVisibility(View.GONE);
                // At least three characters start a search: "ab" clears the list, "abc" starts a
                // thread. Every qualifying keystroke starts its own thread, and the list shows
                // whichever reply is applied last.
                if (s.length() > 2) {
                    progressBarSearch.setVisibility(View.VISIBLE);
                    new Thread(new SocketPlaceSearch()).start();
                } else {
                    rlNoMatchFound.setVisibility(View.GONE);
                    placeList.clear();
                    populateListView();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        imgBtnCloseMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMap.setVisibility(View.GONE);
            }
        });

        // Opens the route list for the destination chosen on the map
        FloatingActionButton fabSearch = (FloatingActionButton) findViewById(R.id.searchFab);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the destination last recorded by a row's map button, not a row tap.
                Intent i = new Intent(PlaceSearchActivity.this, RouteListActivity.class);
                Bundle b = new Bundle();
                b.putString("activityFlag", "0");
                b.putString("paidServiceStatus", paidServiceStatus);
                b.putString("currentLocation", currentLocation);
                b.putDouble("currentLat", currentLat);
                b.putDouble("currentLng", currentLng);
                b.putDouble("destinationLat", destinationLat);
                b.putDouble("destinationLng", destinationLng);
                b.putString("getSubLocSrc", getSubLocSrc);
                b.putString("destinationLocation", destinationLocation);
                b.putString("getSubLocDest", getSubLocDest);
                i.putExtras(b);
                startActivity(i);
            }
        });

        editTxtPlaceSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isSearchTriggered = false;
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    isSearchTriggered = true;
                }
                return isSearchTriggered;
            }
        });

        rlNoMatchFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the no-match panel closes this screen and returns to the caller.
                finish();
            }
        });

    }

    private void performSearch() {
        imgViewClear.setVisibility(View.GONE);
        rlMap.setVisibility(View.GONE);
        // Same three-character threshold as onTextChanged, so the search key and typing behave
        // alike.
        if(editTxtPlaceSearch.getText().toString().length() > 2){
            progressBarSearch.setVisibility(View.VISIBLE);
            new Thread(new SocketPlaceSearch()).start();
        } else {
            rlNoMatchFound.setVisibility(View.GONE);
            placeList.clear();
            populateListView();
        }

    }

    // Parses rows separated by '$' with fields separated by '|'
    private void dataExtractor(String data) {
        // Both separators are regex metacharacters, hence the escapes. For
        // "5|Park|Downtown|Metro|State|Land|1.5|2.5$6|...", each '$' row yields eight '|' fields:
        // id, name, sub-locality, locality, admin area, country, latitude, longitude. A row with
        // fewer than eight fields makes cols.get throw.
        List<String> rows = Arrays.asList(data.split("\\$"));
        for (String s: rows){
            List<String> cols = Arrays.asList(s.split("\\|"));
            // Strips the word "null" with its surrounding spaces from the name, so "null Park"
            // becomes "Park".
            String regex = "\\s*\\bnull\\b\\s*";
            String content = cols.get(1).replaceAll(regex,"");
            // Appends without clearing; the new-search caller clears first, while the paging
            // caller does not, so pages accumulate.
            placeList.add(new PlaceSearchModel(cols.get(0), content, cols.get(2), cols.get(3), cols.get(4), cols.get(5), cols.get(6), cols.get(7)));
            // After the loop this holds the last row's id, which the next page request sends.
            getLastPlaceIndexId = cols.get(0);
        }
        // Touches views, so it must run on the UI thread; both callers invoke it inside
        // runOnUiThread.
        imgViewClear.setVisibility(View.VISIBLE);
        progressBarSearch.setVisibility(View.GONE);
        populateListView();
    }

    /**
     * Performs one new-search exchange: one connection, one request line, one reply line.
     */
    public class SocketPlaceSearch implements Runnable{
        @SuppressWarnings("deprecation")
        @Override
        public void run(){
            try{
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides an error left from a previous attempt before connecting.
                            rlConnectionError.setVisibility(View.GONE);
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Name lookup and connect block, which Android forbids on the main thread, so this
                // runs on the worker thread.
                InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                Socket soc = new Socket(ia, appSocket.getServerPort());
                BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                OutputStream os = soc.getOutputStream();
                PrintWriter pw = new PrintWriter(os);
                // Request fields joined by '|': code 13, query text, country name, latitude,
                // longitude. println adds a line terminator after the explicit "\n", so an empty
                // line follows the request.
                pw.println("13|" + editTxtPlaceSearch.getText().toString() + "|" + getCurrentCountryName + "|" + currentLat + "|" + currentLng + "\n");
                pw.flush();
                // Only one line is read, so the whole result set must arrive on a single line with
                // rows separated by '$'.
                final String serverResponse = br.readLine();
                soc.close();
                // The server answers "0" or "null" when nothing matched, or closes without a reply.
                if(serverResponse != null && !serverResponse.equals("0") && !serverResponse.equals("null")){
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rlNoMatchFound.setVisibility(View.GONE);
                                // Clearing first makes a new search replace the list instead of
                                // appending to it.
                                placeList.clear();
                                dataExtractor(serverResponse);
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                placeList.clear();
                                populateListView();
                                rlNoMatchFound.setVisibility(View.VISIBLE);
                                // The clear button is shown even when nothing matched, so the user
                                // can reset the query.
                                imgViewClear.setVisibility(View.VISIBLE);
                                progressBarSearch.setVisibility(View.GONE);
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } catch (IOException e){
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarSearch.setVisibility(View.GONE);
                            rlConnectionError.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Same exchange as SocketPlaceSearch, but asks for the rows after getLastPlaceIndexId and
     * appends them instead of replacing the list.
     */
    public class SocketMorePlaceSearch implements Runnable{
        @SuppressWarnings("deprecation")
        @Override
        public void run(){
            try{
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rlConnectionError.setVisibility(View.GONE);
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                InetAddress ia = InetAddress.getByName(AppSocket.getServerAddress());
                Socket soc = new Socket(ia, appSocket.getServerPort());
                BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
                OutputStream os = soc.getOutputStream();
                PrintWriter pw = new PrintWriter(os);
                // Request code 14 with the paging position as the second field, followed by the
                // same query, country and coordinates as a new search.
                pw.println("14|" + getLastPlaceIndexId + "|" + editTxtPlaceSearch.getText().toString() + "|" + getCurrentCountryName + "|" + currentLat + "|" + currentLng + "\n");
                pw.flush();
                final String serverResponse = br.readLine();
                soc.close();
                if(serverResponse != null && !serverResponse.equals("0") && !serverResponse.equals("null")){
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rlNoMatchFound.setVisibility(View.GONE);
                                // No clear here, so the new rows are appended and the paging
                                // position advances to the last of them.
                                dataExtractor(serverResponse);
                                progressDialog.dismiss();
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // An empty reply leaves the current list untouched and only
                                // reports that no more rows exist.
                                toast("No more result found");
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } catch (IOException e){
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            rlConnectionError.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    private void showMap() {
        if (googleMap == null) {
            // Looked up once and cached; getMap returns null while the map is not ready, in which
            // case nothing is shown and the next tap tries again.
            googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
        if (googleMap != null) {
            // Clearing first keeps only the marker for the place just chosen.
            googleMap.clear();
            rlMap.setVisibility(View.VISIBLE);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setTrafficEnabled(true);
            googleMap.setBuildingsEnabled(true);
            LatLng latLng = new LatLng(destinationLat, destinationLng);
            // Centres on the place immediately, then animates to zoom 15 with a 20-degree tilt.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                    .zoom(15).bearing(0).tilt(20).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            googleMap.addMarker(new MarkerOptions().position(latLng));
        }
    }

    /**
     * The first call builds the adapter over placeList and attaches the scroll listener; later calls
     * refresh it, so an appended page keeps the list where it was.
     */
    private void populateListView() {
        if(adapter != null){
            adapter.notifyDataSetChanged();
            return;
        }
        // Built only once; the adapter holds placeList itself, so later calls just notify it.
        adapter = new PlaceListAdapter();
        listViewPlaceSearch = (ListView) findViewById(R.id.placeList);
        listViewPlaceSearch.setAdapter(adapter);
        listViewPlaceSearch.setItemsCanFocus(true);

        listViewPlaceSearch.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Values from the latest onScroll call, read when the scroll state changes.
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            // Loads the next page once the list has been scrolled to the end
            private void isScrollCompleted() {
                // Fires when the last row is fully in view and scrolling has stopped: with 20
                // rows, first visible 15 and 5 visible, 20 - 15 == 5 and 15 + 5 >= 20, so a page
                // is requested. Requiring more than zero visible rows keeps an empty list from
                // triggering it.
                if(totalItem - currentFirstVisibleItem == currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE
                        && currentFirstVisibleItem+currentVisibleItemCount >= totalItem
                        && currentVisibleItemCount > 0
                        && this.currentScrollState == SCROLL_STATE_IDLE) {
                    // The dialog must exist before the thread starts, because every outcome of
                    // SocketMorePlaceSearch dismisses it.
                    showProgressDialog("", "Please wait...");
                    new Thread(new SocketMorePlaceSearch()).start();
                }
            }
        });
    }

    private class PlaceListAdapter extends ArrayAdapter<PlaceSearchModel>{
        public PlaceListAdapter(){
            super(PlaceSearchActivity.this, R.layout.place_search_list_row, placeList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call instead of reusing convertView, so each
            // listener below is bound to this position's model.
            View itemView = View.inflate(getContext(), R.layout.place_search_list_row, null);
            itemView.setClickable(true);
            itemView.setFocusable(true);
            itemView.setBackgroundResource(R.drawable.ripple_bg);
            // position indexes placeList directly, the same list the adapter wraps.
            final PlaceSearchModel currentPlaceSearchModel = placeList.get(position);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PlaceSearchActivity.this, RouteListActivity.class);
                    Bundle b = new Bundle();
                    b.putString("activityFlag", "0");
                    b.putString("paidServiceStatus", paidServiceStatus);
                    b.putString("currentLocation", currentLocation);
                    b.putDouble("currentLat", currentLat);
                    b.putDouble("currentLng", currentLng);
                    b.putDouble("destinationLat", currentPlaceSearchModel.getPlaceLat());
                    b.putDouble("destinationLng", currentPlaceSearchModel.getPlaceLng());
                    b.putString("getSubLocSrc", getSubLocSrc);
                    b.putString("destinationLocation", currentPlaceSearchModel.getPlaceName());
                    // Four fields joined by '|', keeping the literal "null" for missing parts, for
                    // example "Downtown|null|State|Land".
                    b.putString("getSubLocDest", currentPlaceSearchModel.getSubLocality() + "|" +
                            currentPlaceSearchModel.getLocality() + "|" +
                            currentPlaceSearchModel.getAdminArea() + "|" +
                            currentPlaceSearchModel.getCountryName());
                    i.putExtras(b);
                    startActivity(i);
                }
            });

            final String getPlaceName = currentPlaceSearchModel.getPlaceName();
            final String getSubLocality = currentPlaceSearchModel.getSubLocality();
            final String getLocality = currentPlaceSearchModel.getLocality();
            final String getAdminArea = currentPlaceSearchModel.getAdminArea();
            final String getCountryName = currentPlaceSearchModel.getCountryName();

            TextView txtViewPlaceName = (TextView) itemView.findViewById(R.id.placeNameTxtView);
            txtViewPlaceName.setText(getPlaceName);
            TextView txtViewPlaceDetails = (TextView) itemView.findViewById(R.id.placeDetailsTxtView);
            // The literal string "null" marks a missing field. Each branch joins the present
            // fields in order with ", ": sub-locality "Downtown", locality and admin area "null",
            // country "Land" gives "Downtown, Land". Combinations with no branch, such as only the
            // locality present, set no text and leave whatever the inflated layout holds.
            if(!getSubLocality.equals("null")
                    && !getLocality.equals("null")
                    && !getAdminArea.equals("null")
                    && !getCountryName.equals("null")){
                txtViewPlaceDetails.setText("");
                txtViewPlaceDetails.setText(getSubLocality+", "+getLocality+", "+getAdminArea+", "+getCountryName);

            } else if (!getSubLocality.equals("null")
                    && getLocality.equals("null")
                    && getAdminArea.equals("null")
                    && getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getSubLocality);

            } else if (!getSubLocality.equals("null")
                    && !getLocality.equals("null")
                    && getAdminArea.equals("null")
                    && getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getSubLocality+", "+getLocality);

            } else if (!getSubLocality.equals("null")
                    && !getLocality.equals("null")
                    && !getAdminArea.equals("null")
                    && getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getSubLocality+", "+getLocality+", "+getAdminArea);

            } else if (getSubLocality.equals("null")
                    && !getLocality.equals("null")
                    && !getAdminArea.equals("null")
                    && !getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getLocality+", "+getAdminArea+", "+getCountryName);

            } else if (getSubLocality.equals("null")
                    && getLocality.equals("null")
                    && !getAdminArea.equals("null")
                    && !getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getAdminArea+", "+getCountryName);

            } else if (getSubLocality.equals("null")
                    && getLocality.equals("null")
                    && getAdminArea.equals("null")
                    && !getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getCountryName);

            } else if (getSubLocality.equals("null")
                    && !getLocality.equals("null")
                    && getAdminArea.equals("null")
                    && !getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getLocality+", "+getCountryName);

            } else if (getSubLocality.equals("null")
                    && !getLocality.equals("null")
                    && !getAdminArea.equals("null")
                    && getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getLocality+", "+getAdminArea);

            } else if (!getSubLocality.equals("null")
                    && getLocality.equals("null")
                    && getAdminArea.equals("null")
                    && !getCountryName.equals("null")){
                txtViewPlaceDetails.setText(getSubLocality+", "+getCountryName);

            } else if (getSubLocality.equals("null")
                    && getLocality.equals("null")
                    && getAdminArea.equals("null")
                    && getCountryName.equals("null")){
                txtViewPlaceDetails.setText("");

            }

            ImageButton imgBtnMap = (ImageButton) itemView.findViewById(R.id.mapImgBtn);
            imgBtnMap.setTag(position);
            imgBtnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records this place for the floating button, then shows it on the map.
                    destinationLat = currentPlaceSearchModel.getPlaceLat();
                    destinationLng = currentPlaceSearchModel.getPlaceLng();
                    destinationLocation = currentPlaceSearchModel.getPlaceName();
                    getSubLocDest = currentPlaceSearchModel.getSubLocality() + "|" +
                            currentPlaceSearchModel.getLocality() + "|" +
                            currentPlaceSearchModel.getAdminArea() + "|" +
                            currentPlaceSearchModel.getCountryName();
                    showMap();
                }
            });

            return itemView;
        }
    }

    public void showProgressDialog(String title, String message){
        // Indeterminate dialog; the field keeps only the latest one, which is the one later
        // dismissed.
        progressDialog = ProgressDialog.show(PlaceSearchActivity.this, title, message, true);
    }

    public void toast(String toastMessage){
        // Uses the application context, so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
    }
}
