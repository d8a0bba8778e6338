/*
 * Robolectric tests that call the WebAppInterface methods directly, as the page's script would, on
 * an activity launched fresh before each test. Setters are checked through the preferences and the
 * rebuilt homeUrl, device actions through started intents and shadows, and image saving and
 * sharing, which finish on background threads, by awaiting the script or intent they end with.
 * NATIVE graphics mode lets Bitmap.compress produce real PNG bytes to check.
 */
package ir.valteto.android;

import static ir.valteto.android.MainActivityTest.await;
import static ir.valteto.android.MainActivityTest.bridge;
import static ir.valteto.android.MainActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/** NativeBridge as the page calls it, save and share image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeBridgeTest {

    /**
     * The first four bytes of every PNG file.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    private MainActivity activity;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void startApp() {
        activity = launch().get();
        bridge = bridge(activity);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("ValtetoApp", Context.MODE_PRIVATE);
    }

    /**
     * A 4 by 4 bitmap compressed to PNG and Base64-encoded without line breaks in a data URL, the
     * form the page sends.
     */
    private static String pngDataUrl() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Gives an empty string rather than null before any script has run, so callers can use
     * contains inside await.
     */
    private static String lastScript(MainActivity activity) {
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        return script == null ? "" : script;
    }

    @Test
    public void settingsAreStoredAndRebuildTheHomeUrl() {
        // Each setter stores its value and rebuilds homeUrl, whose query keeps the order
        // login_key, theme, lng, news, filter, order, v.
        bridge.saveLoginKey("K9");
        bridge.saveTheme("light");
        // Saving the light theme recolours the splash at once.
        assertEquals(0xFFF2F2F7, ((ColorDrawable) activity.splashLayout.getBackground()).getColor());
        // onSettingsChanged maps the key language to lng; news and theme keep their names.
        bridge.onSettingsChanged("language", "FA");
        bridge.onSettingsChanged("news", "active");
        bridge.onFilterChanged("open");
        bridge.onOrderChanged("date");
        assertEquals("K9", bridge.getLoginKey());
        assertEquals("light", bridge.getTheme());
        assertEquals("open", bridge.getFilter());
        assertEquals("https://portal.example/Client/?login_key=K9&theme=light&lng=FA&news=active&filter=open&order=date&v=1",
                activity.homeUrl);
        // resetFilterAndOrder puts both back to none.
        bridge.resetFilterAndOrder();
        assertTrue(activity.homeUrl.contains("&filter=none&order=none&"));
        bridge.onSettingsChanged("theme", "dark");
        assertTrue(activity.homeUrl.contains("&theme=dark&"));
        bridge.clearLoginKey();
        assertNull(bridge.getLoginKey());

        // These values are stored and returned as given; their JSON is not checked here.
        bridge.saveActiveItems("{\"a\":1}");
        bridge.saveItemsOrder("[\"b\",\"a\"]");
        bridge.saveOrder("name");
        assertEquals("{\"a\":1}", bridge.getActiveItems());
        assertEquals("[\"b\",\"a\"]", bridge.getItemsOrder());
        assertEquals("name", bridge.getOrder());
    }

    @Test
    public void sensitiveCallsAnswerOnlyTheHomeOrigin() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertFalse(token.isEmpty());
        // getFCMToken returns the token FirebaseMessaging gives, and getDeviceId the ANDROID_ID
        // set above.
        assertEquals(token, bridge.getFCMToken());
        assertEquals("a1b2c3", bridge.getDeviceId());
        bridge.saveLoginKey("K1");

        // Once the WebView shows another origin, reads answer null or an empty string,
        // saveLoginKey leaves K1 in place and makeCall starts nothing.
        activity.webView.loadUrl("https://other.example/Client/");
        assertNull(bridge.getLoginKey());
        assertEquals("", bridge.getFCMToken());
        assertEquals("", bridge.getDeviceId());
        bridge.saveLoginKey("K2");
        bridge.makeCall("123");
        assertEquals("K1", prefs().getString("login_key", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviceCallsReachAndroid() throws Exception {
        File cached = new File(activity.getCacheDir(), "page.bin");
        assertTrue(cached.createNewFile());
        // clearAppCache deletes files in the cache directory and clears the WebView's cache too.
        bridge.clearAppCache();
        assertFalse(cached.exists());
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());

        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        bridge.makeCall("+98123");
        // getNextStartedActivity removes the intent it returns, so each check sees the one started
        // by the call just before it.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // makeCall opens the dialer with the number in a tel URI rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+98123", dial.getDataString());
        bridge.openInBrowser("https://example.org/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        bridge.sendEmail("info@example.org");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());

        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveImageWritesPngToGalleryAfterPermission() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to the first inserted image are captured in written.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written); // Robolectric's first id
        String[] permission = {Manifest.permission.READ_MEDIA_IMAGES};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);

        // With the permission denied, saveImage asks for it with request code 1002 and holds the
        // save.
        bridge.saveImage(pngDataUrl(), "My Card");
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // A granted result resumes the held save off the main thread; the page learns of success
        // through an onImageSaveSuccess script.
        activity.onRequestPermissionsResult(1002, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> lastScript(activity).contains("onImageSaveSuccess"));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The image goes under Pictures/Valteto; spaces in the name become underscores and a
        // suffix follows, My Card giving My_Card_ and more.
        assertEquals("Pictures/Valteto", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("My_Card_"));
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(written.toByteArray(), 4));

        // Permission is granted by now, so no request is made; for this payload no second row is
        // inserted within 300 ms.
        bridge.saveImage("data:image/png;base64,bm90IGFuIGltYWdl", "Broken");
        Thread.sleep(300);
        assertEquals(1, resolver.getInsertStatements().size());

        MainActivity denied = launch().get();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        bridge(denied).saveImage(pngDataUrl(), "My Card");
        denied.onRequestPermissionsResult(1002, permission, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result is reported to the page at once, without awaiting, through
        // onImageSavePermissionDenied.
        assertTrue(lastScript(denied).contains("onImageSavePermissionDenied"));
    }

    @Test
    public void shareImageOpensChooserWithFileProviderUri() {
        // The second argument ends up as EXTRA_SUBJECT and the third as EXTRA_TEXT; the chooser is
        // started from a background thread, hence the await.
        bridge.shareImage(pngDataUrl(), "My Card", "ACME");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The image is shared as share_image.png through a FileProvider content URI under its
        // images path.
        assertEquals("content://ir.valteto.android.fileprovider/images/share_image.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("ACME", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My Card", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
