/*
 * Turns each push message carrying a username and a location into a high-importance SOS
 * notification. Tapping it opens MainActivity with sos, username and location extras.
 */
package org.ixtadex.locator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String username = remoteMessage.getData().get("username");

        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("sos", true)
                .putExtra("username", username)
                .putExtra("location", remoteMessage.getData().get("location"));

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating the channel again on every message is allowed, and an existing channel keeps
        // its settings.
        manager.createNotificationChannel(new NotificationChannel("sos", "SOS",
                NotificationManager.IMPORTANCE_HIGH));
        // username.hashCode() is both the notification id and the request code, so a later SOS
        // from the same sender replaces the earlier one, and FLAG_UPDATE_CURRENT carries the new
        // location. A message with no username throws here.
        manager.notify(username.hashCode(), new Notification.Builder(this, "sos")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("SOS from " + username)
                .setContentIntent(PendingIntent.getActivity(this, username.hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
