/*
 * These Robolectric tests drive Main end to end. Each test writes an update JSON to a temporary
 * file, points Main.urlupdate at it, builds the activity and then runs queued main-looper work, so
 * the fragment is attached before any assertion. Helpers read the fragment's views, the web view's
 * client, the started intents and the shadow DownloadManager's requests. The tests feed the client
 * URLs, page finishes and errors, or broadcast download completions, then check views, toasts,
 * logs, the stored config and tracker hits.
 */
package com.talvavia.waptrick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * UPDATE offers version code "2". CURRENT replaces only the exact quoted "2", so "2.0" and the
     * date stay the same and just the version code becomes "1". The tests expect 2 to count as
     * newer than the installed app and 1 not to.
     */
    private static final String UPDATE = "{\"versioncode\":\"2\",\"versionname\":\"2.0\",\"date\":\"2026-12-01\",\"news\":\"Faster downloads\","
            + "\"cfid\":7,\"banner\":\"banner-7\",\"interstitial\":\"inter-7\"}";
    private static final String CURRENT = UPDATE.replace("\"2\"", "\"1\"");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> controller;
    private Main main;
    private View root;
    private WebView web;
    private WebViewClient client;

    @Before
    public void runTasksInPlace() {
        // Runs each AsyncTask's background work on the calling thread, so CheckUpdate's fetch
        // finishes inside setup() instead of on a thread the test would have to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start(String json) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // Main reads urlupdate when it is created, so it must be set before buildActivity. A file
        // URI lets URL.openStream read the JSON with no network.
        Main.urlupdate = file.toURI().toString();
        // setup() creates, starts and resumes the activity. idle() then runs the posted
        // onPostExecute and the committed fragment transaction, so that findFragmentById finds the
        // fragment.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        idle();
        root = main.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        web = root.findViewById(R.id.view_web);
        // Taking the client from the shadow lets tests call its callbacks directly, without real
        // page loads.
        client = shadowOf(web).getWebViewClient();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    private long lastDownloadId() {
        // Treats the newest request id as the request count minus one, so ids are taken as
        // numbered from zero.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() - 1;
    }

    private DownloadManager.Request lastDownload() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(lastDownloadId());
    }

    private void downloadComplete(long id) {
        // Idling after the broadcast lets the registered receiver run before the test checks its
        // effects.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void startsOnSiteWhenNoNewerVersionAndSendsScreenHit() throws Exception {
        start(CURRENT);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://mirror.example/", shadowOf(web).getLastLoadedUrl());
        Tracker t = ((AnalyticsTracking) main.getApplication()).getTracker(AnalyticsTracking.TrackerName.APP_TRACKER);
        // Expects exactly one hit, whose &cd key (the screen name the stub Tracker stamps on it)
        // is the package name.
        assertEquals(1, t.hits.size());
        assertEquals("com.talvavia.waptrick", t.hits.get(0).get("&cd"));
    }

    @Test
    public void startOfflineSaysSoAndHidesSite() throws Exception {
        // A null active network makes the app report that there is no connection instead of
        // loading the site.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(CURRENT);
        assertTrue(text(R.id.info).contains("do not have an internet connection"));
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void unreadableUpdateLeadsToSite() throws Exception {
        // Non-JSON makes CheckUpdate return "false", so the site loads and the update panel stays
        // hidden.
        start("<html>not json</html>");
        assertEquals(View.GONE, root.findViewById(R.id.scrollupdate).getVisibility());
        assertEquals("http://mirror.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void newerVersionShowsUpdateAndInstallsIt() throws Exception {
        start(UPDATE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.scrollupdate).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        String info = text(R.id.infoupdate);
        for (String part : new String[] {"Version Code : 2", "Version Name : 2.0", "Build Date : 2026-12-01", "Faster downloads"}) {
            assertTrue(info, info.contains(part));
        }
        assertTrue(text(R.id.updateButton).length() > 0);

        root.findViewById(R.id.updateButton).performClick();
        idle();
        assertEquals("http://mirror.example/com.talvavia.waptrick_latest.apk", shadowOf(lastDownload()).getUri().toString());
        // A completion for an id that was never enqueued must not start the installer. Only the
        // real id does, and only once, as the final null check shows.
        downloadComplete(lastDownloadId() + 1);
        assertEquals(null, started());
        downloadComplete(lastDownloadId());
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/com.talvavia.waptrick_latest.apk"));
        assertEquals(null, started());
    }

    @Test
    public void mirrorLinksStayAndOthersLeave() throws Exception {
        start(CURRENT);
        // A link on the mirror host is loaded in the web view and reported as handled. Any other
        // host is handed to an external ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://mirror.example/en/games"));
        assertEquals("http://mirror.example/en/games", shadowOf(web).getLastLoadedUrl());
        assertEquals(null, started());
        client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page");
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://elsewhere.example/page", out.getDataString());
    }

    @Test
    public void loadFileLinkDownloadsUnderItsName() throws Exception {
        start(CURRENT);
        // A load-file URL becomes a DownloadManager request whose description and destination file
        // use the last path segment, song.mp3.
        client.shouldOverrideUrlLoading(web, "http://waptrick.com/load-file/42/song.mp3");
        DownloadManager.Request request = lastDownload();
        assertEquals("http://waptrick.com/load-file/42/song.mp3", shadowOf(request).getUri().toString());
        assertEquals("song.mp3", shadowOf(request).getDescription());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/song.mp3"));
        assertEquals("Download Starting", ShadowToast.getTextOfLatestToast());
        // The activity is cycled through pause, stop, restart and resume before completion, to
        // check that the completion toast still arrives. That makes two toasts in all, and no
        // installer intent starts for a non-APK file.
        controller.pause().stop().restart().resume();
        downloadComplete(lastDownloadId());
        assertEquals("Download Completed! Check in Download directory", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(null, started());
    }

    @Test
    public void bufferPagesOfferThePlayerForTheirMedia() throws Exception {
        start(CURRENT);
        View play = root.findViewById(R.id.fab_play);
        String[][] cases = {{"mp3", "audio/*"}, {"3gp", "video/*"}};
        for (String[] c : cases) {
            client.onPageFinished(web, "http://mirror.example/en/buffer_mwap.jsp?floc=%2Ffiles%2Fclip." + c[0]);
            assertEquals(View.VISIBLE, play.getVisibility());
            play.performClick();
            Intent player = started();
            assertEquals(Intent.ACTION_VIEW, player.getAction());
            assertEquals(c[1], player.getType());
            assertEquals("http://waptrick.com/files/clip." + c[0], player.getDataString());
        }
        client.onPageFinished(web, "http://mirror.example/en/buffer_mwap.jsp?floc=%2Ffiles%2Fapp.jar");
        assertEquals(View.GONE, play.getVisibility());
    }

    @Test
    public void failedLoadShowsItsError() throws Exception {
        start(CURRENT);
        // A host lookup error hides the web view and shows the message that matches that error
        // code.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", "http://mirror.example/");
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(text(R.id.info).contains("Server or proxy hostname lookup failed"));
    }

    @Test
    public void backGoesBackInTheSite() throws Exception {
        start(CURRENT);
        // Two history entries make going back possible, so a back press returns to the first page
        // and leaves the activity open.
        shadowOf(web).pushEntryToHistory("http://mirror.example/");
        shadowOf(web).pushEntryToHistory("http://mirror.example/en/games");
        main.onBackPressed();
        assertEquals("http://mirror.example/", web.getOriginalUrl());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void interstitialWaitsForTimeLimit() throws Exception {
        start(CURRENT);
        AppConfig config = new AppConfig(main);
        // Sets lastads to 300001 ms ago, one ms past the 300000 ms gap the test expects. The next
        // mirror link therefore shows the stored inter-7 unit once, and the second link straight
        // after shows nothing.
        long past = System.currentTimeMillis() - 300001;
        config.getWritableDatabase().execSQL("UPDATE appconfig SET lastads = ?", new Object[] {past});
        client.shouldOverrideUrlLoading(web, "http://mirror.example/en/games");
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals("shown: inter-7", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
        // A stored time later than past + 300000 shows the timestamp was refreshed to about now.
        assertTrue(config.lasttime() > past + 300000);
        client.shouldOverrideUrlLoading(web, "http://mirror.example/en/music");
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void adSettingsAreStoredThenReplaced() throws Exception {
        start(CURRENT);
        // Replacing every 7 turns cfid into 8 and the units into banner-8 and inter-8. The second
        // start must update the single row rather than add one.
        start(CURRENT.replace("7", "8"));
        Cursor cursor = new AppConfig(main).SelectConfig();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(8, cursor.getInt(0));
        assertEquals("banner-8", cursor.getString(1));
        assertEquals("inter-8", cursor.getString(2));
    }
}
