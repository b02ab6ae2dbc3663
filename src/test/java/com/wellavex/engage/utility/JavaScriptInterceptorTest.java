/*
 * Tests how JavaScriptInterceptor handles messages from the page. Each message is JSON with a
 * function name and string args, URL-encoded into a message?data= link that the test taps, or
 * handed to the page's "external" JavaScript interface. The tests cover the QR scanner, photo
 * upload, the in-app browser, Firebase topic subscriptions, beacon region replacement and
 * malformed messages. Answers to the page are read as the javascript: URL last loaded.
 */
package com.wellavex.engage.utility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.wellavex.engage.AppTest;
import com.wellavex.engage.R;
import com.wellavex.engage.activity.EmbeddedBrowser;
import com.wellavex.engage.activity.MainWebActivity;
import com.wellavex.engage.beacon.BeaconRegion;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JavaScriptInterceptorTest extends AppTest {

    /**
     * LinkedHashMap keeps "function" ahead of "args", and Gson writes the String varargs as a JSON
     * array, so data("FCMSubscribe", "EVT1") encodes {"function":"FCMSubscribe","args":["EVT1"]}
     * for use as a query value.
     */
    private static String data(String function, String... args) throws IOException {
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("function", function);
        message.put("args", args);
        return URLEncoder.encode(new Gson().toJson(message), "UTF-8");
    }

    /** The page sends a message through a message?data= link. */
    private static void send(Activity activity, String function, String... args) throws IOException {
        tap(activity, "https://webmobile.experientengage.com/message?data=" + data(function, args));
    }

    @Test
    public void qrScanResultGoesToThePage() throws IOException {
        MainWebActivity activity = launch(launcherIntent());
        send(activity, "launchQRScanner");
        // The scanner is started for a result; receiveResult below hands the answer back under
        // this intent's request code.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.wellavex.engage.BARCODESCAN", scan.intent.getAction());
        assertEquals(49374, scan.requestCode);
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        assertEquals(app.getString(R.string.zxing_qrscanner_message), scan.intent.getStringExtra("PROMPT_MESSAGE"));

        // Only the SCAN_RESULT text reaches the page, as the redirect URL.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "https://example.org/badge/7").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("javascript:NativeSetRedirectURL('https://example.org/badge/7')", lastUrl(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoGoesToThePageScaledAsJpeg() throws IOException {
        MainWebActivity activity = launch(launcherIntent());
        // The two args come back as the first two arguments of NativeSetUploadData.
        send(activity, "uploadPhoto", "avatar", "42");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            // A 2000 by 1200 JPEG in the cache, picked as a file URI, is large enough to be scaled
            // down.
            Bitmap.createBitmap(2000, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String call = lastUrl(activity);
        String prefix = "javascript:NativeSetUploadData('avatar','42','image/jpeg','";
        assertTrue(call.startsWith(prefix) && call.endsWith("')"));
        // Strips the fixed prefix and the closing quote and parenthesis, leaving the base64 text.
        String base64 = call.substring(prefix.length(), call.length() - 2);
        // Line breaks in the base64 reach the page escaped as a backslash followed by n. The test
        // turns them back into line breaks before the MIME decoder, which accepts them.
        assertTrue(base64.contains("\\n"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getMimeDecoder().decode(base64.replace("\\n", "\n"))));
        // 2000 / 640 rounds to a sample size of 3, which the decoder takes as 2.
        assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() <= 1000 && image.getHeight() <= 600);

        // The user picks a file that is no image.
        send(activity, "uploadPhoto", "avatar", "42");
        // A picked text file cannot be decoded as an image, so the page gets no new call and a
        // toast reports the error.
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "no image".getBytes("UTF-8"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(call, lastUrl(activity));
        assertEquals("Error when selecting image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageOpensTheInAppBrowserThroughWindowExternal() throws IOException {
        MainWebActivity activity = launch(launcherIntent());
        // The interceptor is also registered on the page as window.external, and notify takes the
        // same URL-encoded data as the link.
        JavaScriptInterceptor external = (JavaScriptInterceptor) shadowOf(page(activity)).getJavascriptInterface("external");
        external.notify(data("launchEmbeddedBrowser", "https://example.org/floorplan"));
        Intent browser = nextStarted(activity);
        assertEquals(EmbeddedBrowser.class.getName(), browser.getComponent().getClassName());
        // The message's only arg becomes the browser's url extra.
        assertEquals("https://example.org/floorplan", browser.getStringExtra("url"));
    }

    @Test
    public void topicsAreSubscribedExceptParticipantChannels() throws IOException {
        MainWebActivity activity = launch(launcherIntent());
        send(activity, "FCMSubscribe", "EVT1");
        send(activity, "FCMSubscribe", "EVT1_Participant_9");
        send(activity, "FCMUnsubscribe", "EVT1");
        List<String> changes = new ArrayList<String>();
        // The FirebaseMessaging log lines read "Subscribed to X; topics: ...", so the text before
        // ';' names each change.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            changes.add(log.msg.substring(0, log.msg.indexOf(';')));
        }
        // EVT1_Participant_9 does not appear, so it was never subscribed.
        assertEquals(List.of("Subscribed to EVT1", "Unsubscribed from EVT1"), changes);
    }

    @Test
    public void beaconRegionsOfAnEventAreReplacedAndMonitored() throws IOException {
        MainWebActivity activity = launch(launcherIntent());
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        // Event A first gets regions 11 and 12, then event B gets 21, then A is sent again with
        // 13, which ended in 2001, and with 14.
        send(activity, "setBeaconRegions", "A", "[{\"id\":11,\"UUID\":\"" + uuid + "\",\"major\":\"1\",\"eventCode\":\"A\"},"
                + "{\"id\":12,\"UUID\":\"" + uuid + "\",\"major\":\"2\",\"eventCode\":\"A\"}]");
        send(activity, "setBeaconRegions", "B", "[{\"id\":21,\"UUID\":\"" + uuid + "\",\"major\":\"3\",\"eventCode\":\"B\"}]");
        send(activity, "setBeaconRegions", "A", "[{\"id\":13,\"UUID\":\"" + uuid + "\",\"major\":\"4\",\"eventCode\":\"A\","
                + "\"endDate\":\"2001-01-01T00:00:00+00:00\"},{\"id\":14,\"UUID\":\"" + uuid + "\",\"eventCode\":\"A\"}]");

        List<Integer> active = new ArrayList<Integer>();
        for (BeaconRegion region : new PreferencesHelper(app).getRegionList("ActiveRegionsListKey")) {
            active.add(region.getId());
        }
        // A's earlier regions are dropped and its new ones follow B's; the expired 13 is still
        // stored.
        assertEquals(List.of(21, 13, 14), active);
        List<String> monitored = new ArrayList<String>();
        for (Region region : BeaconManager.getInstanceForApplication(app).getMonitoredRegions()) {
            // Bootstrap regions are monitored besides the stored ones and are left out here.
            if (!BeaconRegion.isBootStrapRegion(region)) {
                monitored.add(region.getUniqueId());
            }
        }
        // The manager's order is not relied on, so the ids are sorted in natural order; only 14
        // and 21 are in their date range.
        monitored.sort(null);
        assertEquals(List.of("14", "21"), monitored);
    }

    @Test
    public void malformedMessageChangesNothing() throws IOException {
        MainWebActivity activity = launch(launcherIntent());
        String before = lastUrl(activity);
        // Data that is not JSON, an unknown function name and truncated region JSON are each
        // ignored.
        tap(activity, "https://webmobile.experientengage.com/message?data=%7Bnot+json");
        send(activity, "formatDisk");
        send(activity, "setBeaconRegions", "A", "[{\"id\":");
        assertEquals(before, lastUrl(activity));
        assertNull(nextStarted(activity));
        // No region with an id was stored by the truncated message.
        assertFalse(new PreferencesHelper(app).getPreference("ActiveRegionsListKey").contains("id"));
    }
}
