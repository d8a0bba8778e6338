/*
 * Robolectric tests that launch MainActivity against a local HTTPS BackendServer, whose answers
 * each test sets by writing JSON files into a fresh temporary folder before launching. launch,
 * await, idleFor, loaded and bridge are static so NativeBridgeTest and
 * MyFirebaseMessagingServiceTest reuse them. Real waiting happens only in await, for work the app
 * does off the main thread; idleFor instead advances the paused main looper's clock so delayed
 * posts run at once. Assertions read state from the WebView's shadow: last loaded URL, evaluated
 * script, registered client and JavaScript interface.
 */
package ir.valteto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** The app's start against the backend stand-in, and its screen flow. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Home URL the app builds with no saved settings and no in_app_updates.json on the backend:
     * dark theme, EN, news inactive, no filter or order, and v=1.
     */
    static final String HOME = "https://portal.example/Client/?theme=dark&lng=EN&news=inactive&filter=none&order=none&v=1";

    /**
     * Folder the backend serves; the rule gives each test an empty one, so any file a test does
     * not write answers 404.
     */
    @Rule
    public TemporaryFolder backendFiles = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(backendFiles.getRoot());
    }

    @After
    public void stopBackend() {
        // Null when a test has already stopped the backend itself, as
        // contentCheckFollowsTheBackend does, so stop runs only once.
        if (backend != null) backend.stop();
    }

    /**
     * The file is served at /Client/ followed by its name; writing it again before the next launch
     * changes the answer.
     */
    private void backendSays(String file, String json) throws Exception {
        Files.writeString(new File(backendFiles.getRoot(), file).toPath(), json);
    }

    /** Starts MainActivity as Robolectric's host does and waits until the content check has ended. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Either outcome ends the wait: a loaded URL after a passed check, or the error screen
        // after a refused or failed one.
        await(() -> loaded(activity) != null || activity.errorLayout.getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s of real time, idling the main looper each
     * round so results posted from background threads get handled; the condition is checked before
     * each sleep, so one already true returns at once.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Runs main-looper posts that fall due within the given time without real waiting; for example
     * idleFor(600) runs a post delayed by 500 ms.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Null until the activity calls loadUrl, which is how tests tell that nothing was loaded.
     */
    static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static MainActivity.WebAppInterface bridge(MainActivity activity) {
        // The object the activity registered under NativeBridge, the name the page calls.
        return (MainActivity.WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("NativeBridge");
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /**
     * The error screen keeps the splash visible beneath it; the message must match exactly.
     */
    private static void assertError(MainActivity activity, String message) {
        assertEquals(View.VISIBLE, activity.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.splashLayout.getVisibility());
        assertEquals(message, activity.messageText.getText().toString());
    }

    /**
     * Only isForMainFrame varies; it separates failures of the page itself from those of its
     * subresources.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(HOME); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startLoadsHomeUrlFromSavedSettingsWithDarkTheme() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals(HOME, loaded(activity));
        // 0xFF040404 is the splash colour expected for the dark theme.
        assertEquals(0xFF040404, ((ColorDrawable) activity.splashLayout.getBackground()).getColor());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(client(activity) instanceof AppWebViewClient);
        assertTrue(bridge(activity) != null);

        // Pausing and destroying the activity must be passed on to its WebView.
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        activity.finish();
        controller.destroy();
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());

        // commit writes synchronously, so the next launch reads the key; the stored login_key then
        // comes first in the query, ahead of theme.
        RuntimeEnvironment.getApplication().getSharedPreferences("ValtetoApp", Context.MODE_PRIVATE)
                .edit().putString("login_key", "K1").commit();
        assertEquals("https://portal.example/Client/?login_key=K1&theme=dark&lng=EN&news=inactive&filter=none&order=none&v=1",
                loaded(launch().get()));
    }

    @Test
    public void contentCheckFollowsTheBackend() throws Exception {
        // access false pauses the app: the version message, no refresh button and no page load.
        backendSays("access4.json", "{\"access\": false}");
        MainActivity paused = launch().get();
        assertError(paused, "This version is no longer available");
        assertTrue(paused.isPaused);
        assertEquals(View.GONE, paused.refreshButton.getVisibility());
        assertNull(loaded(paused));

        backendSays("access4.json", "{\"access\": true}");
        // A served version is stored as in_app_version and becomes the v parameter, 7 here instead
        // of 1.
        backendSays("in_app_updates.json", "{\"version\": 7}");
        MainActivity updated = launch().get();
        assertEquals(7, updated.getSharedPreferences("ValtetoApp", Context.MODE_PRIVATE).getInt("in_app_version", 0));
        assertTrue(loaded(updated).endsWith("&v=7"));

        // With the backend down the app still loads the page, using the version it stored before,
        // rather than showing the error screen.
        backend.stop();
        backend = null;
        assertTrue(loaded(launch().get()).endsWith("&v=7"));
    }

    @Test
    public void offlineStartShowsConnectionError() {
        // No active network gives the connection error without any page load.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = launch().get();
        assertError(activity, "Connection error, please try again.");
        assertNull(loaded(activity));
    }

    @Test
    public void pageIsShownWhenReadyOrAfterPageFinished() {
        MainActivity activity = launch().get();
        // notifyContentReady reveals the content at once; the splash is hidden within 600 ms, and
        // by 5 s later the activity has asked for a permission with request code 1001.
        bridge(activity).notifyContentReady();
        assertTrue(activity.pageLoaded);
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
        idleFor(600);
        assertEquals(View.INVISIBLE, activity.splashLayout.getVisibility());
        idleFor(5000);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Without notifyContentReady, onPageFinished alone reveals the page between 1400 and 1600
        // ms later: pageLoaded is still false at 1400 ms and true at 1600 ms.
        MainActivity fallback = launch().get();
        client(fallback).onPageFinished(fallback.webView, HOME);
        idleFor(1400);
        assertFalse(fallback.pageLoaded);
        idleFor(200);
        assertTrue(fallback.pageLoaded);
        assertEquals(View.VISIBLE, fallback.contentLayout.getVisibility());
    }

    @Test
    public void loadErrorsShowTheErrorScreen() {
        MainActivity activity = launch().get();
        WebViewClient client = client(activity);
        // An HTTP error for a subresource, not the main frame, leaves the error screen hidden.
        client.onReceivedHttpError(activity.webView, request(false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        // A main-frame host lookup failure shows the connection error.
        client.onReceivedError(activity.webView, request(true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        assertError(activity, "Connection error, please try again.");
        // an error page that still finishes loading is not revealed over the error
        client.onPageFinished(activity.webView, HOME);
        // Two seconds is past the fallback delay seen in pageIsShownWhenReadyOrAfterPageFinished,
        // so the fallback has had its chance to run.
        idleFor(2000);
        assertFalse(activity.pageLoaded);

        // reload hides the error screen; a 404 for the main frame then shows the connection error
        // again.
        activity.reload();
        client.onReceivedHttpError(activity.webView, request(true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertError(activity, "Connection error, please try again.");

        // After a reload with no page callbacks at all, the error screen appears within 10 s of
        // main-looper time.
        activity.reload();
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        idleFor(10_000);
        assertError(activity, "Connection error, please try again.");
    }

    @Test
    public void retryRerunsTheContentCheckUnlessPaused() throws Exception {
        // Starts offline, then restores the saved network and serves version 3 before pressing
        // retry.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = launch().get();
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        backendSays("in_app_updates.json", "{\"version\": 3}");
        activity.refreshButton.performClick();
        // Retry reruns the content check off the main thread, so await polls until a page is
        // loaded; the URL loaded equals homeUrl, now with v=3.
        await(() -> loaded(activity) != null);
        assertTrue(loaded(activity).endsWith("&v=3"));
        assertEquals(activity.homeUrl, loaded(activity));

        // Once paused by access false, retry does nothing even though the backend now allows
        // access.
        backendSays("access4.json", "{\"access\": false}");
        MainActivity paused = launch().get();
        backendSays("access4.json", "{\"access\": true}");
        paused.refreshButton.performClick();
        // The real sleep gives any background check time to end and idleFor runs what it posted,
        // so the asserts below would catch a load.
        Thread.sleep(500);
        idleFor(100);
        assertTrue(paused.isPaused);
        assertNull(loaded(paused));
    }

    @Test
    public void backClosesTheAppOnlyWhenThePageDoesNotHandleIt() {
        MainActivity activity = launch().get();
        // Back does not finish directly; it asks the page through handleAndroidBackPress and
        // decides in the script callback.
        activity.onBackPressed();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("handleAndroidBackPress"));
        // "true" means the page handled back, so the app stays; "false" then closes it.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());

        MainActivity other = launch().get();
        other.onBackPressed();
        // A null result is treated like false and closes the app.
        shadowOf(other.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void linksStayInTheWebViewExceptGoogleAccountPages() {
        MainActivity activity = launch().get();
        WebViewClient client = client(activity);
        // shouldOverrideUrlLoading returns true for every URL; the app's own links are loaded into
        // the WebView by the client itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://portal.example/Client/news"));
        assertEquals("https://portal.example/Client/news", loaded(activity));
        // Google privacy and account pages are consumed too but not loaded into the WebView, so
        // the last loaded URL stays the news page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://policies.google.com/privacy"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://accounts.google.com/TOS?loc=US"));
        assertEquals("https://portal.example/Client/news", loaded(activity));
    }
}
