package eu.galredor.kassenagent;

import static eu.galredor.kassenagent.Geraet.app;
import static eu.galredor.kassenagent.Geraet.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    static MainActivity zeigen() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test public void statusSeiteOhneFreigabe() {
        MainActivity a = zeigen();
        List<String> t = texte(a.root);
        assertEquals("v1.0", t.get(1));
        assertTrue(t.contains("HIOPOS (Kasse) (nicht installiert)") && t.contains("TSE-Connector (nicht installiert)"));
        assertTrue(t.contains("Netzwerk-adb (Wireless Debugging): AUS ✗"));
        assertTrue(t.contains("[Einrichten]") && t.contains("[Status neu prüfen]"));
        assertFalse(t.toString().contains("Kennung"));
        // Dienst gestartet, Akku-Freistellung angefragt; der Knopf öffnet die Entwickleroptionen
        assertEquals(KeepAliveService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app()).getNextStartedActivity().getAction());
        Geraet.finde(a.root, "Entwickleroptionen öffnen").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test public void automatikModusHaeltWirelessDebuggingAn() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        List<String> t = texte(zeigen().root);
        assertTrue(t.stream().anyMatch(z -> z.startsWith("● AUTOMATIK-MODUS AKTIV")));
        assertTrue(t.contains("Netzwerk-adb (Wireless Debugging): AN ✓"));
        assertEquals(7, Settings.Global.getInt(app().getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0));
    }

    @Test public void bedienungshilfeAktivSolangeVerbunden() {
        Enroll.prefs(app()).edit().putString("kennung", "KASSE-7").putString("token", "t").commit();
        ServiceController<ControlAccessibilityService> dienst = Robolectric.buildService(ControlAccessibilityService.class).create();
        dienst.get().onServiceConnected();
        MainActivity a = zeigen();
        assertTrue(texte(a.root).contains("   Bildschirm/Steuern: Bedienungshilfe AKTIV ✓"));
        dienst.destroy();
        Geraet.finde(a.root, "Status neu prüfen").performClick();
        assertTrue(texte(a.root).contains("[Bedienungshilfen öffnen]"));
    }

    @Config(shadows = Geraet.MacSchatten.class)
    @Test public void alsDeviceOwnerKommtDieMacVomGeraeteverwalter() {
        shadowOf(DeviceOwner.dpm(app())).setDeviceOwner(DeviceOwner.admin(app()));
        assertEquals("a4:5e:60:c2:11:0f", Verbindung.eigeneMac(app(), "wlan"));
    }
}
