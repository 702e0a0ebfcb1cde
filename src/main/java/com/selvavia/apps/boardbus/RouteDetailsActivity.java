/*
 * Shows one route's details passed in the intent extras and, when the live-location text is
 * tapped, sends a request to the server and opens LiveLocationActivity. onCreate copies every
 * extra into fields, formats the name, terminus, interval and service hours, and wires the tap
 * handler. The tap starts ThreadLiveLocationSelection on a new thread and opens the next screen at
 * once, without waiting for the reply. A tips dialog appears until the user dismisses it once, and
 * a flag in private shared preferences records that.
 */
package com.selvavia.apps.boardbus;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class RouteDetailsActivity extends AppCompatActivity {

	private SharedPreferences sp;
	/**
	 * Created only when the tips have not yet been displayed, and set to null once they are
	 * dismissed.
	 */
	private Dialog tipsDialog = null;
	private Button btnGotIt;
	private AppSocket appSocket;
	
	private TextView txtViewRouteName, txtViewTerminus, txtViewVia, txtViewTimingGap, txtViewSrvTiming, txtViewBody,
			txtViewVehicleRealTimeLocation;
	private final String fontRobotoThin = "fonts/roboto/Roboto-Thin.ttf";
	
	/**
	 * All of these are copied from the extras in onCreate, and most are forwarded to
	 * LiveLocationActivity.
	 */
	private String rtId, rtName, rtClass, terminus0, terminus1, via, rtSrvFrm, rtSrvUpTo, rtSrcDateTime, rtDestDateTime;
	/**
	 * currentLat and currentLng go only into the server request; the destination and route
	 * endpoints are forwarded to the next screen.
	 */
	private double currentLat, currentLng, destinationLat, destinationLng, rtSrcLat, rtSrcLng, rtDestLat, rtDestLng;
	private int rtTimeGap;
	private Bundle bundle;
	private String getEmail;
	private boolean tipsDisplayed;
	/**
	 * Step counter for the tips: 0 shows the tips layout and 1 closes it and records it.
	 */
	private int tipsDialogId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_details);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		appSocket = new AppSocket();
		
		sp = getSharedPreferences("tipsDialogRouteDetailsActivity", MODE_PRIVATE);
        // Defaults to false, so the first visit shows the tips.
        tipsDisplayed = sp.getBoolean("displayed", false);
        
        Bundle b = getIntent().getExtras();
        rtId = b.getString("rtId");
		rtName = b.getString("rtName");
		rtClass = b.getString("rtClass");
		terminus0 = b.getString("terminus0");
		terminus1 = b.getString("terminus1");
		via = b.getString("via");
		rtSrvFrm = b.getString("rtSrvFrm");
		rtSrvUpTo = b.getString("rtSrvUpTo");
		// Treated as minutes by the interval formatting below.
		rtTimeGap = b.getInt("rtTimeGap");
		rtSrcLat = b.getDouble("rtSrcLat");
		rtSrcLng = b.getDouble("rtSrcLng");
		rtDestLat = b.getDouble("rtDestLat");
		rtDestLng = b.getDouble("rtDestLng");
		rtSrcDateTime = b.getString("rtSrcDateTime");
		rtDestDateTime = b.getString("rtDestDateTime");
		destinationLat = b.getDouble("destinationLat");
		destinationLng = b.getDouble("destinationLng");
		getEmail = b.getString("getEmail");
		
		currentLat = b.getDouble("currentLat");
		currentLng = b.getDouble("currentLng");
		
		Typeface tfRobotoThin = Typeface.createFromAsset(getAssets(), fontRobotoThin);
		
		txtViewRouteName = (TextView) findViewById(R.id.routeNameTxtView);
		txtViewTerminus = (TextView) findViewById(R.id.terminusTxtView);
		txtViewVia = (TextView) findViewById(R.id.viaTxtView);
		txtViewTimingGap = (TextView) findViewById(R.id.timingGapTxtView);
		txtViewSrvTiming = (TextView) findViewById(R.id.srvTimingTxtView);
		txtViewBody = (TextView) findViewById(R.id.bodyTxtView);
		txtViewBody.setTypeface(tfRobotoThin);
		
		txtViewVehicleRealTimeLocation = (TextView) findViewById(R.id.vehicleRealTimeLocationTxtView);
		txtViewVehicleRealTimeLocation.setClickable(true);
		txtViewVehicleRealTimeLocation.setFocusable(true);
		txtViewVehicleRealTimeLocation.setBackgroundResource(R.drawable.ripple_bg);
		
		// fromHtml renders the class in grey, in parentheses after the route name.
		txtViewRouteName.setText(Html.fromHtml(rtName + " <font color=\"#B6B6B6\">(" + rtClass + ")</font>"));
		txtViewTerminus.setText(terminus0 + " - " + terminus1);
		txtViewVia.setText(via);
		
		// Splits the gap into whole hours and leftover minutes: 135 gives "Every 2 hr 15 min", 45
		// gives "Every 45 min" and 120 gives "Every 2 hr". Zero or a negative value matches no
		// branch, and the view keeps its layout text.
		int hours = rtTimeGap / 60;
	    int minutes = rtTimeGap % 60;
	    
	    if (hours > 0 && minutes > 0) 
	    	txtViewTimingGap.setText("Every " + hours + " hr " + minutes + " min");
	    else if (hours == 0 && minutes > 0)
	    	txtViewTimingGap.setText("Every " + minutes + " min");
	    else if (hours > 0 && minutes == 0)
	    	txtViewTimingGap.setText("Every " + hours + " hr");
	    
	    txtViewSrvTiming.setText("Service available from " + rtSrvFrm + " to " + rtSrvUpTo);
	    
	    txtViewVehicleRealTimeLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The network call must stay off the UI thread, and the next screen starts without
				// waiting for its reply.
				new Thread(new ThreadLiveLocationSelection()).start();
			    startLocationActivity();
			}
		});
	    
	    if (!tipsDisplayed) {
            tipsDialog = new Dialog(this, R.style.lightbox_dialog);
            showTipsDialog();
        }
	}
	
	private void startLocationActivity() {
		Intent i = new Intent(RouteDetailsActivity.this, LiveLocationActivity.class);
    	// Rebuilt on every tap; the email and current location are not forwarded.
    	bundle = new Bundle();
    	bundle.putString("rtId", rtId);
    	bundle.putString("rtName", rtName);
    	bundle.putString("rtClass", rtClass);
    	bundle.putDouble("rtSrcLat", rtSrcLat);
    	bundle.putDouble("rtSrcLng", rtSrcLng);
    	bundle.putDouble("rtDestLat", rtDestLat);
    	bundle.putDouble("rtDestLng", rtDestLng);
    	bundle.putString("rtSrcDateTime", rtSrcDateTime);
    	bundle.putString("rtDestDateTime", rtDestDateTime);
    	bundle.putDouble("destinationLat", destinationLat);
		bundle.putDouble("destinationLng", destinationLng);
    	
    	i.putExtras(bundle);
		startActivity(i);
	}
	
	/**
	 * Inner class, so it reads getEmail, rtId and the current location from the enclosing
	 * activity.
	 */
	class ThreadLiveLocationSelection implements Runnable {
		@Override
		public void run() {
			try {		
				Socket soc = new Socket(InetAddress.getByName(AppSocket.getServerAddress()), appSocket.getServerPort());
				BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
				OutputStream os = soc.getOutputStream();
				PrintWriter pw = new PrintWriter(os);			
				// The request is "16", the email, the route id and the current latitude and
				// longitude joined by "|", with the doubles in Java's default string form, for
				// example 12.5.
				pw.println("16|" + getEmail + "|" + rtId + "|" + currentLat + "|" + currentLng + "\n");
				pw.flush();
				String serverResponse = br.readLine();
				if("1".equals(serverResponse)) {
				}
	 
				soc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// TIPS BUTTON ****************************************
	public void tipsButton() {
        // findViewById searches the dialog's content, so the content view must already be set;
        // case 0 of showTipsDialog sets it first.
        btnGotIt = (Button) tipsDialog.findViewById(R.id.gotItBtn);
        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press advances one step, so a press on the first tip moves from 0 to 1 and
                // closes the dialog.
                tipsDialogId++;
                showTipsDialog();
            }
        });
    }
	
	public void showTipsDialog(){
        switch(tipsDialogId) {
            case 0:
                tipsDialog.setContentView(R.layout.tips_live_location);
                tipsDialog.setCancelable(false);
                tipsDialog.show();
                tipsButton();
                break;

            case 1:
                if(tipsDialog != null)
                    tipsDialog.dismiss();
                tipsDialog = null;
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("displayed", true);
                // commit writes the flag synchronously, so later visits read true and skip the
                // tips.
                editor.commit();
                break;

            default:
                toast("Oops! No more tips available.");
                break;
        }
    }
    public void toast(String toastMessage) {
    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
    }

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Finishes this screen, returning to whatever activity is below it.
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
