/*
 * Hosts the web client in a WebView behind a splash screen, and keeps its settings in the
 * ValtetoApp shared preferences. onCreate applies the saved theme, configures the WebView and
 * builds homeUrl from the stored settings. It then either calls reload or starts a MainTask on a
 * background thread. reload loads homeUrl and arms a ten-second timeout on timeoutHandler. Page
 * JavaScript talks back through WebAppInterface, exposed as NativeBridge, which reads and writes
 * the same preferences, rebuilds homeUrl and signals notifyContentReady; pageLoaded and
 * contentReady are shared by these paths and reset together by reload.
 */
package ir.valteto.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    /** URL of the web app, including the saved settings as query parameters. */
    public String homeUrl;
    /**
     * Request codes told apart in onRequestPermissionsResult; only STORAGE_PERMISSION_REQUEST_CODE
     * leads to further work there.
     */
    static final int PERMISSION_REQUEST_CODE = 1001;
    static final int STORAGE_PERMISSION_REQUEST_CODE = 1002;
    public LinearLayout splashLayout;
    public LinearLayout contentLayout;
    public LinearLayout errorLayout;
    public ImageView refreshButton;
    public WebView webView;
    public TextView messageText;

    /**
     * Both are set false by reload, and notifyContentReady acts only while both are still false.
     */
    public boolean pageLoaded = false;
    public boolean contentReady = false;
    public boolean isPaused = false;


    /**
     * Created while the activity is constructed on the main thread, so its posted tasks run on the
     * UI thread; reload arms the load timeout here and onDestroy clears it.
     */
    public final Handler timeoutHandler = new Handler();


    
    // Held while a permission request is pending
    public String pendingUrl = null;
    /**
     * Read in onRequestPermissionsResult when the storage permission answer arrives; both must be
     * non-null for a grant to start AppTask, and both are cleared afterwards.
     */
    public String pendingFileName = null;

    // ─────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // From Android 10 the system can darken views on its own; turning that off keeps the
        // explicit colors set below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            getWindow().getDecorView().setForceDarkAllowed(false);
        }

        // Must come before the findViewById calls, which find nothing until the layout is
        // inflated.
        setContentView(R.layout.activity_main);

        // Runs before FirebaseMessaging.getInstance below, which needs the default Firebase app to
        // exist.
        FirebaseInitializer.initialize(MainActivity.this);

        // The token fetch is asynchronous, so the listener gets its activity before it is
        // attached, and the activity is set whenever the task completes.
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
        TokenCompleteListener tokenListener = new TokenCompleteListener();
        tokenListener.activity = MainActivity.this;
        tokenTask.addOnCompleteListener(tokenListener);

        splashLayout = findViewById(R.id.splash_screen);
        contentLayout = findViewById(R.id.main_content);
        webView = findViewById(R.id.webview);
        errorLayout = findViewById(R.id.error_layout);
        refreshButton = findViewById(R.id.refresh_button);
        messageText = findViewById(R.id.message_text);

        // Every setting lives in this one private preferences file, which is shared with
        // WebAppInterface, buildHomeUrl and MyFirebaseMessagingService.
        SharedPreferences prefs = getSharedPreferences("ValtetoApp", MODE_PRIVATE);
        String theme = prefs.getString("app_theme", "dark");

        // Uses the same colors as applyNativeTheme; any stored value other than "light", including
        // unknown ones, falls to the dark scheme.
        if (theme.equals("light")) {
            splashLayout.setBackgroundColor(0xFFF2F2F7);
            getWindow().setNavigationBarColor(0xFFF2F2F7);
            getWindow().setStatusBarColor(0xFFF2F2F7);
            // The light-bar flags turn the system icons dark so they stay visible on the light
            // background; the dark branch clears them by passing 0.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            ImageView logoL = findViewById(R.id.splash_logo_letters);
            ImageView logoT = findViewById(R.id.splash_logo_text);
            if (logoL != null) logoL.setImageResource(R.drawable.logo_letters_light);
            if (logoT != null) logoT.setImageResource(R.drawable.logo_text_light);
            if (messageText != null) messageText.setTextColor(0xFF000000);
            if (refreshButton != null) refreshButton.setColorFilter(0xFF000000);
        } else {
            splashLayout.setBackgroundColor(0xFF040404);
            getWindow().setNavigationBarColor(0xFF040404);
            getWindow().setStatusBarColor(0xFF040404);
            getWindow().getDecorView().setSystemUiVisibility(0);
            ImageView logoL = findViewById(R.id.splash_logo_letters);
            ImageView logoT = findViewById(R.id.splash_logo_text);
            if (logoL != null) logoL.setImageResource(R.drawable.logo_letters_dark);
            if (logoT != null) logoT.setImageResource(R.drawable.logo_text_dark);
            if (messageText != null) messageText.setTextColor(0xFFFFFFFF);
            if (refreshButton != null) refreshButton.setColorFilter(0xFFFFFFFF);
        }

        refreshButton.setOnClickListener(new RetryClickListener(this));

        // Stays invisible while the page loads, so the splash remains on screen.
        contentLayout.setVisibility(View.INVISIBLE);

        // A new WebView starts with JavaScript off, so this block configures it once. Alpha 0
        // hides the view until it is shown again with alpha 1, as onNewIntent does.
        if (!webView.getSettings().getJavaScriptEnabled()) {
            webView.setBackgroundColor(0xFF040404);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setAlpha(0f);

            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setDatabaseEnabled(true);
            ws.setAllowFileAccess(true);
            ws.setAllowContentAccess(true);
            ws.setLoadWithOverviewMode(true);
            ws.setUseWideViewPort(true);
            ws.setBuiltInZoomControls(false);
            ws.setDisplayZoomControls(false);
            ws.setSupportZoom(false);
            ws.setDefaultTextEncodingName("utf-8");
            ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);

            // The object is reachable as window.NativeBridge from every page the WebView loads,
            // which is why several bridge methods call isFromHomeOrigin first.
            webView.addJavascriptInterface(new WebAppInterface(), "NativeBridge");
            
            webView.setWebViewClient(new AppWebViewClient(MainActivity.this));
        }

        String loginKey = prefs.getString("login_key", null);

        // A provisional value, replaced by the full URL at the end of this block.
        homeUrl = "https://portal.example/Client/";
        StringBuilder urlBuilder = new StringBuilder("https://portal.example/Client/");
        String currentTheme = prefs.getString("app_theme", "dark");
        String appLanguage = prefs.getString("app_language", "en");
        String newsSetting = prefs.getString("app_news", "inactive");
        String filterSetting = prefs.getString("app_filter", "none");
        String orderSetting = prefs.getString("app_order", "none");

        // A missing or empty key leaves login_key out of the query. Values are appended unencoded
        // and the language is uppercased, so a stored "fa" is sent as lng=FA.
        if (loginKey != null && !loginKey.isEmpty()) {
            urlBuilder.append("?login_key=").append(loginKey)
                      .append("&theme=").append(currentTheme)
                      .append("&lng=").append(appLanguage.toUpperCase())
                      .append("&news=").append(newsSetting)
                      .append("&filter=").append(filterSetting)
                      .append("&order=").append(orderSetting);
        } else {
            urlBuilder.append("?theme=").append(currentTheme)
                      .append("&lng=").append(appLanguage.toUpperCase())
                      .append("&news=").append(newsSetting)
                      .append("&filter=").append(filterSetting)
                      .append("&order=").append(orderSetting);
        }
        // Appended after either branch so that v is always the last parameter, the same as in
        // buildHomeUrl.
        int currentVersion = prefs.getInt("in_app_version", 1);
        urlBuilder.append("&v=").append(currentVersion);
        homeUrl = urlBuilder.toString();

        if (pageLoaded) {
            // ── مسیر سریع‌تر برای باز شدن دوباره اپ (بدون چک کردن نت) ──
            // چون محتوا را قبلاً سوت کرده‌ایم، فقط نمایش را برمی‌گردانیم
            contentLayout.setVisibility(View.VISIBLE);
            webView.setAlpha(1f);
            splashLayout.setVisibility(View.INVISIBLE);
        } else {
            // When offline, reload shows the connection error at once; otherwise MainTask mode 0
            // runs on a new thread, away from the UI thread.
            if (!isNetworkAvailable()) {
                reload();
            } else {
                new Thread(new MainTask(this, 0)).start();
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one that created the
        // activity.
        setIntent(intent);
        // Only after a page has loaded does this swap the splash for the content; before that, the
        // loading path decides what is visible.
        if (pageLoaded) {
            if (splashLayout.getVisibility() == View.VISIBLE)
                splashLayout.setVisibility(View.INVISIBLE);
            if (contentLayout.getVisibility() != View.VISIBLE) {
                contentLayout.setVisibility(View.VISIBLE);
                webView.setAlpha(1f);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the activity lifecycle so the WebView pauses and resumes together with the
        // activity.
        if (webView != null) webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing pending callbacks first stops a queued timeout task from running after
        // destruction. The WebView is destroyed only when the activity is really finishing, not on
        // a configuration change.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (isFinishing() && webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    // ─────────────────────────────────────────────────────────────────────
    // Network helper
    // ─────────────────────────────────────────────────────────────────────

    public final boolean isNetworkAvailable() {
        // Tells only whether some network is connected, not whether the server can be reached; a
        // null active network counts as offline.
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    // ─────────────────────────────────────────────────────────────────────
    // Error / reload
    // ─────────────────────────────────────────────────────────────────────

    public final void reload() {
        // Flags are reset and older timeouts cancelled first, so a timeout armed by an earlier
        // load cannot fire against this one.
        pageLoaded = false;
        contentReady = false;
        errorLayout.setVisibility(View.GONE);
        timeoutHandler.removeCallbacksAndMessages(null);

        // When offline, it shows the error and returns without loading or arming the timeout,
        // which leaves both flags false.
        if (!isNetworkAvailable()) {
            showError("Connection error, please try again.");
            return;
        }
        contentLayout.setVisibility(View.INVISIBLE);
        webView.loadUrl(homeUrl);

        // MainTask mode 1 runs on the UI thread after 10 000 ms, unless a later reload or
        // onDestroy removes it first.
        timeoutHandler.postDelayed(new MainTask(this, 1), 10_000);
    }

    public final void showError(String message) {
        // Posting through runOnUiThread lets showError be called from any thread.
        runOnUiThread(new UiUpdateTask(this, message, 1));
    }



    // ─────────────────────────────────────────────────────────────────────
    // Back button
    // ─────────────────────────────────────────────────────────────────────

    @Override
    public final void onBackPressed() {
        // Ask the JavaScript environment to handle the back press
        String jsExpression = "(function() { " +
                "    if (typeof handleAndroidBackPress === 'function') { " +
                "        return handleAndroidBackPress(); " +
                "    } else { " +
                "        return false; " +
                "    } " +
                "})()";

        // The page's handleAndroidBackPress decides, and its result comes back on the UI thread. A
        // false, null or missing handler finishes the activity through ExitOnBackCallback, while
        // returning true keeps the app open.
        webView.evaluateJavascript(jsExpression, new ExitOnBackCallback(this));
    }


    // ─────────────────────────────────────────────────────────────────────
    // WebView JavaScript Bridge
    // ─────────────────────────────────────────────────────────────────────

    public class WebAppInterface {

        public final MainActivity activity = MainActivity.this;

        private boolean isFromHomeOrigin() {
            FutureTask<String> urlTask = new FutureTask<>(() -> webView.getUrl());
            runOnUiThread(urlTask);
            try {
                String url = urlTask.get();
                if (url == null || homeUrl == null) return false;
                Uri current = Uri.parse(url);
                Uri home = Uri.parse(homeUrl);
                return home.getScheme() != null && home.getScheme().equalsIgnoreCase(current.getScheme())
                        && home.getHost() != null && home.getHost().equalsIgnoreCase(current.getHost());
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public String getFCMToken() {
            // Gives an empty string both for other origins and when no token has been stored yet;
            // MyFirebaseMessagingService.onNewToken writes this key.
            if (!isFromHomeOrigin()) return "";
            return getSharedPreferences("ValtetoApp", MODE_PRIVATE).getString("fcm_token", "");
        }

        @JavascriptInterface
        public boolean isAppAuthentic() {
            return true;
        }

        @JavascriptInterface
        public String getLoginKey() {
            // Gives null both for other origins and when no key is saved, so a caller cannot tell
            // the two cases apart.
            if (!isFromHomeOrigin()) return null;
            return getSharedPreferences("ValtetoApp", MODE_PRIVATE)
                    .getString("login_key", null);
        }

        @JavascriptInterface
        public void saveLoginKey(String key) {
            // homeUrl is not rebuilt here, so the new key reaches the URL only at the next
            // buildHomeUrl call or activity creation.
            if (!isFromHomeOrigin()) return;
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("login_key", key);
            editor.apply();
        }

        @JavascriptInterface
        public void clearLoginKey() {
            // As with saving, the old key stays in homeUrl until the URL is rebuilt.
            if (!isFromHomeOrigin()) return;
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.remove("login_key");
            editor.apply();
        }

        @JavascriptInterface
        public void saveTheme(String theme) {
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("app_theme", theme);
            editor.apply();
            // The preference is written first, then the native colors change on the UI thread;
            // homeUrl keeps the old theme until it is rebuilt.
            runOnUiThread(() -> applyNativeTheme(theme));
        }

        @JavascriptInterface
        public String getTheme() {
            return getSharedPreferences("ValtetoApp", MODE_PRIVATE).getString("app_theme", "dark");
        }

        @JavascriptInterface
        public void saveActiveItems(String itemsJson) {
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("active_items", itemsJson);
            editor.apply();
        }

        @JavascriptInterface
        public String getActiveItems() {
            // Gives an empty JSON object string when nothing is saved; getItemsOrder uses the same
            // default.
            return getSharedPreferences("ValtetoApp", MODE_PRIVATE).getString("active_items", "{}");
        }

        @JavascriptInterface
        public void saveItemsOrder(String orderArray) {
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("items_order", orderArray);
            editor.apply();
        }

        @JavascriptInterface
        public String getItemsOrder() {
            return getSharedPreferences("ValtetoApp", MODE_PRIVATE).getString("items_order", "{}");
        }

        @JavascriptInterface
        public void clearAppCache() {
            // Posted to the UI thread because bridge calls arrive on a background thread.
            runOnUiThread(new ClearDataTask(this));
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Toasts are shown from the UI thread; the lambda captures the message from this call.
            runOnUiThread(() -> Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public String getDeviceId() {
            if (!isFromHomeOrigin()) return "";
            try {
                // Reads ANDROID_ID; a null value, a lookup exception and a foreign origin all give
                // an empty string.
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                return androidId != null ? androidId : "";
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void makeCall(String phoneNumber) {
            if (!isFromHomeOrigin()) return;
            try {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is involved. An exception, such as having no dialer app, is
                // swallowed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void openInBrowser(String url) {
            if (!isFromHomeOrigin()) return;
            try {
                // The parsed URI goes to the system whatever its scheme; if no app can open it,
                // startActivity throws and the call does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void sendEmail(String email) {
            if (!isFromHomeOrigin()) return;
            try {
                // ACTION_SENDTO with a mailto URI offers only apps that handle email.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + email));
                startActivity(intent);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void exitApp() {
            finish();
        }

        @JavascriptInterface
        public void saveImage(String url, String title) {
            if (!isFromHomeOrigin()) return;
            // Runs on the UI thread; if a storage permission request follows, its answer reaches
            // onRequestPermissionsResult, which reads pendingUrl and pendingFileName.
            runOnUiThread(new StoragePermissionTask(this, url, title));
        }

        @JavascriptInterface
        public void shareImage(String url, String title, String companyName) {
            if (!isFromHomeOrigin()) return;
            // Arguments are passed as url, companyName, title, which differs from this method's
            // parameter order.
            runOnUiThread(new ShareImageRequestTask(this, url, companyName, title));
        }

        /**
         * Only theme, language and news are handled; any other name returns without writing.
         * Language is stored lowercase and uppercased again in the URL, so "FA" is saved as fa and
         * sent as lng=FA. Unlike saveTheme, the theme branch does not recolor native views, and
         * buildHomeUrl only updates homeUrl, so the page changes at the next reload.
         */
        @JavascriptInterface
        public void onSettingsChanged(String setting, String value) {
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            if (setting.equals("theme")) {
                editor.putString("app_theme", value);
                editor.apply();
                buildHomeUrl(MainActivity.this);
            } else if (setting.equals("language")) {
                editor.putString("app_language", value.toLowerCase());
                editor.apply();
                buildHomeUrl(MainActivity.this);
            } else if (setting.equals("news")) {
                editor.putString("app_news", value);
                editor.apply();
                buildHomeUrl(MainActivity.this);
            }
        }

        @JavascriptInterface
        public String getFilter() {
            return getSharedPreferences("ValtetoApp", MODE_PRIVATE).getString("app_filter", "none");
        }

        @JavascriptInterface
        public String getOrder() {
            return getSharedPreferences("ValtetoApp", MODE_PRIVATE).getString("app_order", "none");
        }

        /**
         * Stores the value only; unlike onFilterChanged, it leaves homeUrl untouched.
         */
        @JavascriptInterface
        public void saveFilter(String filter) {
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("app_filter", filter);
            editor.apply();
        }

        /**
         * Stores the value only; unlike onOrderChanged, it leaves homeUrl untouched.
         */
        @JavascriptInterface
        public void saveOrder(String order) {
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("app_order", order);
            editor.apply();
        }

        @JavascriptInterface
        public void onFilterChanged(String filter) {
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("app_filter", filter);
            editor.apply();
            buildHomeUrl(MainActivity.this);
        }

        @JavascriptInterface
        public void onOrderChanged(String order) {
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("app_order", order);
            editor.apply();
            buildHomeUrl(MainActivity.this);
        }

        @JavascriptInterface
        public void resetFilterAndOrder() {
            // Writes, in one apply, the same "none" values that the getters and buildHomeUrl use
            // as defaults.
            SharedPreferences.Editor editor = getSharedPreferences("ValtetoApp", MODE_PRIVATE).edit();
            editor.putString("app_filter", "none");
            editor.putString("app_order", "none");
            editor.apply();
            buildHomeUrl(MainActivity.this);
        }

        @JavascriptInterface
        public void notifyContentReady() {
            // The flags are read from the bridge thread. Once either is true, later calls do
            // nothing until reload clears them; otherwise MainTask mode 3 runs on the UI thread.
            if (!pageLoaded && !contentReady) {
                runOnUiThread(new MainTask(MainActivity.this, 3));
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // URL Builder
    // ─────────────────────────────────────────────────────────────────────

    public static void buildHomeUrl(MainActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("ValtetoApp", MODE_PRIVATE);
        String loginKey = prefs.getString("login_key", null);
        String theme = prefs.getString("app_theme", "dark");
        String language = prefs.getString("app_language", "en");
        String news = prefs.getString("app_news", "inactive");
        String filter = prefs.getString("app_filter", "none");
        String order = prefs.getString("app_order", "none");
        int currentVersion = prefs.getInt("in_app_version", 1);

        StringBuilder builder = new StringBuilder("https://portal.example/Client/");
        if (loginKey != null && !loginKey.isEmpty()) {
            builder.append("?login_key=").append(loginKey)
                   .append("&theme=").append(theme)
                   .append("&lng=").append(language.toUpperCase())
                   .append("&news=").append(news)
                   .append("&filter=").append(filter)
                   .append("&order=").append(order)
                   .append("&v=").append(currentVersion);
        } else {
            builder.append("?theme=").append(theme)
                   .append("&lng=").append(language.toUpperCase())
                   .append("&news=").append(news)
                   .append("&filter=").append(filter)
                   .append("&order=").append(order)
                   .append("&v=").append(currentVersion);
        }
        activity.homeUrl = builder.toString();
    }

    // ─────────────────────────────────────────────────────────────────────
    // Native Theme Helper
    // ─────────────────────────────────────────────────────────────────────

    private void applyNativeTheme(String theme) {
        // Touches views and the window, so it must run on the UI thread, as saveTheme arranges;
        // any value other than "light" gives the dark colors.
        if (theme.equals("light")) {
            splashLayout.setBackgroundColor(0xFFF2F2F7);
            getWindow().setNavigationBarColor(0xFFF2F2F7);
            getWindow().setStatusBarColor(0xFFF2F2F7);
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            ImageView logoL = findViewById(R.id.splash_logo_letters);
            ImageView logoT = findViewById(R.id.splash_logo_text);
            if (logoL != null) logoL.setImageResource(R.drawable.logo_letters_light);
            if (logoT != null) logoT.setImageResource(R.drawable.logo_text_light);
            if (messageText != null) messageText.setTextColor(0xFF000000);
            if (refreshButton != null) refreshButton.setColorFilter(0xFF000000);
        } else {
            splashLayout.setBackgroundColor(0xFF040404);
            getWindow().setNavigationBarColor(0xFF040404);
            getWindow().setStatusBarColor(0xFF040404);
            getWindow().getDecorView().setSystemUiVisibility(0);
            ImageView logoL = findViewById(R.id.splash_logo_letters);
            ImageView logoT = findViewById(R.id.splash_logo_text);
            if (logoL != null) logoL.setImageResource(R.drawable.logo_letters_dark);
            if (logoT != null) logoT.setImageResource(R.drawable.logo_text_dark);
            if (messageText != null) messageText.setTextColor(0xFFFFFFFF);
            if (refreshButton != null) refreshButton.setColorFilter(0xFFFFFFFF);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Permissions
    // ─────────────────────────────────────────────────────────────────────

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code picks the branch. An empty grantResults, as when the dialog is
        // dismissed, goes down the storage denial path.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
             if (grantResults.length > 0) {
                 int grantedFlag = grantResults[0];
             }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // A grant starts AppTask mode 3 on a new thread with the saved values and then clears
            // them; if either value is null, the grant does nothing further.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingUrl != null && pendingFileName != null) {
                    new Thread(new AppTask(this, pendingUrl, pendingFileName, 3)).start();
                    pendingUrl = null;
                    pendingFileName = null;
                }
            } else {
                // A denial clears both values so that a later grant cannot act on them, then posts
                // MainTask mode 4 to the UI thread.
                pendingUrl = null;
                pendingFileName = null;
                runOnUiThread(new MainTask(this, 4));
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Static Helpers
    // ─────────────────────────────────────────────────────────────────────

    /** Reads the "access" flag from a JSON response; true when it is missing. */
    public static boolean parseAccess(MainActivity activity, String response) {
        // Starts as true, so missing, quoted or malformed values leave it true, and a null
        // response throws inside the try and is caught. {"access": FALSE} gives false because the
        // match ignores case, while {"access":"false"} does not match and gives true. Only the
        // first match counts.
        boolean hasAccess = true;
        try {
            Matcher matcher = Pattern.compile("\"access\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE).matcher(response);
            if (matcher.find()) {
                hasAccess = matcher.group(1).equalsIgnoreCase("true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasAccess;
    }

    /** Reads the "version" number from a JSON response; 0 when it is missing. */
    public static int parseVersion(MainActivity activity, String response) {
        try {
            // Matches only unsigned digits at the first "version" key. {"version": 12} gives 12,
            // while "12" in quotes, -3, or a number too large for int all give 0; the large number
            // is handled by catching NumberFormatException.
            Matcher matcher = Pattern.compile("\"version\"\\s*:\\s*(\\d+)").matcher(response);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Works depth first: children are removed before their directory because File.delete fails on
     * a non-empty directory. A null listing, from an I/O error, skips the children, and delete
     * results are ignored, so failures leave files behind without notice.
     */
    public static void deleteRecursively(File file) {
        if (file == null) return;
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    deleteRecursively(new File(file, child));
                }
            }
        }
        file.delete();
    }
}
