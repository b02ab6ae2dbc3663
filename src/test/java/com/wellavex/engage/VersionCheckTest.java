/*
 * Tests the start-up version check against a local VersionApiServer that reports a current and a
 * required version. Required 4.0.1 gives the 'App Update Required' alert, whose positive button
 * opens the Play store URL. A newer current version gives 'App Update Available', while equal
 * versions or an unreachable API give no alert. The server counts requests, which shows the API is
 * asked once and not again on resume.
 */
package com.wellavex.engage;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.wellavex.engage.activity.MainWebActivity;
import com.wellavex.engage.constants.Environments;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import versionapi.VersionApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class VersionCheckTest extends AppTest {

    private VersionApiServer server;

    /**
     * Port 0 lets the server take a free port. Its url replaces AppTest's closed port before the
     * activity is built, because the check has already asked the API once setup() and idle() are
     * done.
     */
    private ActivityController<MainWebActivity> startWithVersionApi(String current, String required) throws IOException {
        server = new VersionApiServer(0, current, required);
        Environments.WEBAPI.put("prod", server.url());
        ActivityController<MainWebActivity> controller =
                Robolectric.buildActivity(MainWebActivity.class, launcherIntent()).setup();
        idle();
        return controller;
    }

    private static String alertTitle() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown since the last reset.
        return alert == null ? null : shadowOf(alert).getTitle().toString();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // server is still null when startWithVersionApi never ran, as in
            // versionApiDownShowsNoAlert.
            server.stop();
        }
    }

    @Test
    public void requiredUpdateAlertsAndDownloadOpensTheStore() throws IOException {
        ActivityController<MainWebActivity> controller = startWithVersionApi("4.1.0", "4.0.1");
        assertEquals(1, server.requests());
        assertEquals("App Update Required", alertTitle());
        // The positive button is the download button; idle() lets the work posted by the click run
        // before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.GooglePlayApplicationUrl),
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // The reset clears the latest alert, so any alert raised after resume would show as a
        // non-null title.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        idle();
        // Still one request, so pausing and resuming does not ask the API again, and no new alert
        // appears.
        assertEquals(1, server.requests());
        assertNull(alertTitle());
    }

    @Test
    public void newerCurrentVersionOffersTheUpdate() throws IOException {
        // The second part is 10, so a numeric part-by-part comparison ranks 4.10 above 4.0 and the
        // update is offered.
        startWithVersionApi("4.10", "4.0");
        assertEquals("App Update Available", alertTitle());
    }

    @Test
    public void sameVersionShowsNoAlert() throws IOException {
        // 4.0 and 4.0.0 are equal when a missing part counts as 0, so no alert appears.
        startWithVersionApi("4.0", "4.0.0");
        assertEquals(1, server.requests());
        assertNull(alertTitle());
    }

    @Test
    public void versionApiDownShowsNoAlert() {
        // AppTest points the version API at a closed port.
        launch(launcherIntent());
        assertNull(alertTitle());
    }
}
