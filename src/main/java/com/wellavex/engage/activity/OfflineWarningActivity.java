/*
 * Screen shown while the device has no connection. It leaves as soon as a connection exists. While
 * in the foreground it listens for connectivity broadcasts, and each broadcast or tap on the check
 * button tests for a connection. If there is one, it starts MainWebActivity and finishes itself.
 * receiverRegistered keeps the register and unregister calls paired across resume and pause.
 */
package com.wellavex.engage.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.wellavex.engage.R;
import com.wellavex.engage.utility.InternetHelper;

public class OfflineWarningActivity extends BaseActivity {

    /**
     * Created once in onCreate and reused for every resume and pause cycle.
     */
    OfflineWarningReceiver connectivityReceiver = null;
    Boolean receiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_warning);

        connectivityReceiver = new OfflineWarningReceiver();
        findViewById(R.id.checkConnectionbutton).setOnClickListener(handleClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
       // The flag stops a second registration. The matching check in onPause avoids unregistering
       // a receiver that is not registered, which throws IllegalArgumentException.
       if (!receiverRegistered) {
           registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
           receiverRegistered=true;
       }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiverRegistered) {
           unregisterReceiver(connectivityReceiver);
            receiverRegistered=false;
        }
    }

    private View.OnClickListener handleClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            launchMainWebIfAppropriate();
        }
    };

    public void launchMainWebIfAppropriate() {
        if (InternetHelper.hasSomeConnection(this)) {
            Intent intent = new Intent(this, MainWebActivity.class);
            // CLEAR_TOP reuses a MainWebActivity already in the task and removes the activities
            // above it. NO_ANIMATION keeps the switch instant.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_USER_ACTION|Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intent);
            // Finishing here means Back from MainWebActivity does not return to this warning.
            finish();
        }
    }

    public class OfflineWarningReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //If this is received while we are on this page we need to start the MainWebActivity once there is connectivity

            launchMainWebIfAppropriate();
        }
    }
}
