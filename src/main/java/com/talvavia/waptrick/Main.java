/*
 * On creation, this activity fetches an update description as JSON in the background and stores
 * its ad unit settings through AppConfig. It then adds a FragmentMain whose "json" argument is
 * either that JSON, when a newer version code is offered, or the string "false". The activity and
 * its AppConfig are kept in static fields so that the static displayInterstitial can build an
 * interstitial from the stored unit and record the time. A back press first goes back in
 * FragmentMain's web view when it can, and only otherwise closes the activity.
 */
package com.talvavia.waptrick;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class Main extends FragmentActivity {

    /**
     * Public and not final, so it can be changed before the activity is created; the test sets it
     * to a file URI.
     */
    public static String urlupdate = "http://mirror.example/com.talvavia.waptrick_latest.json";
    private static Main main;
    private static AppConfig appconfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // displayInterstitial reads these statics, so it must not run before onCreate has set
        // them.
        main = this;
        appconfig = new AppConfig(this);
        new CheckUpdate().execute(urlupdate);
    }

    public static void displayInterstitial() {
        // Assumes CheckUpdate has already stored a config row, and reads the ad unit from the
        // first row.
        Cursor cursor = appconfig.SelectConfig();
        cursor.moveToFirst();
        InterstitialAd interstitial = new InterstitialAd(main);
        interstitial.setAdUnitId(cursor.getString(cursor.getColumnIndex("interstitial")));
        cursor.close();
        interstitial.loadAd(new AdRequest.Builder().build());
        interstitial.show();
        appconfig.updatetime();
    }

    @Override
    public void onBackPressed() {
        if (FragmentMain.webView != null && FragmentMain.canGoBack()) {
            FragmentMain.goBack();
        } else {
            super.onBackPressed();
        }
    }

    class CheckUpdate extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as a single token.
                String json = new Scanner(new URL(params[0]).openStream(), "UTF-8").useDelimiter("\\A").next();
                JSONObject jsonObj = new JSONObject(json);
                int cfid = jsonObj.getInt("cfid");
                String banner = jsonObj.getString("banner");
                String interstitial = jsonObj.getString("interstitial");
                // A null lasttime() is taken to mean no row exists yet, so the first fetch inserts
                // and later fetches update. The config is written before the version check, so it
                // is kept even when no update is offered.
                if (appconfig.lasttime() == null) {
                    appconfig.insertconfig(cfid, banner, interstitial);
                } else {
                    appconfig.updateconfig(cfid, banner, interstitial);
                }
                int versioncode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // versioncode is read as a JSON string and parsed. For example, "2" against an
                // installed 1 returns the JSON, while "1" falls through to "false".
                if (Integer.parseInt(jsonObj.getString("versioncode")) > versioncode) return json;
            } catch (Exception e) {
            }
            // A network failure, bad JSON, a missing key or a non-numeric version code all end
            // here, so the fragment still gets "false".
            return "false";
        }
        @Override
        protected void onPostExecute(String json) {
            // Runs on the main thread, and adds the fragment over the content view whatever string
            // came back.
            FragmentMain fragment = new FragmentMain();
            Bundle args = new Bundle();
            args.putString("json", json);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
