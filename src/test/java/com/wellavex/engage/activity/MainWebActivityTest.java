/*
 * Drives MainWebActivity through Robolectric the way a user would: a plain launch, deep links in
 * the app's own scheme, links tapped on the page, a tapped push note, the back key and the
 * analytics session. Each check looks at something the activity does that can be seen from
 * outside. These are the URL it loads into the WebView (including javascript: calls into the
 * page), the intents it starts, download requests, stored preferences and the FlurryAgent log. No
 * page script runs; pageFinished and tap stand in for the page through the WebView's client.
 */
package com.wellavex.engage.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.wellavex.engage.AppTest;
import com.wellavex.engage.R;
import com.wellavex.engage.utility.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainWebActivityTest extends AppTest {

    private static final String WEB_APP = "https://webmobile.experientengage.com/";

    @Test
    public void startLoadsTheWebAppAndHandsTheTokenToThePage() {
        MainWebActivity activity = launch(launcherIntent());
        Uri loaded = Uri.parse(lastUrl(activity));
        // The start URL is the base plus i, n and p, then u, the device UUID; c is 'false' and r,
        // the redirect, is empty.
        assertTrue(loaded.toString(), loaded.toString().startsWith(WEB_APP + "?i=PER&n=EngagePER&p=a&u="));
        assertEquals("false", loaded.getQueryParameter("c"));
        assertEquals("", loaded.getQueryParameter("r"));
        String uuid = loaded.getQueryParameter("u");
        // u stays the same on a second launch, so the id is kept across starts rather than made
        // per activity.
        assertEquals(uuid, Uri.parse(lastUrl(launch(launcherIntent()))).getQueryParameter("u"));

        // Once the page finishes, the app calls the page's NativeSetFCMToken with the Firebase
        // token and sets IndexDownloadedKey in the default preferences.
        pageFinished(activity);
        assertEquals("javascript:NativeSetFCMToken('" + FirebaseInstanceId.getInstance().getToken() + "')",
                lastUrl(activity));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IndexDownloadedKey", false));
    }

    @Test
    public void deepLinkLoadsThePageWithTheRedirectUrl() throws Exception {
        String target = "https://example.org/agenda?day=2&room=B";
        // The target is URL-encoded into redirecturl under the app's own scheme; resolveActivity
        // shows that the manifest routes such a link to MainWebActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.Protocol)
                + "://open?redirecturl=" + URLEncoder.encode(target, "UTF-8")));
        assertEquals(MainWebActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Uri loaded = Uri.parse(lastUrl(launch(view)));
        // The target arrives decoded in r, and its own query (day=2&room=B) stays inside r instead
        // of becoming parameters of the loaded URL.
        assertEquals(target, loaded.getQueryParameter("r"));
        assertNull(loaded.getQueryParameter("room"));

        String webAppLink = WEB_APP + "#/event/EVT1";
        view.setData(Uri.parse(app.getString(R.string.Protocol) + "://open?redirecturl=" + URLEncoder.encode(webAppLink, "UTF-8")));
        // A redirect into the web app itself is loaded as given, without the start parameters.
        assertEquals(webAppLink, lastUrl(launch(view)));

        // A link with a space comes in while the page is open.
        ActivityController<MainWebActivity> open = Robolectric.buildActivity(MainWebActivity.class, launcherIntent()).setup();
        // The page is finished first so it counts as open; the new intent is then handled on
        // resume.
        pageFinished(open.get());
        open.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.Protocol)
                + "://open?redirecturl=https%3A%2F%2Fexample.org%2Fmy%20agenda"))).resume();
        // With the page open, a link outside the web app is decoded (%20 becomes a space) and
        // opened in EmbeddedBrowser through its url extra.
        assertEquals("https://example.org/my agenda", nextStarted(open.get()).getStringExtra("url"));
    }

    @Test
    public void linksOfThePageAreRouted() {
        MainWebActivity activity = launch(launcherIntent());

        // Mail and phone links go to other apps: SENDTO for mailto and DIAL for tel.
        tap(activity, "mailto:info@example.org");
        assertEquals(Intent.ACTION_SENDTO, nextStarted(activity).getAction());
        tap(activity, "tel:+15551234567");
        assertEquals(Intent.ACTION_DIAL, nextStarted(activity).getAction());

        // An .ics link is queued with DownloadManager and starts no activity.
        tap(activity, "https://example.org/calendar/session.ics");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertNull(nextStarted(activity));

        // The extension check ignores case, so Agenda.PDF is handed to a viewer with ACTION_VIEW
        // on the link.
        tap(activity, "https://example.org/docs/Agenda.PDF");
        Intent viewer = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://example.org/docs/Agenda.PDF", viewer.getDataString());

        // A link on the web API host is not followed; the page receives it through
        // NativeSetRedirectURL as a quoted string.
        tap(activity, "https://mobileservices.experientengage.com/r/abc");
        assertEquals("javascript:NativeSetRedirectURL('https://mobileservices.experientengage.com/r/abc')",
                lastUrl(activity));

        // Web app links load in the main WebView itself.
        tap(activity, WEB_APP + "#/event/EVT1/sessions");
        assertEquals(WEB_APP + "#/event/EVT1/sessions", lastUrl(activity));

        // Any other web link opens EmbeddedBrowser with the link in its url extra.
        tap(activity, "https://example.org/exhibitors");
        Intent browser = nextStarted(activity);
        assertEquals(EmbeddedBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/exhibitors", browser.getStringExtra("url"));

        // No app on this device takes a mail link.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes a start with no matching activity fail; the activity absorbs
        // the failure and starts nothing.
        tap(activity, "mailto:info@example.org");
        assertNull(nextStarted(activity));
    }

    @Test
    public void pushNoteTapTellsThePageOnce() {
        Intent tap = new Intent(app, MainWebActivity.class)
                .putExtra("id", "42").putExtra("eventCode", "EVT1").putExtra("body", "Doors open at 9")
                .putExtra("url", "engageper://https://example.org/keynote")
                .putExtra("PushNoteUtcDate", "2026-12-01T09:00:00+00:00");
        MainWebActivity activity = launch(tap);
        // The prefix is dropped, the link is URL-encoded into r, and redirecting=1 is added.
        assertTrue(lastUrl(activity).endsWith("&r=" + Uri.encode("https://example.org/keynote") + "&redirecting=1"));

        pageFinished(activity);
        // On the first finished page, NativeHandleNotification receives the event code, 'Click',
        // the id, the body, the link and a UTC time ending in +00:00. The time is matched by
        // pattern rather than by value.
        assertTrue(lastUrl(activity), lastUrl(activity).matches("javascript:NativeHandleNotification\\('EVT1','Click','42',"
                + "'Doors open at 9','https://example.org/keynote','\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+00:00'\\)"));
        // A second finish does not repeat the notification; the page gets the FCM token as it does
        // on a plain start.
        pageFinished(activity);
        assertTrue(lastUrl(activity).startsWith("javascript:NativeSetFCMToken("));
    }

    @Test
    public void backKeyWalksThePageHistoryAndTheLastUrlIsSaved() {
        ActivityController<MainWebActivity> controller =
                Robolectric.buildActivity(MainWebActivity.class, launcherIntent()).setup();
        MainWebActivity activity = controller.get();
        // The user went from the first page of the web app to a second one.
        tap(activity, WEB_APP + "#/event/EVT1");
        // The history is set by hand to two entries, so the page can go back once.
        shadowOf(page(activity)).pushEntryToHistory(WEB_APP);
        shadowOf(page(activity)).pushEntryToHistory(WEB_APP + "#/event/EVT1");

        // The first back goes back within the page and keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(page(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Saving state writes the current page URL under LastVisitedUrlKey.
        controller.saveInstanceState(new Bundle());
        assertEquals(page(activity).getUrl(), new PreferencesHelper(activity).getPreference("LastVisitedUrlKey"));

        // The second back finishes the activity instead of calling goBack again.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsSessionFollowsTheMainScreen() {
        ActivityController<MainWebActivity> controller =
                Robolectric.buildActivity(MainWebActivity.class, launcherIntent()).setup();
        // setup() opens one Flurry session, seen as a FlurryAgent log line; pause and stop then
        // end it.
        assertEquals(1, flurryLogs("Session started"));
        assertEquals(0, flurryLogs("Session ended"));
        controller.pause().stop();
        assertEquals(1, flurryLogs("Session ended"));
    }

    private static long flurryLogs(String prefix) {
        // Counts the FlurryAgent log lines that start with the prefix; ShadowLog keeps every line
        // logged during the test.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().filter(log -> log.msg.startsWith(prefix)).count();
    }
}
