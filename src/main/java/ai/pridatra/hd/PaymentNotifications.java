/*
 * Posts Android notifications for new payment intents and builds the ongoing notification shown
 * while the relay listener runs. Each payment notification follows this sequence: ensure both
 * channels exist, check the notification permission, record the intent id in SharedPreferences so
 * it alerts only once, then post a notification. Tapping that notification reopens MainActivity
 * with the intent id as an extra. The relay notification uses a fixed id and the low-importance
 * channel.
 */
package ai.pridatra.hd;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

final class PaymentNotifications {
    static final String RELAY_CHANNEL_ID = "pridatra_relay_status";
    static final String PAYMENT_CHANNEL_ID = "pridatra_payment_requests";
    /**
     * Also used as the PendingIntent request code. It lies below 2000, the lowest id
     * notificationId can return, so the two kinds never collide.
     */
    static final int RELAY_FOREGROUND_ID = 1001;

    /**
     * Holds one "payment:<id>" flag per notified intent; nothing here clears them.
     */
    private static final String PREFS = "pridatra_notification_state";

    private PaymentNotifications() {
    }

    /**
     * Runs before every notification. Android's createNotificationChannel does not duplicate an
     * existing channel, so repeat calls are harmless.
     */
    static void ensureChannels(Context context) {
        NotificationManager manager = manager(context);
        NotificationChannel payments = new NotificationChannel(
                PAYMENT_CHANNEL_ID,
                "Payment Requests",
                NotificationManager.IMPORTANCE_HIGH
        );
        payments.setDescription("OpenClaw payment requests delivered through PridaTra Relay.");
        manager.createNotificationChannel(payments);
        NotificationChannel relay = new NotificationChannel(
                RELAY_CHANNEL_ID,
                "Relay Connection",
                NotificationManager.IMPORTANCE_LOW
        );
        relay.setDescription("PridaTra Relay listener status.");
        manager.createNotificationChannel(relay);
    }

    /**
     * Below API 33 there is no runtime notification permission, so this returns true.
     */
    static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    static void notifyPaymentIntent(Context context, PaymentIntent intent) {
        if (intent == null || intent.id.length() == 0) return;
        ensureChannels(context);
        if (!hasNotificationPermission(context)) return;
        // The id is marked only after the permission check passes. An intent dropped for lack of
        // permission can therefore still alert later, once permission is granted.
        if (!markNotified(context, intent.id)) return;

        Intent launch = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_OPEN_PAYMENT_INTENT_ID, intent.id);
        // The request code is derived from the intent id so each intent gets its own
        // PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite the id extra of an earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId(intent.id),
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String title = "New payment request";
        String text = intent.title() + " to " + shortAddress(intent.to);
        Notification notification = new Notification.Builder(context, PAYMENT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(intent.title() + "\n"
                        + intent.sourceLabel() + "\n"
                        + "Network: " + intent.network + "\n"
                        + "Recipient: " + shortAddress(intent.to)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        manager(context).notify(notificationId(intent.id), notification);
    }

    static Notification foregroundNotification(Context context) {
        ensureChannels(context);
        Intent launch = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                RELAY_FOREGROUND_ID,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new Notification.Builder(context, RELAY_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("PridaTra relay connected")
                .setContentText("Listening for OpenClaw payment requests.")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    /**
     * Returns true only the first time an id is seen. apply writes asynchronously, but the
     * in-memory preferences already hold the flag for the next check.
     */
    private static boolean markNotified(Context context, String intentId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "payment:" + intentId;
        if (preferences.getBoolean(key, false)) return false;
        preferences.edit().putBoolean(key, true).apply();
        return true;
    }

    /**
     * hash % 1_000_000 lies in -999999..999999, and Math.abs moves it into 0..999999, giving ids
     * 2000..1001999. Integer.MIN_VALUE is mapped straight to 2000.
     */
    private static int notificationId(String intentId) {
        int hash = intentId.hashCode();
        if (hash == Integer.MIN_VALUE) return 2000;
        return 2000 + Math.abs(hash % 1_000_000);
    }

    /**
     * Strings of up to 18 characters are returned whole. A 56-character address becomes its first
     * 10 characters, "...", and its last 8, which is 21 characters.
     */
    private static String shortAddress(String value) {
        if (value == null) return "";
        if (value.length() <= 18) return value;
        return value.substring(0, 10) + "..." + value.substring(value.length() - 8);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
