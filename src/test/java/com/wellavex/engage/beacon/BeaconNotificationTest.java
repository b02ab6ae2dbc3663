/*
 * Tests beacon regions kept in preferences. At launch, the regions in their date range are
 * monitored by AltBeacon's BeaconManager under their stored id. Entering one posts a single
 * notification whose tap opens MainWebActivity with the region's details, moves the region from
 * the active list to the seen list, stops its monitoring and passes it to the page as a
 * javascript: call. A second test checks BeaconRegion matching and date ranges directly.
 */
package com.wellavex.engage.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.wellavex.engage.AppTest;
import com.wellavex.engage.EngageApp;
import com.wellavex.engage.activity.MainWebActivity;
import com.wellavex.engage.utility.PreferencesHelper;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BeaconNotificationTest extends AppTest {

    private static final String BEACON = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final String OTHER_BEACON = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /**
     * Monitored regions carry the stored region id as their unique id, so region 1 shows up as
     * "1".
     */
    private List<String> monitoredIds() {
        List<String> ids = new ArrayList<String>();
        for (Region region : BeaconManager.getInstanceForApplication(app).getMonitoredRegions()) {
            ids.add(region.getUniqueId());
        }
        return ids;
    }

    /**
     * Ids of the region list stored under the given preference key, in stored order.
     */
    private List<Integer> storedIds(String key) {
        List<Integer> ids = new ArrayList<Integer>();
        for (BeaconRegion region : new PreferencesHelper(app).getRegionList(key)) {
            ids.add(region.getId());
        }
        return ids;
    }

    @Test
    public void enteringARegionNotifiesOnceAndThePageIsTold() {
        // Region 1 is in range now and has its UUID in upper case. Region 2 is the same beacon but
        // ended in 2001. Region 3 has no dates, major or minor, and still counts as open.
        new PreferencesHelper(app).setPreference("ActiveRegionsListKey", "["
                + "{\"id\":1,\"UUID\":\"" + BEACON.toUpperCase() + "\",\"major\":\"100\",\"minor\":\"7\",\"url\":\"https://example.org/booth/12\","
                + "\"shortMessage\":\"Visit booth 12\",\"eventCode\":\"EVT1\",\"startDate\":\"2001-01-01T00:00:00+00:00\","
                + "\"endDate\":\"2999-01-01T00:00:00+00:00\"},"
                + "{\"id\":2,\"UUID\":\"" + BEACON + "\",\"major\":\"100\",\"minor\":\"7\",\"shortMessage\":\"Over\","
                + "\"eventCode\":\"EVT1\",\"endDate\":\"2001-01-01T00:00:00+00:00\"},"
                + "{\"id\":3,\"UUID\":\"" + OTHER_BEACON + "\",\"shortMessage\":\"Lobby\",\"eventCode\":\"EVT1\"}]");
        MainWebActivity activity = launch(launcherIntent());
        // Uses containsAll rather than equality, since other regions may be monitored besides the
        // stored ones.
        assertTrue(monitoredIds().containsAll(List.of("1", "3")));
        assertFalse(monitoredIds().contains("2"));

        Region entered = null;
        // Takes region 1 as the manager holds it, so the entry is reported with the object the app
        // registered.
        for (Region region : BeaconManager.getInstanceForApplication(app).getMonitoredRegions()) {
            entered = region.getUniqueId().equals("1") ? region : entered;
        }
        EngageApp engage = (EngageApp) app;
        engage.didEnterRegion(entered);
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one notification is posted: region 2 matches the same beacon but is past its end
        // date.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification note = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Engage PER", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Visit booth 12", note.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainWebActivity.class.getName(), tap.getComponent().getClassName());
        Bundle extras = tap.getExtras();
        assertEquals("https://example.org/booth/12", extras.getString("url"));
        assertEquals("1", extras.getString("id"));
        assertEquals("EVT1", extras.getString("eventCode"));
        assertEquals("Visit booth 12", extras.getString("body"));
        assertNotNull(extras.getString("PushNoteUtcDate"));

        // Region 1 leaves the active list for the seen list, while the expired region 2 stays
        // stored though unmonitored.
        assertEquals(List.of(1), storedIds("SeenRegionsListKey"));
        assertEquals(List.of(2, 3), storedIds("ActiveRegionsListKey"));
        assertFalse(monitoredIds().contains("1"));

        // A second entry finds region 1 no longer active, so no new notification is posted.
        engage.didEnterRegion(entered);
        idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The page is called with event code, 'View', region id, message, url and a UTC timestamp;
        // the first argument only shows the actual URL when the match fails.
        assertTrue(lastUrl(activity), lastUrl(activity).matches("javascript:NativeHandleNotification\\('EVT1','View','1',"
                + "'Visit booth 12','https://example.org/booth/12','\\d{4}-.*\\+00:00'\\)"));
        assertTrue(new PreferencesHelper(app).getNotificationList("ViewedNotificationsList").isEmpty());
    }

    @Test
    public void regionsMatchOnMissingPartsAndOpenDates() {
        // The stored region has an upper-case UUID, no major, minor 7 and no start date.
        BeaconRegion stored = new Gson().fromJson("{\"id\":5,\"UUID\":\"" + BEACON.toUpperCase() + "\",\"minor\":\"7\","
                + "\"endDate\":\"2999-01-01T00:00:00+00:00\"}", BeaconRegion.class);
        // An entered region with a lower-case UUID and an empty major still matches, so the UUID
        // comparison ignores case and a stored region without a major accepts the empty one.
        BeaconRegion entered = new BeaconRegion();
        entered.setUUID(BEACON);
        entered.setMajor("");
        entered.setMinor("7");
        assertEquals(List.of(stored), BeaconRegion.fullyLoadRegions(entered, List.of(stored)));
        // A different minor gives no match.
        entered.setMinor("8");
        assertTrue(BeaconRegion.fullyLoadRegions(entered, List.of(stored)).isEmpty());

        // A missing start date with a future end date is in range; a past end date or a future
        // start date is not.
        assertTrue(stored.inDateRange());
        assertFalse(new Gson().fromJson("{\"endDate\":\"2001-01-01T00:00:00+00:00\"}", BeaconRegion.class).inDateRange());
        assertFalse(new Gson().fromJson("{\"startDate\":\"2999-01-01T00:00:00+00:00\"}", BeaconRegion.class).inDateRange());
    }
}
