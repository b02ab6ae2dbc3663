/*
 * Hosts the app's one WebView, loads the event web app with a device and instance query string,
 * and routes each link the page would navigate to into a native handler: mail, dial, calendar
 * download, file viewer, redirect service, in-place load or an embedded browser. Native results
 * (QR scans, picked or captured photos, embedded browser returns, notification clicks and views,
 * the FCM token) go back to the page as functions built by JavaScriptHelper and loaded through
 * postToWebView. onResume picks what to load from getIntentURL and the navigation flags that
 * onActivityResult sets, then starts a version check answered in onVersionStateResolved. Shared
 * preferences hold the last URLs, the version check state and whether the web app has loaded once.
 */
package com.wellavex.engage.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellavex.engage.R;
import com.wellavex.engage.constants.ApplicationConstants;
import com.wellavex.engage.models.EngageNotification;
import com.wellavex.engage.utility.DeviceUuidFactory;
import com.wellavex.engage.utility.InternetHelper;
import com.wellavex.engage.utility.JavaScriptHelper;
import com.wellavex.engage.utility.JavaScriptInterceptor;
import com.wellavex.engage.utility.PhotoUploadsHelper;
import com.wellavex.engage.utility.PreferencesHelper;
import com.wellavex.engage.utility.UpgradeAlert;
import com.wellavex.engage.utility.UpgradeAlertListener;
import com.flurry.android.FlurryAgent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implements UpgradeAlertListener so the UpgradeAlert task started in startVersionCheckTask can
 * report its result back through onVersionStateResolved.
 */
public class MainWebActivity extends BaseActivity implements UpgradeAlertListener {

    /**
     * Request codes told apart in onActivityResult; the QR scan uses IntentIntegrator.REQUEST_CODE
     * instead and is checked before both of these.
     */
    private static final int FILECHOOSER_RESULTCODE = 999999;
    private static final int EMBEDDEDBROWSER_RESULTCODE = 999998;
    /**
     * Log tag used when queryString logs the query string it built.
     */
    public static final String queryStringTag = "queryStringTag";
    private WebView mEngageWebView;
    private BroadcastReceiver mReceiver;
    private PreferencesHelper mPreferencesHelper;
    /**
     * File that uploadPhoto hands to camera apps; onActivityResult reads the photo from here when
     * the picker returns no data URI.
     */
    private Uri outputFileUri;
    /**
     * The action and value passed to uploadPhoto, carried across the picker round trip and reset
     * to empty once onActivityResult has read them.
     */
    private String fileType="";
    private String ownerId="";
    /**
     * When true, getCorrectMobileURL points at the bundled asset page instead of the web mobile
     * URL.
     */
    public boolean testing = false;
    /**
     * Set by every onActivityResult so the onResume that follows keeps the current page instead of
     * reloading it.
     */
    public boolean activityNavigation = false;
    /**
     * Set when the embedded browser returns canceled; it makes onResume take the full load path
     * even though activityNavigation is set.
     */
    public boolean canceledActivityNavigation = false;
    public boolean intentNavigation = false;
    /**
     * Tells us if the event app has loaded
     */
    private boolean loadingFinished = true;
    /**
     * Tells us if the app is redirecting
     */
    private boolean redirect = false;
    /**
     * True only while the intent still carries both the "id" and "eventCode" extras;
     * handlePushNote removes them, so this turns false once a note is handled.
     */
    public boolean hasPushNote(){
    	boolean ret = false;
    	Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
    	if (extras != null && extras.containsKey("id") && extras.containsKey("eventCode")){
    		ret = true;
    	}
    	return ret;
    }
    
    /**
     * Reports a notification click to the page at most once per intent, because the consumed
     * extras are removed before Track runs. It is called from onPageFinished and from onResume
     * when nothing is loaded, so the removal stops later page loads from reporting the same click
     * again.
     */
    public void handlePushNote(){
    	Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
    	if (extras != null && extras.containsKey("id") && extras.containsKey("eventCode")){
    		String pushNoteId = extras.getString("id");
    		String eventCode = extras.getString("eventCode");
    		String msg = extras.getString("body");
    		String trackedUrlNew = "";
    		if (extras.containsKey("url") && extras.getString("url") != null){
    			String pushNoteDateAsString = extras.getString("PushNoteUtcDate");
    			String trackedUrlOld = extras.getString("url");
    			String schemeToIndex = getString(R.string.Protocol) + "://";
    			if (trackedUrlOld.indexOf(schemeToIndex) != -1){
    				trackedUrlNew = trackedUrlOld.substring(schemeToIndex.length());
    			}
    			else{
    				trackedUrlNew = trackedUrlOld;
    			}
    			intent.removeExtra("url");
    		}
    		// Removing the extras here, before tracking, also makes hasPushNote false from now on.
    		intent.removeExtra("id"); 
    		intent.removeExtra("body"); 
    		intent.removeExtra("eventCode"); 

    		// The click is stamped with the current UTC time, not the note's own date.
    		String time = GetUTCdatetimeAsString();
    		// When the event code is empty, nothing is reported, but the extras have already been
    		// removed.
    		if(!eventCode.isEmpty())
    			Track(eventCode, "Click", pushNoteId, msg, trackedUrlNew, time); 
    	}
    }
    
    /**
     * Formats the current time in UTC as yyyy-MM-ddTHH:mm:ss followed by a literal "+00:00"; the
     * offset is fixed text, which is correct only because the time zone is set to UTC.
     */
    public static String GetUTCdatetimeAsString()
    {
        final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'+00:00'";
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date());

        return utcTime;
    }

    public String getCorrectMobileURL() {
        return testing ? "file:///android_asset/index.html" : getWebMobileURL();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mPreferencesHelper = new PreferencesHelper(this);   	
    	
        // When the device has no connection and the web app has never loaded, the offline warning
        // is shown. launchOfflineWarning finishes this activity, but the rest of onCreate still
        // runs.
        if(!InternetHelper.hasSomeConnection(this) && !eventAppDownloaded()){
            launchOfflineWarning();
		}

        setContentView(R.layout.activity_main_web);
        
        mEngageWebView = (WebView)findViewById(R.id.mainScreen);


        // Restoring the WebView history means getUrl is no longer empty, so onResume routes the
        // intent URL through handleUrl instead of loading the start URL again.
        if(savedInstanceState != null) {
            Log.d("web url", "instance state restored");
            mEngageWebView.restoreState(savedInstanceState);
        }
        else{
            Log.d("web url", "instance state not restored");
        }

        WebSettings ws = mEngageWebView.getSettings();

        ws.setJavaScriptEnabled(true);
        ws.setUseWideViewPort(false);
        ws.setSupportZoom(true);
        // These two file URL settings are applied only on API levels above JELLY_BEAN.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            ws.setAllowFileAccessFromFileURLs(true);
            ws.setAllowUniversalAccessFromFileURLs(true);
        }

        ws.setAllowContentAccess(true);

        ws.setBuiltInZoomControls(true);

        ws.setLoadsImagesAutomatically(true);

        ws.setDomStorageEnabled(true);

        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        ws.setAllowFileAccess(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Remote WebView debugging is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mEngageWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mEngageWebView.setScrollbarFadingEnabled(true);

        // Exposes a JavaScriptInterceptor to page scripts under the name "external".
        mEngageWebView.addJavascriptInterface(new JavaScriptInterceptor(this), "external");

        mEngageWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){
                // Grants geolocation to the requesting origin and asks the WebView to remember the
                // grant, so the user sees no prompt.
                callback.invoke(origin, true, true);
            }
        });

        mEngageWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(!loadingFinished){
                    redirect = true;
                }
                loadingFinished = false;
                handleUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // loadingFinished becomes true only for a finish that was not a redirect, and the
                // redirect flag is cleared here in either case, so the next finish counts as
                // complete.
                super.onPageFinished(view, url);

                if(!redirect){
                    loadingFinished = true;
                }

                if(!loadingFinished || redirect){
                    redirect = false;
                }

                // On each finished page the FCM token is sent to the page again, the web app is
                // recorded as downloaded for later offline launches, and any pending notification
                // click is reported.
                String token = FirebaseInstanceId.getInstance().getToken();
                SetFCMToken(token);
                setEventAppDownloadSuccess();
                handlePushNote();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            	String msg = "*******onReceivedError****************: " + description;
            	System.out.println(msg);
                // Only timeouts and failed host lookups send the user to the offline warning;
                // other errors are just printed.
                if(errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                    launchOfflineWarning();
            }
        });
    }

    @Override
    public void onVersionStateResolved(UpgradeAlert.UpgradeInfo info) {

        // The current and required API versions and the time of this check are stored so that the
        // next startVersionCheckTask can pass them back to UpgradeAlert.
        Long time = System.currentTimeMillis();
        //Store last api version info and time for later usage
        mPreferencesHelper.setPreference("LastCurApiVersionKey", info.cur);
        mPreferencesHelper.setPreference("LastReqApiVersionKey", info.req);
        mPreferencesHelper.setPreference("VersionCheckKey", time.toString());

        if(info.state != UpgradeAlert.UpgradeState.Current) {
            String title = "";
            String message = "";
            Boolean showAlert = false;

            //Required updates are shown at most every 5 minutes, optional ones once a day
            String lastAttempt = mPreferencesHelper.getPreference("LastVersionAlertKey");
            // A missing or unparsable last alert time counts as a full day, so the first alert of
            // either kind always qualifies. For example, an optional update last shown 2 hours ago
            // gives 7,200,000 ms, which is below DAY_IN_MILLIS (86,400,000), so no alert is shown.
            Long millisecondsSinceLastAttempt = DateUtils.DAY_IN_MILLIS;
            if(lastAttempt != null && !lastAttempt.equals("")){
                try {
                    millisecondsSinceLastAttempt = System.currentTimeMillis() - Long.parseLong(lastAttempt);
                }catch(NumberFormatException e){}
            }

            // A required update repeats once UpgradeAlert.FIVE_MINUTES has passed; an available
            // update repeats only after a day.
            if(info.state == UpgradeAlert.UpgradeState.BelowReq && millisecondsSinceLastAttempt >= UpgradeAlert.FIVE_MINUTES) {
                title = "App Update Required";
                message = "Please update your Engage app in the Play store.";
                showAlert = true;
            }else if(info.state == UpgradeAlert.UpgradeState.BelowCurrent && millisecondsSinceLastAttempt >= DateUtils.DAY_IN_MILLIS){
                showAlert = true;
                title = "App Update Available";
                message = "Please update your Engage app in the Play store.";
            }

            if(showAlert){
                // The time is saved when the alert is shown, not when a button is pressed, so
                // pressing "Later" still starts the throttle window.
                mPreferencesHelper.setPreference("LastVersionAlertKey", Long.valueOf(System.currentTimeMillis()).toString());

                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Download",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String playStoreUrl = getString(R.string.GooglePlayApplicationUrl);
                            try {
                                // Opens the Play store URL from resources; if no app can handle
                                // it, the failure is only logged.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)));
                            } catch (ActivityNotFoundException e) {
                                Log.e("Activity error", "Error launching play store: " + e.toString());
                            }
                        }}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Ignore this update
                        }
                    });

                alert.setTitle(title);
                alert.show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the following onResume read the new intent's URL and
        // notification extras through getIntentURL and handlePushNote.
        setIntent(intent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if ( mEngageWebView!=null ) {
            mEngageWebView.removeAllViews();
            // Destroys the WebView and drops the field; postToWebView uses mEngageWebView, so it
            // needs this to happen only after the last callback.
            mEngageWebView.destroy();
        }
        mEngageWebView = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // parseActivityResult returns a result only for the scanner's request code, so this check
        // comes first. activityNavigation is set before the request code is examined, so any
        // returning activity keeps the current page on the next resume.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        //redirecting back to the main web view shouldn't reload the main web view
        activityNavigation = true;
        if (scanResult != null && scanResult.getContents() != null)
        {
            // handle scan result
            String scannedUrl = scanResult.getContents();
            // A scanned code is passed to the page as its redirect URL.
            SetRedirectURL(scannedUrl);
        }
        else if(requestCode == FILECHOOSER_RESULTCODE && resultCode == RESULT_OK){
            // A gallery pick gives a content URI in data; when there is none, the else branch
            // reads the camera's output from outputFileUri.
            Uri result=(data == null || resultCode != RESULT_OK) ? null : data.getData();
            // The pending action and owner are copied and then cleared, so a later pick cannot
            // reuse them.
            final String action=fileType;
            final String value=ownerId;
            fileType="";
            ownerId="";
            PhotoUploadsHelper photoUploadsHelper=new PhotoUploadsHelper(this);
            Bitmap bm;
            String encoded;
            if(result != null){
                bm=photoUploadsHelper.getBitmap(result,false);
                if(bm != null){
                    encoded = PhotoUploadsHelper.encodeTobase64(bm);
                    Log.d("photos", encoded);
                    // The image goes back to the page base64 encoded with the content type
                    // "image/jpeg", along with the action and owner from uploadPhoto.
                    UploadData(action,value,"image/jpeg",encoded);
                }
            }else if(outputFileUri != null){
                bm=photoUploadsHelper.getBitmap(outputFileUri,true);
                if(bm != null){
                    encoded = PhotoUploadsHelper.encodeTobase64(bm);
                    Log.d("camera", encoded);
                    UploadData(action,value,"image/jpeg",encoded);
                }
            }
        }
        else if(requestCode == EMBEDDEDBROWSER_RESULTCODE){
            if(resultCode == RESULT_CANCELED){
                canceledActivityNavigation = true;
            }
            if(resultCode == RESULT_OK){
                if(data != null && data.getExtras() != null){
                    Bundle extras=data.getExtras();
                    String url = extras.getString("EmbeddedBroswerRedirectUrl");
                    if(!url.equals("")){
                        handleUrl(url);
                    }
                    extras.remove("EmbeddedBroswerRedirectUrl");
                }
                else {
                    String oldUrl = mPreferencesHelper.getPreference("EmbeddedBrowserLastUrlKey");
                    launchEmbeddedBrowser(oldUrl);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends a "View" event for each stored viewed notification, using that note's own date, then
     * clears the list so each view is reported once. It runs on every resume and whenever the
     * CLEARLIST broadcast arrives while the activity is resumed.
     */
    protected void processViewedNotifications(){
        //Process notifications viewed
        List<EngageNotification> notes=mPreferencesHelper.getNotificationList("ViewedNotificationsList");
        for(EngageNotification note: notes){
            Track(note.getEventCode(), "View", note.getId(), note.getBody(), note.getUrl(), note.getPushNoteUtcDate());
        }
        mPreferencesHelper.clearNotificationList("ViewedNotificationsList");
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pairs with the registerReceiver in onResume; a new receiver is created on each resume,
        // so each one is unregistered here.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // The receiver exists only between onResume and onPause, so CLEARLIST broadcasts sent
        // while paused are missed; the direct processViewedNotifications call below catches up on
        // resume.
        IntentFilter intentFilter = new IntentFilter("com.wellavex.engage.CLEARLIST");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processViewedNotifications();
            }
        };

        registerReceiver(mReceiver, intentFilter);

        processViewedNotifications();
    	/*
    	 * Figure out what url to load
    	 * Push notifications -> url in intent data extras
    	 * Query string redirect -> url is query string redirect url, which comes through the intent's data string
    	 */
        String webmobile="";
        String intentUrl = this.getIntentURL();
        // Coming back from a scan, photo or embedded browser OK only clears the flag: no load, no
        // notification handling and no version check.
        if(activityNavigation && !canceledActivityNavigation){
            activityNavigation = false;
        }
        else{
            activityNavigation = false;
            canceledActivityNavigation = false;
            String webUrl = mEngageWebView.getUrl();
            // A web mobile URL in the intent is loaded directly. If the WebView is still empty,
            // the start URL is loaded with the intent URL as the r parameter. Otherwise the intent
            // URL is handled like a clicked link, and an empty one is ignored.
            if(isWebMobileUrl(intentUrl)){
                webmobile = intentUrl;
            }
            else if(webUrl==null || webUrl.equals("")){
                //the app hasn't been launched yet
                if(!intentUrl.toLowerCase().isEmpty())
                    webmobile = getCorrectMobileURL() + queryString(intentUrl);
                else
                    webmobile = getCorrectMobileURL() + queryString("");
            }
            else{
                if(!intentUrl.isEmpty()){
                    handleUrl(intentUrl);
                }
            }
            // When a page load starts, onPageFinished later handles the notification click; with
            // nothing to load, it is handled right away.
            if(!webmobile.isEmpty())
                mEngageWebView.loadUrl(webmobile);
            else
                handlePushNote();
            startVersionCheckTask();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView history goes into the bundle for onCreate to restore, and the current URL is
        // also stored in preferences when there is one.
        mEngageWebView.saveState(outState);
        if (mEngageWebView.getUrl() != null && !mEngageWebView.getUrl().equals("")) { //safety check
            mPreferencesHelper.setPreference("LastVisitedUrlKey", mEngageWebView.getUrl());
        }
        Log.d("web url", "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The PersistableBundle variant of onRestoreInstanceState exists only from Lollipop, hence
        // the version check before calling super.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            super.onRestoreInstanceState(savedInstanceState, persistentState);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's own history first and leaves the activity only when
        // there is none.
        if (mEngageWebView != null && mEngageWebView.canGoBack()) {
            mEngageWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the Flurry analytics session here and ends it in onStop, so the session covers
        // exactly the time the activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Opens a URL in the EmbeddedBrowser activity. The URL is saved first so that onActivityResult
     * can reopen it when the browser returns OK without extras.
     */
    public void launchEmbeddedBrowser(String url) {
        Intent intent = new Intent(this, EmbeddedBrowser.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("url", url);
        mPreferencesHelper.setPreference("EmbeddedBrowserLastUrlKey", url);
        startActivityForResult(intent, EMBEDDEDBROWSER_RESULTCODE);
    }

    public void launchOfflineWarning(){
        //app isn't on and we aren't online
        Intent intent = new Intent(this, OfflineWarningActivity.class);
        // CLEAR_TOP together with finish() takes this activity off the stack, so Back does not
        // return to the broken web view.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the scanner activity registered for the package name plus ".BARCODESCAN"; its result
     * returns under IntentIntegrator.REQUEST_CODE.
     */
    public void launchQRScanner() {
        String intentString = this.getPackageName() + ".BARCODESCAN";
        Intent intent = new Intent(intentString);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int boxLength = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The scan box is the shorter screen side less 10 percent. For example, 1080×1920 gives
        // 1080 − 108.0 = 972; the compound assignment casts the double back to an int.
        boxLength -= boxLength * 0.1;

        // Pass width & height of box in which the barcode needs to be scanned.
        intent.putExtra("SCAN_WIDTH", boxLength);
        intent.putExtra("SCAN_HEIGHT", boxLength);

        intent.putExtra("PROMPT_MESSAGE",
                getString(R.string.zxing_qrscanner_message));

        //No reason to ever show this screen - scan and then leave
        intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);

        intent.putExtra("SCAN_MODE", "QR_CODE_MODE"); // "PRODUCT_MODE for bar codes

        startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
    }

    /**
     * Offers a single chooser for a gallery pick plus one entry per installed camera app. Each
     * camera entry is told to write to a fresh randomly named file under "MyDir" on external
     * storage. The action and value are kept in fields so that onActivityResult can send the image
     * to the page for the right owner.
     */
    public void uploadPhoto(String action,String value){
        // Determine Uri of camera image to save.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
        // Only the folder is created here; the image file is written by the camera app, if the
        // user picks one.
        root.mkdirs();
        final File sdImageMainDirectory = new File(root,UUID.randomUUID().toString());
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Each capture intent is pinned to one camera activity, so the chooser lists every
            // camera app separately next to the gallery option.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        //add values to be passed
        chooserIntent.putExtra("action",action);
        chooserIntent.putExtra("value",value);
        //set variables to get passed
        fileType=action;
        ownerId=value;
        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    //Handles URL hits coming from the web view
    private void handleUrl(String url) {
        // Checks run in a fixed order: page message, mailto, tel, .ics download, allowed file
        // extension, redirect service hosts, then web mobile or embedded browser. For a message
        // link, the text after the marker goes to JavaScriptInterceptor.notify; for example,
        // ".../message?data=abc" passes "abc".
        String stringToIndexOn = "message?data=";
        if(url.contains(stringToIndexOn)){
            //pass the message data on to the JavaScript interceptor
            int idx = url.toLowerCase().indexOf(stringToIndexOn) + stringToIndexOn.length();
            String notifyFunction = url.substring(idx,url.length());
            new JavaScriptInterceptor(this).notify(notifyFunction);
        }
        else {
            Uri uri = Uri.parse(url);
            String extension = "";
            List<String> extList = Arrays.asList(ApplicationConstants.ALLOWED_FILE_EXT);
            String domain = uri.getHost()!=null ? uri.getHost() : "";
            String scheme = uri.getScheme()!=null ? uri.getScheme() : "";
            int idx = url.lastIndexOf('.');
            if(idx > 0){
                extension = url.substring(idx + 1);
            }
            if (scheme.toLowerCase().equals("mailto")){
                Intent i = new Intent(Intent.ACTION_SENDTO,Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e("Activity error", "No app takes " + url + ": " + e.toString());
                }
            }
            else if (scheme.toLowerCase().equals("tel")){
                Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("Activity error", "No app takes " + url + ": " + e.toString());
                }
            }
            else if (!extension.isEmpty() && extension.toLowerCase().equals("ics")){
                String path = uri.getPath();
                // The download is named after the last path segment, so "/cal/session.ics" gives
                // "session.ics"; an empty segment falls back to "Export.ics".
                String Name = path == null ? "" : path.substring(path.lastIndexOf('/')+1);
                String s = Name.isEmpty() ? "Export.ics" : Name;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.allowScanningByMediaScanner();
                request.setTitle(s);
                request.setMimeType("text/calendar");
                DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
            else if(!extension.isEmpty() && extList.contains(extension.toLowerCase())){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.e("Activity error", "No app takes " + url + ": " + e.toString());
                }
            }
            else if (domain.toLowerCase().contains("mobileservices.experientengage.com") || domain.toLowerCase().contains("n4e.us")){
                SetRedirectURL(url);
            }
            else{
                // Web mobile URLs load in the main WebView and any other URL opens in the embedded
                // browser.
                if(isWebMobileUrl(url)){
                    mEngageWebView.loadUrl(url);
                }
                else{
                    launchEmbeddedBrowser(url);
                }
            }
        }

    }


    /**
     * Accepts only http or https URLs whose host, compared in lower case, is exactly the web
     * mobile domain or ends with a dot followed by it. A host that merely begins with the domain
     * and adds more labels fails. Null, empty, unparsable, schemeless or hostless input returns
     * false.
     */
    private static boolean isWebMobileUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return false;
            }
            scheme = scheme.toLowerCase();
            host = host.toLowerCase();
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return false;
            }
            return host.equals("webmobile.experientengage.com") || host.endsWith(".webmobile.experientengage.com");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Passes the stored API versions and the time of the last check to UpgradeAlert, which reports
     * back through onVersionStateResolved.
     */
    private void startVersionCheckTask(){
        String versionUrl = getVersionURL();

        //Pull active api version from prefs
        String curApiVersion = mPreferencesHelper.getPreference("LastCurApiVersionKey");
        String reqApiVersion = mPreferencesHelper.getPreference("LastReqApiVersionKey");
        String versionCheck = mPreferencesHelper.getPreference("VersionCheckKey");

        //Execute check method and return UpgradeInfo object in onVersionStateResolved method above
        String appVersion = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version string from resources is used instead.
            appVersion = this.getString(R.string.androidCurrentVersion);
        }

        (new UpgradeAlert(this)).execute(versionUrl, appVersion, curApiVersion, reqApiVersion, versionCheck);
    }

    /**
     * Builds the start query string: instance code, instance name with whitespace removed (for
     * example "My Event" becomes "MyEvent"), platform "a", device UUID, "true" or "false" for
     * camera support, and the redirect URL percent-encoded by Uri.encode. An empty redirect gives
     * "r=" with no value.
     */
    private String queryString( String RedirectURL ) {
    	String InstanceCode = getString(R.string.InstanceCode);
    	String InstanceName = getString(R.string.InstanceName).replaceAll("\\s","");
    	String UDID = new DeviceUuidFactory(this).getDeviceUuid().toString();
    	String Platform = "a";
    	String Camera = String.valueOf(hasRearCamera());

    	String ret =  String.format("?i=%1$s&n=%2$s&p=%3$s&u=%4$s&c=%5$s&r=%6$s",
    			InstanceCode,
    			InstanceName,
    			Platform,
    			UDID,
    			Camera,
    			Uri.encode(RedirectURL));
    	//use the presence of a push note as a sign that we're redirecting - add this to the querystring
    	if (hasPushNote())
    		ret += "&redirecting=1";
        Log.d(queryStringTag, "giving back querystring: " + ret);
    	return ret;
    }

    /**
     * Reads the flag that setEventAppDownloadSuccess sets after any page finishes; an absent key
     * gives false.
     */
    private boolean eventAppDownloaded(){
        boolean ret = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.contains("IndexDownloadedKey")) {
            ret = prefs.getBoolean("IndexDownloadedKey", false);
        }
        return ret;
    }

    private void setEventAppDownloadSuccess(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("IndexDownloadedKey", true);
        // commit writes synchronously, so the flag is stored before the callback returns.
        prefsEdit.commit();
    }
    public boolean hasRearCamera() {
        // Tests for FEATURE_CAMERA, which reports a back-facing camera.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /*
     * Check the two places where we can expect to find a url, extract it from wherever
     * we find it (if anywhere)
     */
    protected String getIntentURL(){
        String ret = "";
    	/*
		 * get the url from either the intent extras or the intent data
		 * check the extras first
		 * If there is no extra but there is url data, pull the querystring's redirecturl
		 */
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String intentDataUrl = intent.getDataString();
        if (extras != null && extras.containsKey("url") && extras.getString("url") != null){
            String pushNoteUrl = extras.getString("url");
            String schemeToIndex = getString(R.string.Protocol) + "://";
            if (pushNoteUrl.indexOf(schemeToIndex) != -1)
                ret = pushNoteUrl.substring(schemeToIndex.length());
            else
                ret = pushNoteUrl;
        }
        else if(intentDataUrl != null && !intentDataUrl.equals("")){
            //take arguments from the querystring
            String stringToIndexOn = "redirecturl=";
            if(intentDataUrl.toLowerCase().contains(stringToIndexOn)){
                int redirectURLidx = intentDataUrl.toLowerCase().indexOf(stringToIndexOn) + stringToIndexOn.length();
                String s = intentDataUrl.substring(redirectURLidx, intentDataUrl.length());
                try {
                    ret = URLDecoder.decode(s, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    ret = "";
                }
            }
        }

    	return ret;
    }

    public void Track(String eventCode, String action, final String id, String message, String url, String date)
    {
        // Reports a notification "Click" or "View" to the page's NativeHandleNotification with all
        // six values.
        String url2 = JavaScriptHelper.createFunction("NativeHandleNotification", eventCode, action,
                id, message, url, date);

        postToWebView(url2);
    }

    public void UploadData(String fileType, String ownerId, String contentType, String uploadData){
        // Passes the upload's action, owner, content type and base64 data to the page's
        // NativeSetUploadData.
        String function = JavaScriptHelper.createFunction("NativeSetUploadData", fileType, ownerId, contentType, uploadData);
        Log.d("photoUloads", function);
        postToWebView(function);
    }

    public void SetRedirectURL(String barcodeData)
    {
        // Used for both scanned codes and redirect service links, not only for barcodes.
        String function = JavaScriptHelper.createFunction("NativeSetRedirectURL", barcodeData);
        postToWebView(function);
    }

    public void SetFCMToken(String token){
        // Called after every finished page, so the page receives the token again after each load.
        String function = JavaScriptHelper.createFunction("NativeSetFCMToken", token);
        postToWebView(function);
    }

    /**
     * Loads the function string built by JavaScriptHelper into the WebView. View.post runs it on
     * the UI thread, so callers on other threads can use this method.
     */
    public void postToWebView(final String url){
        mEngageWebView.post(new Runnable() {
            public void run() {
                Log.d("TrackingFUnction", url);
                mEngageWebView.loadUrl(url);
            }
        });
    }
}
