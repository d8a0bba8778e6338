/*
 * Robolectric tests that create MyFirebaseMessagingService directly and feed it RemoteMessage
 * objects built from Bundles, checking the posted notifications through the NotificationManager
 * shadow. The tap intent of a posted notification is then delivered to a launched MainActivity to
 * show that it brings the content back into view.
 */
package ir.valteto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Push notifications. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Arguments alternate key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Expects exactly one notification, then cancels all so the next message is counted from zero,
     * and returns its tap intent.
     */
    private static Intent assertPosted(NotificationManager manager, String title, String text) {
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        manager.cancelAll();
        return tap;
    }

    @Test
    public void messagesPostNotificationsThatOpenTheApp() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Creating the service must already have set up the Announcements channel.
        assertNotNull(manager.getNotificationChannel("Announcements"));

        // Both notification keys and plain title and body data keys produce a notification; from
        // is a sender key that the message data leaves out.
        service.onMessageReceived(message("gcm.notification.title", "Sale", "gcm.notification.body", "Today only", "from", "123"));
        Intent tap = assertPosted(manager, "Sale", "Today only");
        service.onMessageReceived(message("title", "News", "body", "Read more"));
        assertPosted(manager, "News", "Read more");
        // A title without a body posts nothing.
        service.onMessageReceived(message("title", "No body"));
        assertEquals(0, shadowOf(manager).size());

        // A new token is saved as fcm_token in the ValtetoApp preferences, the same key
        // TokenCompleteListener writes.
        service.onNewToken("token-1");
        assertEquals("token-1", service.getSharedPreferences("ValtetoApp", Context.MODE_PRIVATE).getString("fcm_token", null));

        ActivityController<MainActivity> controller = MainActivityTest.launch();
        MainActivity activity = controller.get();
        MainActivityTest.bridge(activity).notifyContentReady();
        // The splash is forced visible so that the following newIntent visibly hides it again; the
        // page was already ready.
        activity.splashLayout.setVisibility(View.VISIBLE);
        controller.newIntent(tap);
        assertEquals(View.INVISIBLE, activity.splashLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
    }
}
