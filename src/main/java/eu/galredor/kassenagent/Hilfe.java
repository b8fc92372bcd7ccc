package eu.galredor.kassenagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Zustand der Hilfestation: Verlauf der Nachrichten, offener Ruf, QR-Code zum
 * Weitermachen am Handy. Activity und Overlay zeigen ihn nur an — so bleibt der
 * Verlauf beim Neuaufbau und Schliessen des Pop-ups erhalten, und beide sehen
 * dasselbe.
 */
public class Hilfe {

    private static final String TAG = "KassenAgentHilfe";
    private static Context ctx;

    // === Zustand ===
    private static volatile boolean an = false;        // Hilfe-Knopf eingeschaltet
    private static volatile boolean rufOffen = false;  // HQ weiss von einem Anliegen
    private static volatile String shopStatus = "aus"; // "aus", solange nichts gemeldet ist
    private static volatile String shopLink = "";

    // === Verlauf — ueberlebt Recreate und Schliessen des Pop-ups ===
    public static class Nachricht {
        public final String von;   // "kunde" | "hq" | "system"
        public final String text;
        public final String wer;   // Absendername — nur bei HQ-Botschaften

        Nachricht(String von, String text, String wer) {
            this.von = von;
            this.text = text;
            this.wer = wer;
        }
    }
    /**
     * Shared by the broker thread and the UI; every access goes through the class lock, and
     * readers get a copy from verlauf().
     */
    private static final List<Nachricht> VERLAUF = new ArrayList<>();

    private static volatile byte[] qrBild = null;     // das Code-Bild (PNG) zum Weitermachen am Handy
    private static volatile String qrUrl = "";        // dieselbe Adresse als Text — falls das Bild nicht kommt

    /**
     * Guarded by the class lock; melden() copies it before posting, so listeners may sign on or
     * off while being notified.
     */
    private static final List<Zuhoerer> ZUHOERER = new ArrayList<>();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public interface Zuhoerer {
        void hilfeGeaendert();
    }

    // === Lesen ===

    public static boolean istAn() { return an; }
    public static boolean rufOffen() { return rufOffen; }
    public static String shopStatus() { return shopStatus; }
    public static String shopLink() { return shopLink; }
    public static byte[] qrBild() { return qrBild; }
    public static String qrUrl() { return qrUrl; }

    /**
     * Returns a snapshot, so the caller can iterate while the broker thread keeps appending.
     */
    public static synchronized List<Nachricht> verlauf() {
        return new ArrayList<>(VERLAUF);
    }

    // === Zuhoerer ===

    public static synchronized void anmelden(Zuhoerer z) {
        // A second registration of the same listener is ignored, so onResume running again never
        // makes duplicate callbacks.
        if (!ZUHOERER.contains(z)) ZUHOERER.add(z);
    }

    public static synchronized void abmelden(Zuhoerer z) {
        ZUHOERER.remove(z);
    }

    /**
     * The listener list is copied under the lock and then called on the main thread. One listener
     * throwing does not stop the others.
     */
    private static void melden() {
        List<Zuhoerer> kopie;
        synchronized (Hilfe.class) { kopie = new ArrayList<>(ZUHOERER); }
        UI.post(() -> {
            for (Zuhoerer z : kopie) {
                try { z.hilfeGeaendert(); } catch (Exception ignored) {}
            }
        });
    }

    /** Merkt sich beim ersten Aufruf den Application-Context. */
    public static void init(Context c) {
        // Only the application context is kept, so a finished Activity passed in here is not held
        // by this static field.
        if (ctx == null && c != null) ctx = c.getApplicationContext();
    }

    // === Vom Broker ===

    /** Anlieferung vom Broker. true = war eine Hilfe-Botschaft. Die Zuhoerer
     *  werden auf dem UI-Thread benachrichtigt. */
    public static boolean vomBroker(Context c, String typ, String json) {
        // Returns false for unknown or null types, so the caller can hand the message to another
        // handler.
        if (typ == null) return false;
        init(c);
        switch (typ) {
            case "hilfe_cfg":
                an = "true".equals(Befehle.jsonWert(json, "an"));
                rufOffen = "true".equals(Befehle.jsonWert(json, "ruf_offen"));
                String ss = Befehle.jsonWert(json, "shop_status");
                // An empty or missing shop_status falls back to "aus", so the field is never
                // empty.
                shopStatus = (ss == null || ss.isEmpty()) ? "aus" : ss;
                shopLink = wert(json, "shop_link");
                Log.i(TAG, "Konfiguration: an=" + an + " ruf_offen=" + rufOffen + " shop=" + shopStatus);
                HilfeOverlay.anpassen(ctx);
                melden();
                return true;

            case "hilfe_status":
                boolean offen = "true".equals(Befehle.jsonWert(json, "offen"));
                rufOffen = offen;
                // A closed call clears the QR code, the history and the open window, so the next
                // call starts empty.
                if (!offen) {
                    // Erledigt ist erledigt: QR-Code und Verlauf raeumen sich weg.
                    qrBild = null;
                    qrUrl = "";
                    synchronized (Hilfe.class) { VERLAUF.clear(); }
                    HilfeActivity.schliessen();
                } else {
                    system("Ihre Anfrage ist eingegangen. Der Support meldet sich gleich hier.");
                }
                HilfeOverlay.anpassen(ctx);
                melden();
                return true;

            case "hilfe_nachricht": {
                String text = wert(json, "text");
                String wer = wert(json, "von");
                // Empty HQ messages are dropped without notifying listeners or opening the pop-up.
                if (text != null && !text.isEmpty()) {
                    synchronized (Hilfe.class) { VERLAUF.add(new Nachricht("hq", text, wer)); }
                    melden();
                    HilfeActivity.oeffnen(ctx); // Antwort oeffnet das Pop-up sofort
                }
                return true;
            }

            case "hilfe_qr_url": {
                // Die Adresse als Text, falls das Bild fehlt oder unlesbar ist.
                qrUrl = wert(json, "url");
                // Das Code-Bild kommt als PNG in Base64 mit.
                String bild = wert(json, "bild");
                // The old image is cleared first, so a failed or missing decode shows the text
                // address instead of a stale code.
                qrBild = null;
                if (!bild.isEmpty()) {
                    try {
                        qrBild = Base64.decode(bild, Base64.DEFAULT);
                    } catch (Exception e) {
                        Log.w(TAG, "QR-Bild unlesbar: " + e);
                    }
                }
                Log.i(TAG, "QR erhalten: " + (qrBild != null ? qrBild.length + " Bytes" : "nur Adresse"));
                melden();
                return true;
            }
        }
        return false;
    }

    // === Handeln — Knopf/Eingabe im Fenster ===

    public static void rufen(Context c) {
        init(c);
        // A call that is already open is not sent again; repeated presses stay silent.
        if (rufOffen) return;
        boolean gesendet = BrokerClient.sende("{\"type\":\"hilferuf\",\"text\":"
                + Befehle.jstr("Hilfe-Knopf an der Kasse gedrückt") + "}");
        if (!gesendet) {
            system("Keine Verbindung zum Support. Bitte noch einmal versuchen.");
            melden();
            return;
        }
        // Set only after a successful send; if sending fails, the flag stays false so the next
        // press tries again.
        rufOffen = true; // HQ bestaetigt ueber hilfe_status — aber der Kunde sieht sofort, dass etwas passiert
        HilfeOverlay.anpassen(ctx);
        melden();
    }

    public static void senden(Context c, String text) {
        init(c);
        if (text == null) return;
        text = text.trim();
        if (text.isEmpty()) return;
        // The own message shows up right away, even if delivery then fails; the system line that
        // follows marks the failure.
        synchronized (Hilfe.class) { VERLAUF.add(new Nachricht("kunde", text, null)); }
        melden();
        boolean gesendet = BrokerClient.sende("{\"type\":\"hilfe_nachricht\",\"text\":" + Befehle.jstr(text) + "}");
        if (!gesendet) {
            system("Nicht zugestellt — keine Verbindung zum Support.");
            melden();
        }
    }

    /** Das Kamera-Icon: einen QR-Code anfordern. Die Antwort kommt als hilfe_qr_url. */
    public static void qrAnfordern(Context c) {
        init(c);
        boolean gesendet = BrokerClient.sende("{\"type\":\"hilfe_qr\"}");
        if (!gesendet) {
            system("Keine Verbindung zum Support.");
            melden();
        }
    }

    /**
     * Only adds the entry; callers must call melden() themselves so the change is displayed.
     */
    private static void system(String text) {
        synchronized (Hilfe.class) { VERLAUF.add(new Nachricht("system", text, null)); }
    }

    // === Position des Knopfs ===

    public static void positionMerken(Context c, int x, int y) {
        init(c);
        // Without a context nothing is stored; position() then returns the defaults.
        if (ctx == null) return;
        ctx.getSharedPreferences("hilfe", Context.MODE_PRIVATE)
                .edit().putInt("x", x).putInt("y", y).apply();
    }

    public static int[] position(Context c, int vorgabeX, int vorgabeY) {
        init(c);
        if (ctx == null) return new int[]{vorgabeX, vorgabeY};
        SharedPreferences p = ctx.getSharedPreferences("hilfe", Context.MODE_PRIVATE);
        return new int[]{p.getInt("x", vorgabeX), p.getInt("y", vorgabeY)};
    }

    // === Text-Feld aus JSON ziehen ===

    static String wert(String json, String key) {
        if (json == null) return "";
        String marke = "\"" + key + "\"";
        int i = json.indexOf(marke);
        if (i < 0) return "";
        i = json.indexOf(':', i + marke.length());
        if (i < 0) return "";
        i++;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return "";
        StringBuilder s = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                // A backslash at the very end ends the value; the text read so far is returned.
                if (++i >= json.length()) break;
                char n = json.charAt(i);
                switch (n) {
                    case 'b': s.append('\b'); break;
                    case 'f': s.append('\f'); break;
                    case 'n': s.append('\n'); break;
                    case 'r': s.append('\r'); break;
                    case 't': s.append('\t'); break;
                    case 'u':
                        // Four hex digits after u are needed; if fewer are left, only the u is
                        // skipped. Unreadable digits are dropped, but they are still skipped.
                        if (i + 4 < json.length()) {
                            try { s.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); }
                            catch (Exception ignored) {}
                            i += 4;
                        }
                        break;
                    default: s.append(n); break; // \" \\ \/
                }
            } else if (c == '"') {
                break;
            } else {
                s.append(c);
            }
        }
        return s.toString();
    }
}
