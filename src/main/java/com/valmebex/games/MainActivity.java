/*
 * Hosts the Capacitor web view and adjusts it during onCreate in a fixed order. It tags the user
 * agent and locks horizontal scrolling, enables WebAuthn for the app where supported, wraps the
 * view in a swipe-to-refresh container, then starts a background update check. The check reads a
 * JSON manifest off the main thread. Only when the manifest's versionCode exceeds the installed
 * one does it post back to the UI thread to show a dialog that links to the download.
 */
package com.valmebex.games;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String UPDATE_MANIFEST = "https://games.example/downloads/android-release.json";
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it sets up the bridge whose web view every later
        // step reads.
        super.onCreate(savedInstanceState);
        markAppWebView();
        enablePasskeys();
        installPullToRefresh();
        checkForUpdate();
    }

    private void markAppWebView() {
        WebView webView = getBridge().getWebView();
        String userAgent = webView.getSettings().getUserAgentString();
        // The suffix is appended only when the marker is absent, so repeated calls never stack it.
        if (!userAgent.contains("NimbusGamesApp/")) {
            webView.getSettings().setUserAgentString(userAgent + " NimbusGamesApp/1.5");
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Any horizontal offset is snapped back to x = 0 while the vertical position is kept, so a
        // scroll to (35, 400) becomes (0, 400).
        webView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (x != 0) {
                v.scrollTo(0, y);
            }
        });
    }

    private void enablePasskeys() {
        WebView webView = getBridge().getWebView();
        // On WebView builds without this feature the setting is skipped and WebAuthn keeps its
        // default.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(
                webView.getSettings(),
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
            );
        }
    }

    private void installPullToRefresh() {
        WebView webView = getBridge().getWebView();
        // The web view is detached and re-added inside the refresh layout at the same child index
        // with its original layout params, so sibling order and sizing in the parent are
        // unchanged.
        ViewGroup parent = (ViewGroup) webView.getParent();
        int index = parent.indexOfChild(webView);
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        parent.removeView(webView);

        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.setColorSchemeColors(0xFF57EFFF, 0xFF0988FF);
        swipeRefresh.setProgressBackgroundColorSchemeColor(0xFF06152B);
        // Returning true while the page is scrolled down means the child can still scroll up, so a
        // pull starts a refresh only when scrollY is 0.
        swipeRefresh.setOnChildScrollUpCallback((parentView, childView) -> webView.getScrollY() > 0);
        swipeRefresh.setOnRefreshListener(() -> {
            webView.reload();
            // The spinner is cleared after a fixed 1200 ms rather than when the reload finishes.
            swipeRefresh.postDelayed(() -> swipeRefresh.setRefreshing(false), 1200);
        });
        swipeRefresh.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        parent.addView(swipeRefresh, index, layoutParams);
    }

    private void checkForUpdate() {
        // The network request runs on a separate thread because Android forbids network access on
        // the main thread, and results return through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(UPDATE_MANIFEST).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setUseCaches(false);
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
                )) {
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    JSONObject manifest = new JSONObject(body.toString());
                    // versionCode and apkUrl are required, since getInt and getString throw when
                    // either is missing and the catch then drops the check, while versionName and
                    // notes fall back to defaults.
                    long latestCode = manifest.getInt("versionCode");
                    long installedCode = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                    // For example, a manifest code of 15 against an installed 14 shows the dialog,
                    // while an equal or lower code does nothing.
                    if (latestCode > installedCode) {
                        String versionName = manifest.optString("versionName", "new version");
                        String notes = manifest.optString("notes", "A newer Nimbus Games app is available.");
                        String apkUrl = manifest.getString("apkUrl");
                        runOnUiThread(() -> showUpdate(versionName, notes, apkUrl));
                    }
                }
            } catch (Exception ignored) {
                // A failed update check is silently ignored.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private void showUpdate(String versionName, String notes, String apkUrl) {
        // The result can arrive after the activity has started closing, and a dialog cannot be
        // shown then, so the method returns early.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // "Later" only dismisses the dialog, while "Download" hands the URL to whichever app
        // handles ACTION_VIEW.
        new AlertDialog.Builder(this)
            .setTitle("Nimbus Games " + versionName + " available")
            .setMessage(notes)
            .setNegativeButton("Later", null)
            .setPositiveButton("Download", (dialog, which) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
            )
            .show();
    }
}
