/*
 * Reports whether the device has an active network that is connected, reaching the connectivity
 * service through the Context given to the constructor.
 */
package com.renmerix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;

public class ConnectionDetector extends AppCompatActivity {

    Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    // returns true when an active network connection exists
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, meaning none at all, short-circuits to false before isConnected
        // is asked.
        return (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected());
    }
}
