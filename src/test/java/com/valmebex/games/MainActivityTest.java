package com.valmebex.games;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.*;
import android.webkit.WebView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A release answer one version code above the 1.5 the user agent shows, with an APK link on
     * the same site; the single quotes are kept as they stand.
     */
    private static final String NEWER = "{'versionCode': 16, 'versionName': '1.6', 'apkUrl': 'https://games.example/a.apk'}";
    /**
     * Created on first use and shared by every test, because the stream handler factory installed
     * beside it can be set only once per JVM.
     */
    private static HttpServer server;
    /**
     * The body the next request gets; "500" also switches the status to 500.
     */
    private static String answer;
    /**
     * Replaced in each start call and counted down once the server has written its answer.
     */
    private static CountDownLatch answered;
    /**
     * When true, start finishes the activity before the server may answer.
     */
    private static boolean leave;

    // A local server plays https://games.example once the activity is up; "500" answers an HTTP error.
    private static MainActivity start(String body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which the https handler reads back later.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/downloads/android-release.json", exchange -> {
                // Blocks until start leaves its synchronized block, so the answer never arrives
                // before setup and any finish are done.
                synchronized (server) { }
                // A length of 0 sends the body chunked, so any body size works.
                exchange.sendResponseHeaders(answer.equals("500") ? 500 : 200, 0);
                exchange.getResponseBody().write(answer.getBytes());
                exchange.close();
                answered.countDown();
            });
            server.start();
            // Each https URL is reopened as plain http on the local port with the same path and
            // query; returning null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new URLStreamHandler() {
                protected URLConnection openConnection(URL url) throws java.io.IOException {
                    return new URL("http", "localhost", server.getAddress().getPort(), url.getFile()).openConnection();
                }
            } : null);
        }
        answer = body;
        answered = new CountDownLatch(1);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.0.0";
        // Gives the shadow WebView a current package before the activity builds its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity;
        synchronized (server) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            if (leave) {
                activity.finish();
            }
        }
        // Fails the test if the request never reached the server within ten seconds.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // Joins any thread still running checkForUpdate, so its result is posted before the main
        // looper is drained.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains("checkForUpdate")) {
                thread.join();
            }
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startsAndLoadsTheSite() throws Exception {
        // An empty body starts the site with no dialog.
        assertEquals("https://games.example", shadowOf(start("").getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void marksTheWebView() throws Exception {
        WebView webView = start("").getBridge().getWebView();
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" NimbusGamesApp/1.5"));
        // Only the vertical part of a scroll takes effect: (40, 25) ends at x 0, y 25.
        webView.scrollTo(40, 25);
        assertEquals(0, webView.getScrollX());
        assertEquals(25, webView.getScrollY());
        // When the default agent already carries the marker, it must not be appended a second
        // time.
        RoboWebSettings.setDefaultUserAgentOverride("Web NimbusGamesApp/1.4");
        assertEquals("Web NimbusGamesApp/1.4", start("").getBridge().getWebView().getSettings().getUserAgentString());
        // Restores the default agent so later tests see the usual string.
        RoboWebSettings.setDefaultUserAgentOverride(null);
    }

    @Test
    public void linksTheSiteForPasskeys() throws Exception {
        MainActivity activity = start("");
        // The manifest meta-data holds a string resource id, not the text itself.
        int statements = activity.getPackageManager().getApplicationInfo("com.valmebex.games",
            PackageManager.GET_META_DATA).metaData.getInt("asset_statements");
        assertTrue(activity.getString(statements).contains("games.example/.well-known/assetlinks.json"));
    }

    @Test
    public void pullAtTheTopReloads() throws Exception {
        WebView webView = start("").getBridge().getWebView();
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) webView.getParent();
        // -1 is MATCH_PARENT.
        assertEquals(-1, swipeRefresh.getLayoutParams().height);
        // At the top the WebView can't scroll up, so a pull may start; after scrolling to 500 it
        // can.
        assertFalse(swipeRefresh.canChildScrollUp());
        webView.scrollTo(0, 500);
        assertTrue(swipeRefresh.canChildScrollUp());
        swipeRefresh.setRefreshing(true);
        // The listener is private, so reflection fires it just as a finished pull would.
        var listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh(); // the end of a pull
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // The spinner is still shown after 1000 ms and gone 300 ms later, so it stops between 1000
        // and 1300 ms after the reload.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(swipeRefresh.isRefreshing());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(swipeRefresh.isRefreshing());
    }

    @Test
    public void offersANewerVersion() throws Exception {
        MainActivity activity = start(NEWER);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Nimbus Games 1.6 available", shadowOf(dialog).getTitle().toString());
        assertEquals("A newer Nimbus Games app is available.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://games.example/a.apk", download.getDataString());
    }

    @Test
    public void showsNothingWithoutANewerVersion() throws Exception {
        // Not newer (code 15), no apkUrl key, not JSON, and an HTTP 500 each leave the activity
        // open and show no dialog.
        for (String body : new String[] {NEWER.replace("16", "15"), NEWER.replace("apkUrl", "url"), "<html>", "500"}) {
            ShadowAlertDialog.reset();
            assertFalse(start(body).isFinishing());
            assertNull(body, ShadowAlertDialog.getLatestDialog());
        }
        // The activity finishes while the server is still held back, so the newer version arrives
        // too late to show a dialog.
        leave = true; // before the answer
        start(NEWER);
        leave = false;
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
