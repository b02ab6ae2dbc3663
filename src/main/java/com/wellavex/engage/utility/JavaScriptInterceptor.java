/*
 * Bridges the web page to native code. notify passes each raw message to the UI thread, where
 * handle decodes it and dispatches by function name to the activity, to EngageApp's push topic
 * calls or to setBeaconRegions. setBeaconRegions keeps each event's active regions in preferences
 * under one key and restarts beacon monitoring for them. It skips regions listed under the seen
 * key and regions outside their dates. A message that fails to decode or parse is logged and
 * dropped.
 */
package com.wellavex.engage.utility;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.wellavex.engage.EngageApp;
import com.wellavex.engage.activity.MainWebActivity;
import com.wellavex.engage.beacon.BeaconRegion;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Takes the web page's messages, as window.external.notify(data) or as the data of a
 * "message?data=" link: a URL-encoded JSON object {"function": NAME, "args": [strings]}, and runs
 * the app's job that NAME names on the activity's UI thread.
 */
public class JavaScriptInterceptor {

    private static final String TAG = "JavaScriptInterceptor";
    /**
     * Preference key of the active-region list; setBeaconRegions reads, clears and refills it per
     * event code.
     */
    private static final String ACTIVE_REGIONS_KEY = "ActiveRegionsListKey";

    private final MainWebActivity activity;

    public JavaScriptInterceptor(MainWebActivity activity) {
        this.activity = activity;
    }

    /**
     * The page calls this on a WebView thread, not the main thread, so the work is posted with
     * runOnUiThread before handle touches the activity.
     */
    @JavascriptInterface
    public void notify(final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(data);
                } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException | JsonParseException e) {
                    Log.w(TAG, "Not a message: " + data, e);
                }
            }
        });
    }

    private void handle(String data) throws JSONException, UnsupportedEncodingException {
        // The whole message is URL-decoded first, so a '+' becomes a space; e.g.
        // %7B%22function%22%3A%22launchQRScanner%22%7D becomes {"function":"launchQRScanner"}.
        JSONObject message = new JSONObject(URLDecoder.decode(data, "UTF-8"));
        String function = message.getString("function");
        // optJSONArray gives null when args is absent; launchQRScanner is the one branch that does
        // not read it.
        JSONArray args = message.optJSONArray("args");
        // Names are compared exactly and case matters; any other name is only logged.
        if (function.equals("launchQRScanner")) {
            activity.launchQRScanner();
        } else if (function.equals("uploadPhoto")) {
            activity.uploadPhoto(args.getString(0), args.getString(1));
        } else if (function.equals("launchEmbeddedBrowser")) {
            activity.launchEmbeddedBrowser(args.getString(0));
        } else if (function.equals("FCMSubscribe")) {
            EngageApp.FCMSubscribe(args.getString(0));
        } else if (function.equals("FCMUnsubscribe")) {
            EngageApp.FCMUnsubscribe(args.getString(0));
        } else if (function.equals("setBeaconRegions")) {
            // args[0] is the event code and args[1] is a JSON array of regions passed as text.
            setBeaconRegions(args.getString(0), args.getString(1));
        } else {
            Log.w(TAG, "Unknown function: " + function);
        }
    }

    /**
     * Replaces the event's active regions with the given ones and monitors those in their dates
     * and not yet seen.
     */
    private void setBeaconRegions(String eventCode, String regionsJson) {
        // Gson fills BeaconRegion's private fields by name, so the JSON keys must be id, UUID,
        // major, minor, startDate and so on.
        List<BeaconRegion> regions = new Gson().fromJson(regionsJson, new TypeToken<List<BeaconRegion>>(){}.getType());
        PreferencesHelper preferences = new PreferencesHelper(activity);
        // The old regions are stopped before the list is cleared, because once it is cleared their
        // ids can no longer be read; toRegion rebuilds the same unique id from each stored id.
        for (BeaconRegion old : preferences.getRegionListForEventCode(ACTIVE_REGIONS_KEY, eventCode)) {
            EngageApp.stopMonitoringRegion(toRegion(old));
        }
        preferences.clearRegionListByEventCode(ACTIVE_REGIONS_KEY, eventCode);
        // anyRegionMatch compares ids only, so a seen region is stored as active but is not
        // monitored again.
        List<BeaconRegion> seenRegions = preferences.getRegionList("SeenRegionsListKey");
        for (BeaconRegion region : regions) {
            // Every given region is stored as active, whether or not it is monitored now.
            preferences.addRegiontoRegionList(region, ACTIVE_REGIONS_KEY);
            if (!BeaconRegion.anyRegionMatch(region, seenRegions) && region.inDateRange()) {
                EngageApp.monitorRegion(toRegion(region));
            }
        }
    }

    /**
     * The region id becomes the altbeacon unique id, and a null major or minor becomes a null
     * Identifier, which matches any value. E.g. id 7 with major "100" and a null minor gives
     * Region("7", uuid, 100, null).
     */
    private static Region toRegion(BeaconRegion region) {
        return new Region(Integer.toString(region.getId()), Identifier.parse(region.getUUID()),
                region.getMajor() != null ? Identifier.parse(region.getMajor()) : null,
                region.getMinor() != null ? Identifier.parse(region.getMinor()) : null);
    }
}
