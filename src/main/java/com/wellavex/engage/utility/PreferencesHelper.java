/*
 * Stores app data in the default SharedPreferences: plain strings, and lists of BeaconRegion or
 * EngageNotification kept as Gson JSON arrays under caller-chosen keys. Every list change reloads
 * the whole list, edits it in memory, serializes it again and writes it back through
 * setPreference. Reading a missing key first writes a default (an empty string or an empty JSON
 * array), so later reads find the key present.
 */
package com.wellavex.engage.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellavex.engage.beacon.BeaconRegion;
import com.wellavex.engage.models.EngageNotification;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PreferencesHelper {

    public static final String RECEIVED_NOTIFICATIONS_KEY = "receivedNotificationsKey";

    Context mContext;
    public PreferencesHelper(Context ctx){
        mContext = ctx;
    }
    /**
     * commit writes to storage before returning, so a read made right after sees the new value.
     */
    public void setPreference(String key, String val){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString(key, val);
        prefsEdit.commit();
    }
    /**
     * A missing key is first stored as an empty string, so an unset key and a key set to empty
     * both return empty.
     */
    public String getPreference(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(!prefs.contains(key)){ setPreference(key,"");}
        return prefs.getString(key,"");
    }

    /**
     * Appends without looking for a region with the same id, so repeated calls store duplicates.
     */
    public void addRegiontoRegionList(BeaconRegion region, String key){
        List<BeaconRegion> regions = getRegionList(key);

        regions.add(region);

        Gson gson = new Gson();
        String gsonArray = gson.toJson(regions);

        setPreference(key, gsonArray);
    }

    public void removeRegionFromRegionList(BeaconRegion region, String key){
        List<BeaconRegion> regions = getRegionList(key);

        ListIterator<BeaconRegion> it = regions.listIterator();
        while (it.hasNext()){
            BeaconRegion innerRegion = it.next();
            // Comparing the ids' decimal strings matches comparing the ints; every region with
            // that id is removed, not just the first.
            if (Integer.toString(region.getId()).equals(Integer.toString(innerRegion.getId()))){
                it.remove();
            }
        }

        Gson gson = new Gson();
        String gsonArray = gson.toJson(regions);

        setPreference(key, gsonArray);
    }

    public void clearRegionListByEventCode(String key, String eventCode){
        List<BeaconRegion> regions = getRegionList(key);

        ListIterator<BeaconRegion> it = regions.listIterator();
        while (it.hasNext()){
            BeaconRegion innerRegion = it.next();
            // Every region with a matching event code is removed; regions under other codes stay
            // stored.
            if (innerRegion.getEventCode().equals(eventCode)){
                it.remove();
            }
        }

        Gson gson = new Gson();
        String gsonArray = gson.toJson(regions);

        setPreference(key, gsonArray);
    }
    public List<BeaconRegion> getRegionList(String key)
    {
        List<BeaconRegion> regionsList = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();

        // Seeding an empty JSON array for a missing key lets the read below parse an empty list
        // instead of null.
        if(!prefs.contains(key))
        {
            List<BeaconRegion> regions = new ArrayList<BeaconRegion>();
            String emptyGsonArray = gson.toJson(regions);
            setPreference(key,emptyGsonArray);
        }

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // BeaconRegion objects instead of generic maps.
        Type type = new TypeToken<List<BeaconRegion>>(){}.getType();
        String regions = prefs.getString(key, null);

        regionsList = gson.fromJson(regions, type);

        return regionsList;
    }

    /**
     * Filters a freshly deserialized copy, so removing entries here never changes what is stored
     * under the key.
     */
    public List<BeaconRegion> getRegionListForEventCode(String key, String eventCode){
        List<BeaconRegion> regionsList = getRegionList(key);

        Iterator<BeaconRegion> i = regionsList.iterator();
        while (i.hasNext()) {
            BeaconRegion region = i.next(); // must be called before you can call i.remove()
            if (!region.getEventCode().equals(eventCode)){
                i.remove();
            }
        }
        return regionsList;
    }

    public void addNotificationtoNotificationList(EngageNotification Notification, String key){
        List<EngageNotification> Notifications = getNotificationList(key);

        Notifications.add(Notification);

        Gson gson = new Gson();
        String gsonArray = gson.toJson(Notifications);

        setPreference(key, gsonArray);
    }

    /**
     * Same load path as getRegionList, with EngageNotification as the element type.
     */
    public List<EngageNotification> getNotificationList(String key)
    {
        List<EngageNotification> NotificationsList = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();

        if(!prefs.contains(key))
        {
            List<EngageNotification> Notifications = new ArrayList<EngageNotification>();
            String emptyGsonArray = gson.toJson(Notifications);
            setPreference(key,emptyGsonArray);
        }

        Type type = new TypeToken<List<EngageNotification>>(){}.getType();
        String Notifications = prefs.getString(key, null);

        NotificationsList = gson.fromJson(Notifications, type);

        return NotificationsList;
    }

    /**
     * Removes every entry, so the key ends up holding an empty JSON array rather than being
     * deleted.
     */
    public void clearNotificationList(String key){
        List<EngageNotification> Notifications = getNotificationList(key);

        ListIterator<EngageNotification> it = Notifications.listIterator();
        while (it.hasNext()){
            EngageNotification notification = it.next();
            it.remove();
        }

        Gson gson = new Gson();
        String gsonArray = gson.toJson(Notifications);

        setPreference(key, gsonArray);
    }
}
