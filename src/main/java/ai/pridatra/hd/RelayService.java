/*
 * Runs a foreground service that owns a single RelayClient, created on the first start command and
 * reused on later ones. Each PaymentIntent the client reports is handed to PaymentNotifications to
 * post. onDestroy closes and drops the client, so a later start builds a new one.
 */
package ai.pridatra.hd;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Runs in the foreground and holds one relay WebSocket; each payment request that arrives over it
 * (RelayClient stores it in the inbox) is posted as a notification.
 */
public final class RelayService extends Service {
    /**
     * Null until the first onStartCommand and again after onDestroy. The null check below keeps
     * repeated start commands from opening a second connection.
     */
    private RelayClient client;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = PaymentNotifications.foregroundNotification(this);
        // From API 29 the three-argument startForeground declares the data-sync foreground type;
        // older releases only have the two-argument form. The service re-enters the foreground on
        // every start command, before the client check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(PaymentNotifications.RELAY_FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(PaymentNotifications.RELAY_FOREGROUND_ID, notification);
        }
        if (client == null) {
            client = new RelayClient();
            // Only onIntent acts. The connected, raw-message and failure callbacks are
            // deliberately empty here.
            client.connect(this, new RelayClient.Listener() {
                @Override
                public void onConnected() {
                }

                @Override
                public void onIntent(PaymentIntent paymentIntent) {
                    PaymentNotifications.notifyPaymentIntent(RelayService.this, paymentIntent);
                }

                @Override
                public void onMessage(String raw) {
                }

                @Override
                public void onFailure(String error) {
                }
            });
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is never read, so a null one on restart is fine.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (client != null) client.close();
        client = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported; callers can only start the service.
        return null;
    }
}
