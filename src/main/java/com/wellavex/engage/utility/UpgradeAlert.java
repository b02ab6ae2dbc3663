/*
 * Decides in the background whether the app version is below the required or current version
 * reported by a server. The caller passes five strings: server URL, app version, cached current
 * version, cached required version and the last call time in milliseconds as text. doInBackground
 * stores these in fields, SetUpgradeState refreshes the versions only when enough time has passed
 * or one is empty, then picks an UpgradeState, and onPostExecute hands the UpgradeInfo to the
 * listener.
 */
package com.wellavex.engage.utility;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeAlert extends AsyncTask <String, Object, UpgradeAlert.UpgradeInfo >  {

    private UpgradeAlertListener listener;
    private String versionURL;
    private String appVersion;
    String curApiVersion;
    String reqApiVersion;
    private long lastAPICall;
    private UpgradeInfo info;

    public final static long FIVE_MINUTES = 300000;
    public UpgradeAlert(UpgradeAlertListener listener){
        this.listener = listener;
    }

    @Override
    protected UpgradeInfo doInBackground(String... data) {
        versionURL = data[0];
        appVersion = data[1];
        curApiVersion = data[2];
        reqApiVersion = data[3];

        // An empty time becomes exactly five minutes ago, which meets the check below and forces a
        // fetch; non-numeric text makes parseLong throw.
        if (!data[4].equals("")) {
            lastAPICall = Long.parseLong(data[4]);
        } else{
            lastAPICall = System.currentTimeMillis() - FIVE_MINUTES;
        }

        info = SetUpgradeState();
        return info;
    }

    private long GetMillisecondsSinceLastAttempt(){
        return System.currentTimeMillis() - lastAPICall;
    }

    private UpgradeInfo SetUpgradeState(){
        String TAG = "HttpCOnnection";

        // Without braces this if guards only the try block: when false, e.g. a last call two
        // minutes ago with both versions set, no request is made and the cached versions are
        // compared.
        if (GetMillisecondsSinceLastAttempt() >= FIVE_MINUTES || curApiVersion.equals("") || reqApiVersion.equals(""))
        try {
            URL url = new URL(versionURL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("POST");
            // An error status makes getInputStream throw, and the outer catch logs it, leaving the
            // cached versions in use.
            int responseCode = con.getResponseCode();
            Log.d(TAG, "Sending 'GET' request to URL : " + url);
            Log.d(TAG, "Response Code : " + responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String versionString = response.toString();
            // Strips all whitespace, including any inside JSON string values, before reading
            // Version, then Android, then cur and req.
            versionString = versionString.replaceAll("\\s+","");

            try {
                JSONObject json = new JSONObject(versionString);

                JSONObject vobj = json.getJSONObject("Version");
                JSONObject jsonAndroid = vobj.getJSONObject("Android");

                if (jsonAndroid.has("cur")){
                    curApiVersion = jsonAndroid.getString("cur");
                }

                if (jsonAndroid.has("req")) {
                    reqApiVersion = jsonAndroid.getString("req");
                }

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }

        } catch (Exception ex) {
            Log.e("HTTP error", "Error making api call: " + ex.toString());
        }

        // req is checked first, so an app below both versions gets BelowReq.
        UpgradeState state = UpgradeState.Current;
        if (VersionHelper.versionCompare(appVersion, reqApiVersion) < 0){
            state = UpgradeState.BelowReq;
        } else if  (VersionHelper.versionCompare(appVersion, curApiVersion) < 0){
            state = UpgradeState.BelowCurrent;
        }

        // lastCall is the value set in doInBackground; this method never updates it.
        return new UpgradeInfo(curApiVersion, reqApiVersion, lastAPICall, state );
    }

    @Override
    protected void onPostExecute(UpgradeInfo upgradeInfo) {
        // AsyncTask runs this on the main thread.
        listener.onVersionStateResolved(upgradeInfo);

    }

    public class UpgradeInfo {
        public String cur;
        public String req;
        public Long lastCall;
        public UpgradeState state;

        public UpgradeInfo (String cur, String req, Long last, UpgradeState state){
            this.cur = cur;
            this.req = req;
            this.state = state;
            this.lastCall = last;
        }
    }
    public enum UpgradeState {
        BelowReq,
        BelowCurrent,
        Current
    }
}
