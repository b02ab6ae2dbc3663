/*
 * In-app browser screen with back, forward and close toolbar buttons around a WebView. It loads
 * the "url" extra and routes each navigation. mailto, tel, intent and unknown schemes go to other
 * apps. One fixed host closes the screen and returns the URL. http and https load in place and are
 * saved as the last visited URL. Closing always sets RESULT_OK with the URL under
 * "EmbeddedBroswerRedirectUrl", and a user close passes an empty string. The WebView callbacks
 * keep the title, the progress bar and the button states current.
 */
package com.wellavex.engage.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.wellavex.engage.R;
import com.wellavex.engage.utility.PreferencesHelper;

import java.net.URI;

public class EmbeddedBrowser extends Activity {

    private WebView browser;
    /**
     * Set from the toolbar menu in onCreate and checked for null in setButtonState, which calls
     * before they are set do nothing.
     */
    private MenuItem forward;
    private MenuItem back;
    public ProgressBar progressBar;
    private PreferencesHelper mPreferencesHelper;

    /**
     * JavaScript and DOM storage are enabled for web apps, and file access is turned off.
     * Mixed-content mode exists only from Lollipop on, so it is set only there.
     */
    private void SetEmbeddedBrowserSettings() {
        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setDisplayZoomControls(false);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setAllowFileAccess(false);
        browser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferencesHelper = new PreferencesHelper(this);

        setContentView(R.layout.activity_embedded_browser);

        //Customize the toolbar
        Toolbar mToolbar= (Toolbar)findViewById(R.id.toolbar);
        // The actions are inflated into the Toolbar's own menu, not the options menu, so their
        // items are looked up on the Toolbar and kept for enabling and disabling.
        mToolbar.inflateMenu(R.menu.embedded_browser_actions);

        Menu menu = mToolbar.getMenu();
        //update buttons for starting state
        forward = menu.findItem(R.id.embedded_menu_forward);
        back = menu.findItem(R.id.embedded_menu_back);

        mToolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon closes with an empty URL, which tells the caller the user
                // left on their own.
                close("");
            }
        });

        //Get the browser WebView
        browser = (WebView)findViewById(R.id.browserview);
        progressBar = (ProgressBar)findViewById(R.id.browserprogressBar);
        // Matches the 0 to 100 range that WebChromeClient reports in onProgressChanged.
        progressBar.setMax(100);


        // Both clients are attached before the first load, so the starting URL already goes
        // through the routing in InnerBrowser.
        browser.setWebViewClient(new InnerBrowser());
        browser.setWebChromeClient(new ChromeViewClient());
        SetEmbeddedBrowserSettings();

        setTitle("");

        // With no extras or no "url" extra, the screen stays blank until a link is opened.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String startingUrl = extras.getString("url");

            if (startingUrl != null) {
                openRequestFromString(startingUrl);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key closes the screen with an empty result instead of going back in page
        // history. Page history is reached only through the toolbar back button.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            close("");
        }

        return super.onKeyDown(keyCode, event);
    }

    public void setTitle() {

        // Falls back to an empty title when the page has none, so "Loading..." from onPageStarted
        // does not stay on screen.
        if (browser.getTitle() != null) {
            setTitle(browser.getTitle());
        } else {
            setTitle("");
        }
    }

    public void setTitle (String title) {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }


    /**
     * An alpha of 255 is fully opaque and 100 is about 39 percent, so unavailable buttons look
     * dimmed as well as being disabled.
     */
    public void setButtonState() {
        //Update the buttons to match the browser history
        if (forward != null) {
            if (browser.canGoForward()){
                forward.setEnabled(true);
                forward.getIcon().setAlpha(255);
            }
            else {
                forward.setEnabled(false);
                forward.getIcon().setAlpha(100);
            }
        }

        if (back != null){
            if (browser.canGoBack()) {
                back.setEnabled(true);
                back.getIcon().setAlpha(255);
            }
            else {
                back.setEnabled(false);
                back.getIcon().setAlpha(100);
            }
        }

    }


    /*
     * Loads a new URL in the WebView
     *  @param url the URL to load
     */
    public void openRequestFromString(String url) {
        //If no protocol is provided we first default to HTTP.  If the source is secure and redirects to https then fine, otherwise HTTP will typically work.

        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            url = String.format("http://%1$s", url);
        }

        browser.loadUrl(url);
        // Progress is reset so the bar does not show the previous page's value before the first
        // onProgressChanged arrives.
        progressBar.setProgress(0);

        setButtonState();
    }


    public void back(MenuItem item) {
        // Guarded so a tap with no history has no effect.
        if (browser.canGoBack()) {
            browser.goBack();
        }
    }

    public void forward(MenuItem item) {
        if (browser.canGoForward()) {
            browser.goForward();
        }
    }

    public void close(MenuItem item) {
        close("");
    }

    public void close(String url) {
        Intent resultIntent = new Intent();
        // Hand the redirect URL back to the calling Activity
        resultIntent.putExtra("EmbeddedBroswerRedirectUrl", url);
        setResult(Activity.RESULT_OK, resultIntent);
        // overridePendingTransition(0,0) has to come right after finish to stop the exit
        // animation.
        finish();
        overridePendingTransition(0,0);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

   private void showProgressBar(Boolean status) {
        if (status) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The return value of shouldOverrideUrlLoading is the inverse of loadBrowser: true stops the
     * WebView from loading the URL itself.
     */
    private class InnerBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The checks run in order and the first match wins, so scheme routing comes first,
            // then the fixed host, then plain http and https. A link to that host over https
            // therefore closes the screen instead of loading. Its loadBrowser stays true, so false
            // is returned after close has already called finish.
            Boolean loadBrowser = true;
            String scheme = "";
            String domain = "";


            try {

                // URI.create throws IllegalArgumentException on a malformed URL. The catch below
                // turns that into a dropped navigation.
                URI uri = URI.create(url);

                //Splitting out the scheme and domain so that redirection can be based on
                //the domain of where you are going and the scheme of how you are getting there, mailto, tel, ftp, http, https, etc..
                if (uri.getHost() != null) domain = uri.getHost();
                if (uri.getScheme() != null) scheme = uri.getScheme();

                //Take care of some special cases where external routing is desired.  Put these at the start
                if (scheme.toLowerCase().equals("mailto")) {
                    //Start a blank intent to send an email.
                    loadBrowser = false;
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                }

                else if (scheme.toLowerCase().equals("tel")){
                    //Open the dialer.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    loadBrowser = false;
                    startActivity(intent);
                }

                else if (url.startsWith("intent://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    loadBrowser = false;
                    startActivity(intent);
                }

                else if (domain.toLowerCase().contains("webmobile.experientengage.com")){
                    close(url);
                }

                else if (scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https")) {
                    //Send all http and https through the Embedded Browser Activity
                    mPreferencesHelper.setPreference("EmbeddedBrowserLastUrlKey", url);
                }
                else if (scheme.toLowerCase().equals("pinterest")){
                    // This scheme is dropped without opening anything.
                    loadBrowser = false;
                }

                else {
                    //Hand any other scheme to an external app
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    loadBrowser = false;
                    startActivity(i);
                }

            }



        catch(IllegalArgumentException | ActivityNotFoundException ea) {
            // Also covers links with no installed app to handle them: the navigation is cancelled
            // and the page stays where it was.
            loadBrowser = false;
        }

            return !(loadBrowser.equals(true));
    }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the progress bar and a placeholder title as soon as loading starts.
            // onPageFinished then hides the bar and sets the page's own title.
            setButtonState();
            showProgressBar(true);
            setTitle("Loading...");
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            setButtonState();
            showProgressBar(false);
            setTitle();
        }

    }

    private class ChromeViewClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {

            // Drives the bar set up in onCreate with a maximum of 100.
            progressBar.setProgress(progress);
            super.onProgressChanged(view, progress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            //Requests to open new windows are not opened
            return  true;
        }
    }

}
