package eu.galredor.kassenagent;

import static eu.galredor.kassenagent.Geraet.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Startet die App unter Robolectric, hier Androids Wirt, und tut nur, was das Gerät täte:
 * WLAN mit Lease auf Loopback, Haupt-Looper in Echtzeit, gestartete Activities und Dienste laufen
 * lassen. Aktionen je Zeile aus der Standardeingabe oder der genannten Datei:
 * tippe TEXT, klick TEXT, warte N, erlaube PERMISSION, bedienungshilfe, geraeteverwalter, bild DATEI.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Geraet.MacSchatten.class)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("aktionen", args[0]);
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private static final String ENDE = "\0";
    private final List<ActivityController<? extends Activity>> stapel = new ArrayList<>();
    private final Map<String, ServiceController<?>> dienste = new HashMap<>();
    private int toasts, startId;

    @Test public void start() throws Exception {
        Geraet.leihe();
        String datei = System.getProperty("aktionen");
        BufferedReader ein = new BufferedReader(datei == null ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
            : new FileReader(datei, StandardCharsets.UTF_8));
        BlockingQueue<String> aktionen = new LinkedBlockingQueue<>();
        Thread leser = new Thread(() -> {
            try { for (String z; (z = ein.readLine()) != null; ) aktionen.add(z); } catch (Exception ignored) {}
            aktionen.add(ENDE);
        });
        leser.setDaemon(true);
        leser.start();

        stapel.add(Robolectric.buildActivity(MainActivity.class).setup());
        warte(500);
        zeige();
        for (String z; !ENDE.equals(z = aktionen.poll(50, TimeUnit.MILLISECONDS)); ) {
            warte(0);
            if (z == null || z.isBlank() || z.startsWith("#")) continue;
            System.out.println("\n> " + z);
            String[] a = z.trim().split("\\s+", 2);
            String arg = a.length > 1 ? a[1] : "";
            switch (a[0]) {
                case "tippe": {
                    View f = Geraet.finde(oben().getWindow().getDecorView(), null);
                    if (f != null) ((EditText) f).setText(arg); else System.out.println("kein Textfeld");
                    break;
                }
                case "klick": {
                    TextView k = Geraet.hilfeKnopf();
                    View v = k != null && k.getText().toString().equals(arg) ? k : Geraet.finde(oben().getWindow().getDecorView(), arg);
                    if (v != null) v.performClick(); else System.out.println("nicht gefunden: " + arg);
                    break;
                }
                case "warte": warte(Long.parseLong(arg) * 1000); break;
                case "erlaube": {
                    String recht = arg.contains(".") ? arg : "android.permission." + arg;
                    shadowOf(app()).grantPermissions(recht);
                    if (recht.endsWith("SYSTEM_ALERT_WINDOW")) ShadowSettings.setCanDrawOverlays(true);
                    break;
                }
                case "bedienungshilfe": {
                    ServiceController<ControlAccessibilityService> s = Robolectric.buildService(ControlAccessibilityService.class).create();
                    s.get().onServiceConnected();
                    stapel.get(stapel.size() - 1).pause().resume();   // zurück aus den Einstellungen
                    break;
                }
                case "geraeteverwalter":   // wie adb shell dpm set-device-owner …/.DeviceOwner
                    shadowOf(DeviceOwner.dpm(app())).setDeviceOwner(DeviceOwner.admin(app()));
                    break;
                case "bild": {
                    View d = oben().getWindow().getDecorView();
                    Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
                    d.draw(new Canvas(b));
                    try (FileOutputStream o = new FileOutputStream(arg)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
                    System.out.println("Bild gespeichert: " + arg + " (" + b.getWidth() + "x" + b.getHeight() + ")");
                    break;
                }
                default: System.out.println("unbekannte Aktion: " + a[0]);
            }
            warte(300);
            zeige();
        }
        System.out.println("\nEnde der Aktionen.");
    }

    private Activity oben() { return stapel.get(stapel.size() - 1).get(); }

    /** Lässt ms Millisekunden echte Zeit verstreichen und erledigt dabei, was Android täte. */
    private void warte(long ms) throws Exception {
        long bis = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                if (!dienste.containsKey(name))
                    dienste.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                dienste.get(name).startCommand(0, ++startId);
            }
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app().getPackageName())) {
                    System.out.println("(Systemseite: " + i.getAction() + ")");
                } else if (oben().getClass().getName().equals(i.getComponent().getClassName())
                        && (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stapel.get(stapel.size() - 1).newIntent(i);
                } else {
                    stapel.get(stapel.size() - 1).pause();
                    stapel.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
                    zeige();
                }
            }
            if (stapel.size() > 1 && oben().isFinishing()) {
                stapel.remove(stapel.size() - 1).pause().stop().destroy();
                stapel.get(stapel.size() - 1).resume();
                zeige();
            }
            if (ms > 0) Thread.sleep(50);
        } while (System.currentTimeMillis() < bis);
    }

    /** Texte des obersten Fensters, der schwebende Hilfe-Knopf und neue Toasts. */
    private void zeige() {
        System.out.println("── " + oben().getClass().getSimpleName() + " ──");
        for (String t : Geraet.texte(oben().getWindow().getDecorView()))
            if (!t.isBlank()) System.out.println("  " + t.replace("\n", "\n  "));
        TextView k = Geraet.hilfeKnopf();
        if (k != null) System.out.println("  schwebender Knopf: [" + k.getText() + "]");
        if (toasts < ShadowToast.shownToastCount()) System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }
}
