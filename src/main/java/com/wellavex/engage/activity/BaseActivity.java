/*
 * Base Activity that binds the shared beacon manager for its whole lifetime and moves it into
 * background mode while paused. Once the beacon service connects, it starts monitoring each stored
 * active region that is neither in the seen list nor outside its date range. It also builds server
 * URLs from the env and InstanceCode string resources.
 */
package com.wellavex.engage.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.wellavex.engage.EngageApp;
import com.wellavex.engage.R;
import com.wellavex.engage.beacon.BeaconRegion;
import com.wellavex.engage.constants.Environments;
import com.wellavex.engage.utility.PreferencesHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public abstract class BaseActivity extends Activity implements BeaconConsumer {

    private BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);

    @Override
    protected void onResume() {
        super.onResume();
        //Turn off background mode so that we get notified right away
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with unbind in onDestroy. Binding is asynchronous, and onBeaconServiceConnect is
        // called back once the service is ready.
        beaconManager.bind(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        beaconManager.unbind(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(true);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState, PersistableBundle persistentState){
        //Check to see if this is Lollipop OS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
         super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Filters the active list by the seen list and by date range. For example, with three active
     * entries, one already seen and one out of range, only one region is monitored. A start
     * failure is swallowed per region, so the loop goes on, but Identifier.parse sits outside the
     * try and a UUID it cannot read ends the method.
     */
    @Override
    public void onBeaconServiceConnect() {

        PreferencesHelper mPreferencesHelper = new PreferencesHelper(this);
        List<BeaconRegion> beaconList = mPreferencesHelper.getRegionList("ActiveRegionsListKey");
        List<BeaconRegion> seenRegionsList = new ArrayList<BeaconRegion>();
        Region region = null;

        if (beaconList.size()>0) {
            //We have some regions still to check

            //Get the already seen regions
            seenRegionsList = mPreferencesHelper.getRegionList("SeenRegionsListKey");

            Iterator<BeaconRegion> i = beaconList.iterator();
            while (i.hasNext()) {
                BeaconRegion beaconRegion = i.next();

                boolean alreadySeen = BeaconRegion.anyRegionMatch(beaconRegion, seenRegionsList);
                if (!alreadySeen && beaconRegion.inDateRange()) {
                    region = new Region(Integer.toString(beaconRegion.getId()), Identifier.parse(beaconRegion.getUUID()), beaconRegion.getMajor() != null ? Identifier.parse(beaconRegion.getMajor()): null, beaconRegion.getMinor() != null ? Identifier.parse(beaconRegion.getMinor()): null);
                    try {
                        Log.d(EngageApp.beaconTAG, "Start monitoring: " + region.toString());
                        beaconManager.startMonitoringBeaconsInRegion(region);
                    } catch (Exception e) {
                    }
                }
            }

        }
    }

    public String getWebMobileURL(){
        // The env resource is lowercased before lookup, so "Prod" and "prod" select the same
        // entry.
        return Environments.WEBMOBILE.get(getString(R.string.env).toLowerCase());
    }

    public String getWebAPIURL(){
        return Environments.WEBAPI.get(getString(R.string.env).toLowerCase());
    }

    public String getVersionURL(){
       // Appends the version path and the instance code to the web API base. If getWebAPIURL
       // returns null, the result begins with the text "null".
       return getWebAPIURL() + "/Application/Version?InstanceCode="+ getString(R.string.InstanceCode);
    }
}
