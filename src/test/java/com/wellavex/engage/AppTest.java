/*
 * Base for the Robolectric tests. Before each test the version API is pointed at a closed local
 * port and AsyncTasks are run inline. The helpers start MainWebActivity, reach the WebView with id
 * mainScreen and drive its WebViewClient as if a page had finished or a link had been tapped.
 * launch, pageFinished, tap and lastUrl drain the main looper afterwards, so posted work has run
 * before anything is asserted.
 */
package com.wellavex.engage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellavex.engage.activity.MainWebActivity;
import com.wellavex.engage.constants.Environments;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it; the main page's part (a page finished, a link tapped) is played
 * through its WebView's clients.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointVersionApiAtThisMachine() throws IOException {
        // A closed port here, so no test asks the real version API; the check runs in step.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system choose a free port, which refuses connections once the try
            // block closes the socket. WEBAPI is a static map, so each test resets it here before
            // any activity reads it.
            Environments.WEBAPI.put("prod", "http://localhost:" + closed.getLocalPort());
        }
        // Runnable::run runs each AsyncTask's background work on the thread that executes it, so
        // its result is posted before the next idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected Intent launcherIntent() {
        // The launcher intent comes from the manifest's MAIN/LAUNCHER entry, as a tap on the home
        // screen would send it.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected static MainWebActivity launch(Intent intent) {
        // setup() runs create, start, post-create, resume and visible; idle() then runs what those
        // steps posted.
        MainWebActivity activity = Robolectric.buildActivity(MainWebActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static WebView page(Activity activity) {
        return activity.findViewById(R.id.mainScreen);
    }

    protected static WebViewClient client(Activity activity) {
        return shadowOf(page(activity)).getWebViewClient();
    }

    protected static void pageFinished(Activity activity) {
        // The page's current URL is passed as the one that finished, as the WebView itself would
        // pass it.
        client(activity).onPageFinished(page(activity), page(activity).getUrl());
        idle();
    }

    /** The page taps a link. */
    protected static void tap(Activity activity, String url) {
        client(activity).shouldOverrideUrlLoading(page(activity), url);
        idle();
    }

    protected static String lastUrl(Activity activity) {
        idle();
        // getLastLoadedUrl includes javascript: URLs given to loadUrl, so it shows calls into the
        // page as well as navigations.
        return shadowOf(page(activity)).getLastLoadedUrl();
    }

    protected static Intent nextStarted(Activity activity) {
        // Pops the next intent given to startActivity, or null when none is left; each call uses
        // one up.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void idle() {
        // Under Robolectric's paused looper, posted tasks run only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
