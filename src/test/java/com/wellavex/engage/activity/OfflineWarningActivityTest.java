/*
 * Tests the offline path: with no active network the launch goes to OfflineWarningActivity, whose
 * check-connection button starts MainWebActivity only once a network is back. A connectivity
 * broadcast does the same for a screen that is waiting, and a host-lookup error in the main page's
 * WebView client also opens the offline screen.
 */
package com.wellavex.engage.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebViewClient;

import com.wellavex.engage.AppTest;
import com.wellavex.engage.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OfflineWarningActivityTest extends AppTest {

    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured when the test instance is built, before any test clears the network, so the tests
     * can put the original network back after simulating offline.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    @Test
    public void offlineScreenReturnsToTheMainPageOnceOnline() {
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent offline = nextStarted(launch(launcherIntent()));
        assertEquals(OfflineWarningActivity.class.getName(), offline.getComponent().getClassName());

        OfflineWarningActivity screen = Robolectric.buildActivity(OfflineWarningActivity.class, offline).setup().get();
        screen.findViewById(R.id.checkConnectionbutton).performClick();
        // Still offline, so a click starts nothing and the screen stays open.
        assertNull(nextStarted(screen));
        assertFalse(screen.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        screen.findViewById(R.id.checkConnectionbutton).performClick();
        assertEquals(MainWebActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A second screen is built while offline and the network comes back without a click, so
        // only the connectivity broadcast can move this screen on.
        OfflineWarningActivity waiting = Robolectric.buildActivity(OfflineWarningActivity.class, offline).setup().get();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(MainWebActivity.class.getName(), nextStarted(waiting).getComponent().getClassName());
    }

    @Test
    public void hostLookupErrorOpensTheOfflineScreen() {
        MainWebActivity activity = launch(launcherIntent());
        // An online launch starts nothing, so the next started intent below can only come from the
        // error.
        assertNull(nextStarted(activity));
        client(activity).onReceivedError(page(activity), WebViewClient.ERROR_HOST_LOOKUP, "lookup", page(activity).getUrl());
        assertEquals(OfflineWarningActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
