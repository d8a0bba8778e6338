/*
 * Turns Firebase Cloud Messaging pushes into system notifications that open MainActivity. It also
 * stores each refreshed token under fcm_token in the ValtetoApp preferences, where the web page
 * reads it through the bridge. onCreate registers the Announcements channel that showNotification
 * posts to.
 */
package ir.valteto.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel ID must match the one given to the builder in showNotification; registering
        // an existing ID again only updates its name and description.
        NotificationChannel channel = new NotificationChannel("Announcements", "Announcements", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Service Notifications");
        channel.enableLights(true);
        channel.enableVibration(true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A message that carries both a notification part and title and body data posts twice;
        // both use ID 0, so the second replaces the first.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData().size() > 0) {
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            if (title != null && body != null) {
                showNotification(title, body);
            }
        }
    }

    public final void showNotification(String title, String body) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward by removing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; request code 0 with
        // UPDATE_CURRENT means one PendingIntent is reused and updated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Announcements")
                .setSmallIcon(R.drawable.logo_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(0xFFFFFFFF)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 makes each notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        SharedPreferences preferences = getSharedPreferences("ValtetoApp", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The same key that getFCMToken reads; apply writes to disk asynchronously.
        editor.putString("fcm_token", token);
        editor.apply();
    }
}
