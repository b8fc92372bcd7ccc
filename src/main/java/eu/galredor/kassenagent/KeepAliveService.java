package eu.galredor.kassenagent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Vordergrund-Dienst, der den Agenten wach hält: Broker-Verbindung, Netzwache
 * und im Automatik-Modus Wireless Debugging und Wachhalten.
 */
public class KeepAliveService extends Service {

    private static final String KANAL = "kassenagent";

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(KANAL, "Kassen-Agent", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, KANAL);
        } else {
            b = new Notification.Builder(this);
        }
        startForeground(1, b.setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Kassen-Agent").setContentText("Fernwartung und Netzwache aktiv").build());
        if (Policy.hasSecureSettings(this)) Policy.apply(this);
        Netzwache.ensure(this);
        BrokerClient.start(this);
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Startet den Dienst nach einem Neustart des Geräts. */
    public static class NachNeustart extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) start(ctx);
        }
    }
}
