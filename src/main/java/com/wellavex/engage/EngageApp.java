/*
 * Runs app-wide beacon monitoring and turns beacon sightings into notifications. On startup it
 * gives the AltBeacon manager an iBeacon parser and a catch-all bootstrap region, so the library
 * reports any matching beacon to this class. Entering the bootstrap region starts monitoring each
 * stored active region that is in its date range. Entering a specific region finds the matching
 * stored regions. For each one not yet seen and in range, it records a message, refreshes the main
 * screen's list, posts a notification and moves the region from the active list to the seen list.
 * The static helpers share the static beaconManager, so they act only after onCreate has run.
 */
package com.wellavex.engage;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.wellavex.engage.activity.MainWebActivity;
import com.wellavex.engage.beacon.BeaconRegion;
import com.wellavex.engage.models.EngageNotification;
import com.wellavex.engage.utility.PreferencesHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class EngageApp extends Application implements BootstrapNotifier  {

    /**
     * Built in onCreate with this class as notifier, which is how didEnterRegion and the other
     * callbacks get called for the bootstrap region and every region monitored later.
     */
    private RegionBootstrap regionBootstrap;
    /**
     * AltBeacon's power saver, constructed with the application, switches the beacon manager
     * between foreground and background scan rates as activities start and stop.
     */
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * Static so that monitorRegion and stopMonitoringRegion can reach it without an instance; it
     * stays null until onCreate runs.
     */
    private static BeaconManager beaconManager;
    private static final String BEACON_TAG = "EngageBeacon";
    public static final String beaconTAG = "BeaconTag";
    /**
     * Used both as the notification id and as the PendingIntent request code, then incremented, so
     * each beacon message gets its own notification slot and its own intent extras. It is not
     * persisted, so it restarts at 1 whenever the process starts.
     */
    public static int NotificationId = 1;


    @Override
    public void onCreate() {
        super.onCreate();
        // The same singleton is returned to BaseActivity, so parsers and monitored regions set
        // here are shared with the activities.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Add a parser for the iBeacon byte layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Create a region that will match any iBeacon
        Region region = new Region("com.wellavex.engage.boostrapRegion."+ getString(R.string.InstanceCode), null, null, null);
        // Get the region bootstrap detector going
        this.regionBootstrap = new RegionBootstrap(this, region);
        backgroundPowerSaver = new BackgroundPowerSaver(this);
        // Initialising Firebase here means FCMSubscribe and FCMUnsubscribe run against an
        // initialised default app.
        FirebaseApp.initializeApp(this);
    }

    /**
     * Reads the active region list from preferences and starts monitoring every entry whose
     * inDateRange is true. Each Region uses the stored id as its unique identifier, so a later
     * stop request for the same entry targets the same region.
     */
    private void monitorRegionsInSeenList() {
        PreferencesHelper mPreferencesHelper = new PreferencesHelper(this);
        List<BeaconRegion> beaconList = mPreferencesHelper.getRegionList("ActiveRegionsListKey");
        List<BeaconRegion> seenRegionsList = mPreferencesHelper.getRegionList("SeenRegionsListKey");

        Iterator<BeaconRegion> i = beaconList.iterator();
        while (i.hasNext()) {
            BeaconRegion beaconRegion = i.next();

            // A null major or minor becomes a null identifier, which acts as a wildcard, so an
            // entry with only a UUID matches every major and minor under that UUID. The UUID is
            // always parsed, and Identifier.parse throws on text it cannot read.
            Region region = new Region(Integer.toString(beaconRegion.getId()), Identifier.parse(beaconRegion.getUUID()), beaconRegion.getMajor() != null ? Identifier.parse(beaconRegion.getMajor()): null, beaconRegion.getMinor() != null ? Identifier.parse(beaconRegion.getMinor()): null);

            if (beaconRegion.inDateRange()) {
                Log.d(beaconTAG, "Start monitoring: " + region.toString());
                monitorRegion(region);
            }
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.d(beaconTAG, "Got a didEnterRegion call");
        if (BeaconRegion.isBootStrapRegion(region)){
            //Monitor all the regions in the Active Regions List that are in their date range
            Log.d(beaconTAG, "Got a didEnterRegion for BootStrap region");
            monitorRegionsInSeenList();
        }
        else {
            PreferencesHelper mPreferencesHelper = new PreferencesHelper(this);
            List<BeaconRegion> beaconList = mPreferencesHelper.getRegionList("ActiveRegionsListKey");
            List<BeaconRegion> seenRegionsList = mPreferencesHelper.getRegionList("SeenRegionsListKey");

            // A probe holding only the identifiers of the entered region. A missing identifier
            // becomes an empty string, so a region with just a UUID gives major "" and minor "".
            BeaconRegion enteredRegion = new BeaconRegion();
            enteredRegion.setUUID(region.getId1() == null ? "" : region.getId1().toString());
            enteredRegion.setMajor(region.getId2() == null ? "" : region.getId2().toString());
            enteredRegion.setMinor(region.getId3() == null ? "" : region.getId3().toString());


            Log.d(beaconTAG, "Entered Region UUID: " + enteredRegion.getUUID());
            Log.d(beaconTAG, "Entered Region Major: " + enteredRegion.getMajor());
            Log.d(beaconTAG, "Entered Region Minor: " + enteredRegion.getMinor());

            // Returns entries from the active list that match the probe, and these are then read
            // for id, url, message and event code. A single sighting can match several stored
            // entries, for example one keyed on UUID alone and one on UUID plus major.
            List<BeaconRegion> regionsList = BeaconRegion.fullyLoadRegions(enteredRegion, beaconList);
            //We may be in more than one region, so check all the returned regions

            Iterator<BeaconRegion> i = regionsList.iterator();
            while (i.hasNext()) {
                BeaconRegion beaconRegion = i.next();

                Boolean alreadySeen = BeaconRegion.anyRegionMatch(beaconRegion, seenRegionsList);
                Boolean inDateRange = beaconRegion.inDateRange();

                Log.d(beaconTAG, "AlredySeen: " + alreadySeen.toString());
                Log.d(beaconTAG, "InDateRange: " + inDateRange.toString());

                // An entry with id 0 gets no notification and stays in the active list.
                if (beaconRegion.getId() == 0) {
                    // do nothing
                }

                else if (!alreadySeen && inDateRange) {

                    //Now store the notification
                    EngageNotification msg = new EngageNotification(Integer
                            .toString(beaconRegion.getId()), beaconRegion.getUrl(),
                            beaconRegion.getShortMessage(), beaconRegion.getEventCode(), GetUTCdatetimeAsString());

                    mPreferencesHelper.addNotificationtoNotificationList(msg,
                            "ViewedNotificationsList");

                    //Update MainWeb Activity is it is running.
                    //The receiver is set to receive only while running
                    //and the broadcast message is moot if the Activity is not loaded.
                    Intent intentBroadcast = new Intent("com.wellavex.engage.CLEARLIST");
                    sendBroadcast(intentBroadcast);

                    // These extras are what MainWebActivity receives when the notification is
                    // tapped: the page url, the region id, the event code, the message body and
                    // the UTC time.
                    Intent intent = new Intent(this, MainWebActivity.class);
                    intent.putExtra("url", beaconRegion.getUrl());
                    intent.putExtra("url", beaconRegion.getUrl());
                    intent.putExtra("id", Integer.toString(beaconRegion.getId()));
                    intent.putExtra("eventCode", beaconRegion.getEventCode());
                    intent.putExtra("body", beaconRegion.getShortMessage());
                    intent.putExtra("PushNoteUtcDate", GetUTCdatetimeAsString());
                    // The request code has to differ between notifications because
                    // FLAG_UPDATE_CURRENT overwrites the extras of a PendingIntent with the same
                    // code. The first message uses 1 and the next uses 2, so each keeps its own
                    // url.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, NotificationId,intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    int icon;

                    // From Lollipop on, small icons are drawn as white silhouettes, so the white
                    // drawable is used there and the full-colour icon on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = R.drawable.ic_system_update_white_18dp;
                    } else {
                        icon = R.drawable.icon;
                    }

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(icon)
                                    .setContentTitle(getString(R.string.InstanceName))
                                    .setContentText(beaconRegion.getShortMessage())
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(beaconRegion.getShortMessage()))
                                    .setAutoCancel(false)
                                    .setSound(RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));//Notification Sound
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mBuilder.setContentIntent(contentIntent);

                    Notification note = mBuilder.build();
                    // The flags are OR'd onto the built Notification to add default vibration and
                    // the default sound to whatever defaults the builder set.
                    note.defaults |= Notification.DEFAULT_VIBRATE;
                    note.defaults |= Notification.DEFAULT_SOUND;

                    // Builds the notification and issues it.
                    mNotifyMgr.notify(EngageApp.NotificationId, note);
                    // Incremented only after notify, so the id passed to notify matches the
                    // request code of this notification's PendingIntent.
                    EngageApp.NotificationId++;
                    
                    //Stop Monitoring the Region
                    try {
                        // The order is: stop monitoring the entered region, add the entry to the
                        // seen list, then remove it from the active list. This keeps the region
                        // from notifying again, even after a restart. All three sit in one try, so
                        // a RemoteException from the stop call also skips both list updates.
                        Log.d(beaconTAG, "Stop monitoring: " + region.toString());
                        beaconManager.stopMonitoringBeaconsInRegion(region);

                        //Record that we have seen the region
                        mPreferencesHelper.addRegiontoRegionList(beaconRegion,
                                "SeenRegionsListKey");
                        mPreferencesHelper.removeRegionFromRegionList(beaconRegion,
                                "ActiveRegionsListKey");
                    } catch (RemoteException e) {
                    }

                }
            }

        }
    }

    @Override
    public void didExitRegion(Region region) {
        //Do nothing
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        //Do nothing
    }


    /**
     * Every exception is swallowed. If this is called before EngageApp.onCreate, the null
     * beaconManager throws, and the call does nothing and reports nothing.
     */
    public static void stopMonitoringRegion(Region region){
        try {
            Log.d(beaconTAG, "Stop monitoring: " + region.toString());
            beaconManager.stopMonitoringBeaconsInRegion(region);
        } catch (Exception e) {
        }
    }

    /**
     * Same contract as stopMonitoringRegion: a failure to start monitoring, including a null
     * manager or region, is silently ignored.
     */
    public static void monitorRegion(Region region){
        try {
            Log.d(beaconTAG, "Start monitoring: " + region.toString());
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (Exception e) {
        }
    }

    /**
     * Creates a new SimpleDateFormat on each call because that class is not thread-safe. The
     * pattern writes a literal "+00:00" offset, which is accurate only because the formatter's
     * zone is set to UTC.
     */
    public static String GetUTCdatetimeAsString() {
        // 24 hour format
        String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'+00:00'";
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date());
        return utcTime;
    }

    /**
     * Any channel whose lowercased name contains "participant" is skipped. For example,
     * "EventParticipants" is left alone, while "Facility1" is unsubscribed. A null channel throws
     * NullPointerException.
     */
    public static void FCMUnsubscribe(String channel) {
        //All users get for facility and for the event except for participants
        if (!channel.toLowerCase().contains("participant"))FirebaseMessaging.getInstance().unsubscribeFromTopic(channel);
    }

    /**
     * Applies the same "participant" filter as FCMUnsubscribe, so subscribe and unsubscribe calls
     * for one channel are either both made or both skipped.
     */
    public static void FCMSubscribe(String channel ) {

        //All users get for facility and for the event except for participants
        if (!channel.toLowerCase().contains("participant"))FirebaseMessaging.getInstance().subscribeToTopic(channel);

    }
}
