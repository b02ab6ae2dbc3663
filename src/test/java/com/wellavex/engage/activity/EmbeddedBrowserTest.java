/*
 * Tests EmbeddedBrowser, the in-app browser opened with a 'url' extra. It covers the first load,
 * the toolbar title, the back and forward items, the progress bar, the routing of mailto, market
 * and tel links, and the result it returns when it closes. The second test runs end to end:
 * MainWebActivity starts the browser for a result, and a link into the web app closes it with
 * RESULT_OK and that link in the 'EmbeddedBroswerRedirectUrl' extra. The main page then loads that
 * link.
 */
package com.wellavex.engage.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.wellavex.engage.AppTest;
import com.wellavex.engage.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmbeddedBrowserTest extends AppTest {

    /**
     * setup() creates and resumes the activity, so the first load has already been asked for when
     * this returns.
     */
    private EmbeddedBrowser open(String url) {
        return Robolectric.buildActivity(EmbeddedBrowser.class,
                new Intent(app, EmbeddedBrowser.class).putExtra("url", url)).setup().get();
    }

    @Test
    public void browsesWithHistoryButtonsTitleAndProgress() {
        EmbeddedBrowser browser = open("example.org/news");
        WebView view = browser.findViewById(R.id.browserview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        Toolbar toolbar = browser.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        assertEquals("http://example.org/news", shadowOf(view).getLastLoadedUrl());
        // With no history yet, both history items start disabled.
        assertFalse(menu.findItem(R.id.embedded_menu_back).isEnabled());
        assertFalse(menu.findItem(R.id.embedded_menu_forward).isEnabled());

        // The user follows a link to a second page.
        shadowOf(view).pushEntryToHistory("http://example.org/news");
        // false lets the WebView load an ordinary web link itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/news/1"));
        // The shadow WebView does not call its clients itself, so page start, progress and finish
        // are played by hand.
        client.onPageStarted(view, "https://example.org/news/1", null);
        assertEquals("Loading...", toolbar.getTitle());
        // The chrome client's progress goes straight to the progress bar: 40 in, 40 shown.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, ((ProgressBar) browser.findViewById(R.id.browserprogressBar)).getProgress());
        // The entry is pushed before onPageFinished, so the history holds two pages when the items
        // are refreshed.
        shadowOf(view).pushEntryToHistory("https://example.org/news/1");
        client.onPageFinished(view, "https://example.org/news/1");
        assertTrue(menu.findItem(R.id.embedded_menu_back).isEnabled());

        // The back item calls goBack once; onPageFinished for the first page then refreshes the
        // items, and forward becomes enabled.
        menu.performIdentifierAction(R.id.embedded_menu_back, 0);
        client.onPageFinished(view, "http://example.org/news");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(menu.findItem(R.id.embedded_menu_forward).isEnabled());
        menu.performIdentifierAction(R.id.embedded_menu_forward, 0);
        assertEquals(1, shadowOf(view).getGoForwardInvocations());

        // true means the browser keeps the link from the WebView and starts another app instead:
        // ACTION_SENDTO for mail, a view of the market URL for the store.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.org"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted(browser).getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=org.example"));
        assertEquals("market://details?id=org.example", nextStarted(browser).getDataString());
        // No app on this device takes a phone link.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes a start with no matching activity fail; the browser still
        // returns true and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15551234567"));
        assertNull(nextStarted(browser));

        // Closing with the back key still sets a result, whose redirect extra is an empty string,
        // not null.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
        assertEquals("", shadowOf(browser).getResultIntent().getStringExtra("EmbeddedBroswerRedirectUrl"));
    }

    @Test
    public void webAppLinkClosesTheBrowserAndTheMainPageHandlesIt() {
        MainWebActivity main = launch(launcherIntent());
        main.launchEmbeddedBrowser("https://example.org/exhibitors");
        // The browser is started for a result; the request is read back so the result can be
        // delivered to that same request.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

        EmbeddedBrowser browser = Robolectric.buildActivity(EmbeddedBrowser.class, started.intent).setup().get();
        WebView view = browser.findViewById(R.id.browserview);
        // The link lies under the prod WEBMOBILE base, so it is returned to the main page rather
        // than opened in the browser.
        String link = "https://webmobile.experientengage.com/#/event/EVT1/booth/12";
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(link, shadowOf(browser).getResultIntent().getStringExtra("EmbeddedBroswerRedirectUrl"));

        // receiveResult plays onActivityResult for that request; lastUrl then drains the looper
        // and shows that the main page loaded the returned link.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(link, lastUrl(main));
    }
}
