/*
 * Runs a loop for the lifetime of the process that probes a list of targets from the broker at
 * intervals aligned to the wall clock. Each target is checked by ping, TCP connect or HTTP
 * request, and each result becomes a JSON array row in a shared buffer. The config arrives through
 * vomBroker, is saved to a file and is reloaded by ensure before the loop thread starts. On every
 * pass the loop sends up to 400 rows under a rising sequence number. Rows are removed only when a
 * "netzwache_ok" acknowledgement names the current sequence number; otherwise the same rows are
 * sent again after a minute.
 */
package eu.galredor.kassenagent;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die Netzwache: der Agent misst selbst und das dauerhaft. Die Zielliste
 * kommt vom Broker ("netzwache_cfg") und wird gespeichert, damit sie einen
 * Neustart übersteht.
 *
 * Die Messzeilen werden gepuffert und gesammelt verschickt. Die Antwort
 * heißt "netzwache_ok" und trägt die bestätigte Folgenummer. Wir leeren den
 * Puffer erst, wenn eine Quittung gerade unsere aktuelle Sendung betrifft.
 */
public class Netzwache {
    private static final String TAG = "KassenAgentNetzwache";
    private static final String DATEI = "netzwache.json";
    /**
     * When the buffer grows past this many rows, the oldest rows are dropped.
     */
    private static final int PUFFER_MAX = 30000;   // höchstens so viele Zeilen im Puffer
    private static final int PAKET_MAX = 400;      // höchstens so viele Zeilen pro Nachricht

    /**
     * Created once by ensure; volatile so that vomBroker and stand can read it without taking the
     * class lock.
     */
    private static volatile Netzwache INSTANCE;

    private final Context ctx;
    /**
     * The whole object is replaced, never changed in place, so the loop can copy the reference to
     * a local and read a consistent snapshot.
     */
    private volatile JSONObject cfg = new JSONObject();
    private final List<String> puffer = new ArrayList<>();
    /**
     * Zero means nothing is waiting for an acknowledgement.
     */
    private int unterwegs = 0;      // wie viele Puffereinträge in der letzten Sendung standen
    private long gesendetUm = 0;    // wann zuletzt an den Broker übergeben
    /**
     * Incremented before each send, so a late acknowledgement for an earlier send no longer
     * matches and is ignored.
     */
    private int seq = 0;            // laufende Nummer unserer Sendungen
    /**
     * Matches ping output such as "time=12.3 ms" or "time<1 ms"; group 1 holds the number.
     */
    private static final Pattern ZEIT = Pattern.compile("time[=<]([0-9.]+)\\s*ms");

    /**
     * At most four probes run at once, and all rounds share this pool.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    /**
     * Keeps the application context rather than the caller's, because the singleton lives as long
     * as the process.
     */
    private Netzwache(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /** Einmal pro Prozess die Messschleife anwerfen. */
    static synchronized void ensure(Context ctx) {
        if (INSTANCE != null) return;
        INSTANCE = new Netzwache(ctx);
        // Loaded before the thread starts, so the first round already uses the saved target list.
        INSTANCE.laden();
        new Thread(INSTANCE::schleife, "netzwache").start();
    }

    /** Broker-Nachricht annehmen; true wenn es unsere war. */
    static boolean vomBroker(Context ctx, String type, String json) {
        // ensure runs first, so a config that arrives before any start still creates the instance
        // and its loop.
        if ("netzwache_cfg".equals(type)) { ensure(ctx); INSTANCE.setzen(json); return true; }
        if ("netzwache_ok".equals(type)) {
            Netzwache n = INSTANCE;
            // An acknowledgement that arrives with no instance is still claimed but has no effect.
            if (n != null) n.bestaetigt(Befehle.jsonWert(json, "seq"));
            return true;
        }
        return false;
    }

    /** Kleiner Lebensschein (kein vollständiger Dump). */
    static String stand() {
        Netzwache n = INSTANCE;
        if (n == null) return "null";
        JSONArray z = n.cfg.optJSONArray("ziele");
        synchronized (n) {
            // Example result: {"ziele":3,"version":7,"puffer":120}.
            return "{\"ziele\":" + (z == null ? 0 : z.length())
                + ",\"version\":" + n.cfg.optInt("version", 0)
                + ",\"puffer\":" + n.puffer.size() + "}";
        }
    }

    private void setzen(String json) {
        try {
            JSONObject c = new JSONObject(json);
            // Removes the message type so that the stored file holds only settings.
            c.remove("type");
            cfg = c;
            // The new list is already active, so a failed write is only logged, and the old file
            // comes back after a restart.
            try (FileOutputStream fo = new FileOutputStream(new File(ctx.getFilesDir(), DATEI))) {
                fo.write(c.toString().getBytes("UTF-8"));
            }
            Log.i(TAG, "Zielliste: " + c.optJSONArray("ziele"));
        } catch (Exception e) { Log.w(TAG, "Zielliste unlesbar: " + e); }
    }

    private void laden() {
        File f = new File(ctx.getFilesDir(), DATEI);
        if (!f.exists()) return;
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int read = 0;
            while (read < b.length) {
                int n = in.read(b, read, b.length - read);
                if (n == -1) break;
                read += n;
            }
            // If parsing fails, the empty default stays in place and nothing is measured until the
            // broker sends a list.
            cfg = new JSONObject(new String(b, "UTF-8"));
        } catch (Exception e) { Log.w(TAG, "gespeicherte Zielliste unlesbar: " + e); }
    }

    private void schleife() {
        // Starting at zero makes the first pass measure at once.
        long naechster = 0;
        while (true) {
            try {
                JSONObject c = cfg;
                // The interval is in seconds, defaults to 60 and is never below 15.
                int takt = Math.max(15, c.optInt("takt", 60));
                long jetzt = System.currentTimeMillis();
                // an die Wanduhr, nicht an den Start des Agenten
                if (jetzt >= naechster) {
                    // Example: takt 60, jetzt 125000 ms gives 125000/60000 = 2, then (2+1)*60000 =
                    // 180000, the next full minute.
                    naechster = ((jetzt / (takt * 1000L)) + 1) * takt * 1000L;
                    JSONArray ziele = c.optJSONArray("ziele");
                    if (ziele != null && ziele.length() > 0) messeAlle(ziele, jetzt);
                }
                // Runs on every 5-second pass, even with no measurement due, so resends and sends
                // after an acknowledgement are not held back.
                senden();
            } catch (Throwable t) { Log.w(TAG, "Messrunde: " + t); }
            try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
        }
    }

    private void messeAlle(JSONArray ziele, long jetzt) {
        List<Future<String>> fs = new ArrayList<>();
        for (int i = 0; i < ziele.length(); i++) {
            JSONObject z = ziele.optJSONObject(i);
            if (z == null) continue;
            // Every target in a round is stamped with the same round time.
            fs.add(pool.submit(() -> messe(z, jetzt)));
        }
        // Wer sich nicht rechtzeitig meldet, wird aufgegeben, damit die Runde nicht ewig hängt.
        for (Future<String> f : fs) {
            try {
                // The futures are waited on one after another, each for up to 40 s. On a timeout
                // or an error the probe is cancelled and its row is lost.
                String j = f.get(40, TimeUnit.SECONDS);
                if (j != null) ablegen(j);
            } catch (Exception e) { f.cancel(true); }
        }
    }

    private synchronized void ablegen(String zeile) {
        puffer.add(zeile);
        int zuviel = puffer.size() - PUFFER_MAX;
        // Example: 30001 rows removes the oldest one. The sent rows no longer sit at the head, so
        // the in-flight count is cleared and any later acknowledgement is ignored.
        if (zuviel > 0) { unterwegs = 0; puffer.subList(0, zuviel).clear(); }
    }

    /** Einen Puffer schicken, erst wenn der letzte beantwortet ist oder eine Minute verstrichen. */
    private synchronized void senden() {
        long jetzt = System.currentTimeMillis();
        // Holds back while a send is unacknowledged and under 60 s old. After that the same head
        // rows go out again under a new seq.
        if (unterwegs > 0 && jetzt - gesendetUm < 60_000) return;
        unterwegs = 0;
        if (puffer.isEmpty()) return;
        int n = Math.min(PAKET_MAX, puffer.size());
        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"netzwache\",\"seq\":").append(++seq)
          .append(",\"version\":").append(cfg.optInt("version", 0))
          .append(",\"jetzt\":").append(jetzt / 1000)
          .append(",\"m\":[");
        // The rows are already JSON arrays, so they are joined as they are into "m".
        for (int i = 0; i < n; i++) { if (i > 0) sb.append(','); sb.append(puffer.get(i)); }
        sb.append("]}");
        // Rows count as in flight only if the handoff succeeds; otherwise the next pass tries
        // again with a new seq.
        if (BrokerClient.sende(sb.toString())) { unterwegs = n; gesendetUm = jetzt; }
    }

    /**
     * Erst nach einer Quittung für die aktuelle Sendung streichen. Wer den
     * Puffer gleich nach dem Senden leeren würde, verlöre lautlos alles, was
     * nicht angekommen ist.
     */
    private synchronized void bestaetigt(String folge) {
        // A missing, non-numeric or stale seq is ignored, and so is any acknowledgement when
        // nothing is in flight.
        try { if (folge == null || Integer.parseInt(folge) != seq || unterwegs == 0) return; }
        catch (Exception e) { return; }
        // Removes exactly the head rows that were sent; min keeps the range inside the list.
        puffer.subList(0, Math.min(unterwegs, puffer.size())).clear();
        unterwegs = 0;
        gesendetUm = 0;
    }

    // ---- Messen ----

    private String messe(JSONObject z, long jetzt) {
        String id = z.optString("id", "");
        String art = z.optString("art", "ping");
        // The deadline is clamped to 500–30000 ms and defaults to 5000 ms.
        int frist = Math.max(500, Math.min(30_000, z.optInt("frist", 5_000)));
        String host = z.optString("host", "");
        // The host "gateway" is replaced by the router address; if there is none, a failure row is
        // returned.
        if ("gateway".equalsIgnoreCase(host)) {
            host = Netscan.gatewayOf(ctx);
            if (host == null) return zeile(jetzt, id, false, -1, "kein Router");
        }
        try {
            // http reads its "url" field and ignores host; any unknown art falls back to ping.
            if ("http".equals(art)) return http(jetzt, id, z, frist);
            if ("tcp".equals(art)) return tcp(jetzt, id, host, z.optInt("port", 0), frist);
            return ping(jetzt, id, host, frist);
        } catch (Throwable t) { return zeile(jetzt, id, false, -1, kurz(t)); }
    }

    private String ping(long jetzt, String id, String host, int frist) throws Exception {
        if (host.isEmpty()) return zeile(jetzt, id, false, -1, "kein Ziel");
        // ein einziges Paket, Wartezeit aus der Frist in ganzen Sekunden
        Process p = Runtime.getRuntime().exec(new String[] {
            "ping", "-c", "1", "-W", String.valueOf(Math.max(1, (frist + 999) / 1000)), host });
        StringBuilder ausgabe = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String x; while ((x = r.readLine()) != null) ausgabe.append(x).append('\n');
            p.waitFor();
        } finally { p.destroy(); }
        String txt = ausgabe.toString();
        Matcher m = ZEIT.matcher(txt);
        // Example: "time=12.6 ms" is recorded as 13.
        if (m.find()) return zeile(jetzt, id, true, Math.round(Float.parseFloat(m.group(1))), "");
        // The exit status 2, or "unknown host" in the output, is reported as "DNS".
        if (txt.contains("unknown host") || p.exitValue() == 2) return zeile(jetzt, id, false, -1, "DNS");
        return zeile(jetzt, id, false, -1, "keine Antwort");
    }

    private String tcp(long jetzt, String id, String host, int port, int frist) {
        if (host.isEmpty() || port <= 0) return zeile(jetzt, id, false, -1, "kein Ziel");
        long t0 = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), frist);
            return zeile(jetzt, id, true, elapsedMs(t0), "");
        } catch (UnknownHostException e) { return zeile(jetzt, id, false, -1, "DNS"); }
          catch (SocketTimeoutException e) { return zeile(jetzt, id, false, -1, "Zeit"); }
          catch (ConnectException e) {
              // Abgelehnt heißt: da sitzt jemand, der nicht mitspielt.
              String gr = String.valueOf(e.getMessage());
              // A refusal means the host answered, so the elapsed time is still recorded.
              return zeile(jetzt, id, false, elapsedMs(t0),
                  gr.contains("refused") ? "abgelehnt" : "nicht erreichbar");
          } catch (Exception e) { return zeile(jetzt, id, false, -1, kurz(e)); }
    }

    private String http(long jetzt, String id, JSONObject z, int frist) {
        String url = z.optString("url", "");
        if (url.isEmpty()) return zeile(jetzt, id, false, -1, "keine Adresse");
        String erwartet = z.optString("erwartet", "200");
        String muss = z.optString("text", "");
        long t0 = System.nanoTime();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(frist);
            c.setReadTimeout(frist);
            // Redirects are not followed, so a 301 reports its own code and passes only if it is
            // listed in erwartet.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("Connection", "close");
            c.setRequestProperty("User-Agent", "CoreHive-Netzwache");
            int code = c.getResponseCode();
            String antwort = "";
            // The body is read only when a text check is set, and at most 4096 bytes, so text
            // after that point is never found.
            if (!muss.isEmpty()) {
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in != null) {
                    byte[] b = new byte[4096];
                    int read = 0;
                    while (read < b.length) {
                        int n = in.read(b, read, b.length - read);
                        if (n == -1) break;
                        read += n;
                    }
                    antwort = new String(b, 0, read, "UTF-8");
                    in.close();
                }
            }
            // The time includes reading the body when a text check is set.
            long ms = elapsedMs(t0);
            boolean okCode = false;
            // Codes are separated by commas, semicolons or spaces; for example, "200;301" accepts
            // a 301.
            for (String e : erwartet.split("[,; ]+")) if (e.trim().equals(String.valueOf(code))) okCode = true;
            if (!okCode) return zeile(jetzt, id, false, ms, "Code " + code);
            if (!muss.isEmpty() && !antwort.contains(muss))
                return zeile(jetzt, id, false, ms, "Text fehlt (" + code + ")");
            return zeile(jetzt, id, true, ms, String.valueOf(code));
        } catch (UnknownHostException e) { return zeile(jetzt, id, false, -1, "DNS"); }
          catch (SocketTimeoutException e) { return zeile(jetzt, id, false, -1, "Zeit"); }
          catch (SSLException e) { return zeile(jetzt, id, false, elapsedMs(t0), "TLS: " + kurz(e)); }
          catch (ConnectException e) { return zeile(jetzt, id, false, elapsedMs(t0), "nicht erreichbar"); }
          catch (Exception e) { return zeile(jetzt, id, false, -1, kurz(e)); }
          finally { if (c != null) try { c.disconnect(); } catch (Exception ignore) {} }
    }

    /**
     * Converts nanoseconds to whole milliseconds, rounded.
     */
    private static long elapsedMs(long t0) { return Math.round((System.nanoTime() - t0) / 1_000_000.0); }

    private static String kurz(Throwable t) {
        String m = t.getMessage();
        String s = t.getClass().getSimpleName() + (m == null ? "" : ": " + m);
        // The text is cut to 80 characters to keep rows short.
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    /**
     * Builds [seconds, id, 1 or 0, ms or null, reason]; for example, jetzt 125000 with ms 13 gives
     * [125, id, 1, 13, reason]. The id and reason are passed through Befehle.jstr.
     */
    private static String zeile(long jetzt, String id, boolean ok, long ms, String fehler) {
        return "[" + (jetzt / 1000) + "," + Befehle.jstr(id) + "," + (ok ? 1 : 0) + "," +
            (ms < 0 ? "null" : String.valueOf(ms)) + "," + Befehle.jstr(fehler) + "]";
    }
}
