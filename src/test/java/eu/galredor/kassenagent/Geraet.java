package eu.galredor.kassenagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Was Tests und Start am simulierten Gerät brauchen; Gegenstelle spielt den Broker des HQ. */
class Geraet {

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Das Gerät hängt im WLAN, mit einer Lease auf Loopback: Netscan und "gateway" bleiben auf
     * diesem Rechner. Das aktive Netz hat keine Routen, so gilt das Gateway der Lease.
     */
    static void leihe() {
        DhcpInfo d = new DhcpInfo();
        d.ipAddress = le(127, 0, 0, 2);
        d.netmask = le(255, 255, 255, 0);
        d.gateway = d.serverAddress = d.dns1 = le(127, 0, 0, 1);
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setDhcpInfo(d);
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setSSID("Kassen-WLAN");
        shadowOf(w).setBSSID("3C:A6:2F:4B:21:90");
        shadowOf(w).setRssi(-58);
        shadowOf(w).setLinkSpeed(144);
        shadowOf(w).setFrequency(5180);
        shadowOf(wm).setConnectionInfo(w);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** Das Gerät kennt seine WLAN-MAC; Robolectric gibt sie ohne diesen Schatten nicht heraus. */
    @Implements(DevicePolicyManager.class)
    public static class MacSchatten extends ShadowDevicePolicyManager {
        @Implementation protected String getWifiMacAddress(ComponentName admin) { return "A4:5E:60:C2:11:0F"; }
    }

    private static int le(int a, int b, int c, int d) { return a | b << 8 | c << 16 | d << 24; }

    /** Lässt den Haupt-Looper laufen, bis die Bedingung gilt (höchstens 30 s). */
    static void warteBis(BooleanSupplier b) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (b.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Bedingung nicht erreicht");
    }

    /** Alle Texte unter einer Ansicht, Knöpfe als [Text], Textfelder als {Text oder Hinweis}. */
    static List<String> texte(View v, List<String> in) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            String t = ((TextView) v).getText().toString();
            if (v instanceof EditText) t = "{" + (t.isEmpty() ? ((TextView) v).getHint() : t) + "}";
            in.add(v.hasOnClickListeners() ? "[" + t + "]" : t);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texte(((ViewGroup) v).getChildAt(i), in);
        return in;
    }

    static List<String> texte(View v) { return texte(v, new ArrayList<>()); }

    /** Die erste Ansicht mit genau diesem Text (Knöpfe ohne Klammern), bei text null das erste Textfeld. */
    static View finde(View v, String text) {
        if (text == null ? v instanceof EditText : v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = finde(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Der schwebende Hilfe-Knopf, wenn er gezeigt wird. */
    static TextView hilfeKnopf() {
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                return (TextView) v;
        return null;
    }

    /** Der Broker, wie ihn ein Test auf 127.0.0.1 spielt: eine Agenten-Verbindung zur Zeit. */
    static class Gegenstelle implements Closeable {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Socket agent;
        BufferedReader ein;

        Gegenstelle() throws IOException { server.setSoTimeout(30_000); }

        String code(String c) { return c + "@127.0.0.1:" + server.getLocalPort(); }

        /** Nimmt die nächste Verbindung an und liefert ihre erste Zeile. */
        String annehmen() throws IOException {
            agent = server.accept();
            agent.setSoTimeout(60_000);
            ein = new BufferedReader(new InputStreamReader(agent.getInputStream(), StandardCharsets.UTF_8));
            return ein.readLine();
        }

        void sende(String json) throws IOException {
            OutputStream o = agent.getOutputStream();
            o.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            o.flush();
        }

        /** Die nächste Nachricht dieses Typs; andere werden übergangen. */
        String lies(String typ) throws IOException {
            for (String z; (z = ein.readLine()) != null; ) if (z.contains("\"type\":\"" + typ + "\"")) return z;
            throw new IOException("Verbindung zu, ohne " + typ);
        }

        /** Sagt der Einrichtung zu (Kennung KASSE-7) und nimmt die Anmeldung danach an. */
        void zusagen() throws IOException {
            assertTrue(annehmen().startsWith("{\"type\":\"einrichten\""));
            sende("{\"type\":\"eingerichtet\",\"kennung\":\"KASSE-7\",\"token\":\"t0k3n\"}");
            assertEquals("{\"type\":\"anmelden\",\"kennung\":\"KASSE-7\",\"token\":\"t0k3n\"}", annehmen());
        }

        /** Richtet den Agenten ein, wie es die App mit dem Code vom HQ tut. */
        Gegenstelle einrichten() throws Exception {
            Future<String> r = Executors.newSingleThreadExecutor().submit(() -> Enroll.enroll(app(), code("ABC")));
            zusagen();
            assertTrue(r.get().contains("KASSE-7"));
            return this;
        }

        @Override public void close() throws IOException {
            if (agent != null) agent.close();
            server.close();
        }
    }
}
