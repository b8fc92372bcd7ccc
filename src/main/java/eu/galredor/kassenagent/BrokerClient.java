package eu.galredor.kassenagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Die Verbindung zum Broker des HQ: TCP, UTF-8, eine JSON-Nachricht je Zeile.
 * Ein Faden je Prozess meldet sich mit Kennung und Token an, reicht jede
 * Nachricht an Hilfe, Netzwache oder Befehle weiter und verbindet nach einem
 * Abbruch neu.
 */
public class BrokerClient {

    private static final String TAG = "KassenAgentBroker";
    private static final int PAUSE_MS = 3000;   // Wartezeit vor dem nächsten Verbindungsversuch

    private static Thread faden;
    /** Offene, angemeldete Verbindung; null solange offline. Schreiben nur unter dem Klassen-Lock. */
    private static OutputStream aus;

    /** Startet den Verbindungsfaden, einmal je Prozess und erst nach der Einrichtung. */
    public static synchronized void start(Context c) {
        if (faden != null || !Enroll.istEingerichtet(c)) return;
        final Context ctx = c.getApplicationContext();
        faden = new Thread(() -> schleife(ctx), "broker");
        faden.start();
    }

    /** true nur, wenn die Zeile auf eine offene Broker-Verbindung geschrieben wurde. */
    public static synchronized boolean sende(String json) {
        if (aus == null) return false;
        try {
            aus.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            aus.flush();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Senden fehlgeschlagen: " + e);
            aus = null;
            return false;
        }
    }

    private static synchronized void setzen(OutputStream o) { aus = o; }

    private static void schleife(Context ctx) {
        while (true) {
            SharedPreferences p = Enroll.prefs(ctx);
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(p.getString("host", ""), p.getInt("port", 0)), 10_000);
                s.setKeepAlive(true);
                OutputStream o = s.getOutputStream();
                o.write(("{\"type\":\"anmelden\",\"kennung\":" + Befehle.jstr(p.getString("kennung", ""))
                    + ",\"token\":" + Befehle.jstr(p.getString("token", "")) + "}\n").getBytes(StandardCharsets.UTF_8));
                o.flush();
                setzen(o);
                Log.i(TAG, "verbunden mit " + s.getRemoteSocketAddress());
                BufferedReader ein = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String zeile;
                while ((zeile = ein.readLine()) != null) {
                    String typ = Befehle.jsonWert(zeile, "type");
                    try {
                        if ("fehler".equals(typ)) Log.w(TAG, "Broker meldet: " + Befehle.jsonWert(zeile, "text"));
                        else if (!Hilfe.vomBroker(ctx, typ, zeile) && !Netzwache.vomBroker(ctx, typ, zeile))
                            Befehle.ausfuehren(ctx, typ);
                    } catch (Exception e) { Log.w(TAG, "Nachricht " + typ + ": " + e); }
                }
                Log.w(TAG, "Verbindung vom Broker beendet");
            } catch (Exception e) {
                Log.w(TAG, "keine Verbindung: " + e);
            } finally {
                setzen(null);
            }
            try { Thread.sleep(PAUSE_MS); } catch (InterruptedException e) { return; }
        }
    }
}
