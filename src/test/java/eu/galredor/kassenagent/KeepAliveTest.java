package eu.galredor.kassenagent;

import static eu.galredor.kassenagent.Geraet.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Test public void nachNeustartLaeuftDerDienstUndMisstDieGespeicherteZielliste() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        try (ServerSocket kasse = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             FileOutputStream f = new FileOutputStream(new File(app().getFilesDir(), "netzwache.json"))) {
            f.write(("{\"version\":3,\"ziele\":[{\"id\":\"kasse\",\"art\":\"tcp\",\"host\":\"127.0.0.1\",\"port\":"
                + kasse.getLocalPort() + "}]}").getBytes());
            f.close();

            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadowOf(app()).getNextStartedService();
            assertEquals(KeepAliveService.class.getName(), start.getComponent().getClassName());

            KeepAliveService dienst = Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1).get();
            assertNotNull(shadowOf(dienst).getLastForegroundNotification());
            assertEquals(1, Settings.Global.getInt(app().getContentResolver(), "adb_wifi_enabled", 0));
            // ohne Broker bleibt die Messzeile im Puffer
            Geraet.warteBis(() -> Netzwache.stand().equals("{\"ziele\":1,\"version\":3,\"puffer\":1}"));
        }
    }
}
