/*
 * Reports whether the device has an active network that is currently connected, asking the system
 * ConnectivityManager through the Context given to the constructor each time
 * isConnectingToInternet is called.
 */
package com.selvavia.apps.boardbus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// tells whether the device has a connected network
public class ConnectionDetector {

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give null here, which yields false.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
