/*
 * STAND-IN for HQ's broker (a server that commands other machines), not the real one.
 * Start: java stubs/Broker.java PORT CODE...   (listens on 127.0.0.1 only)
 *
 * - "einrichten": each CODE on the command line is handed out once, with a Kennung and a fresh token;
 *   any other or an empty code gets {"type":"fehler",...}.
 * - "anmelden": accepted only with a Kennung and token issued here; else "fehler" and the line is closed.
 * - Prints every message it receives; answers each "netzwache" batch with "netzwache_ok" and its seq.
 * - Each JSON line typed on standard input goes to all logged-in agents (hilfe_cfg, hilfe_status,
 *   hilfe_nachricht, hilfe_qr_url, netzwache_cfg, status, netscan, ...).
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Broker {

    static final Set<String> CODES = new HashSet<>();
    static final Map<String, String> TOKENS = new HashMap<>();   // Kennung -> Token
    static final List<OutputStream> AGENTEN = new CopyOnWriteArrayList<>();
    static final SecureRandom ZUFALL = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("Aufruf: java stubs/Broker.java PORT CODE..."); System.exit(2); }
        for (int i = 1; i < args.length; i++) CODES.add(args[i]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Broker-Stand-in auf 127.0.0.1:" + server.getLocalPort() + ", Codes: " + CODES);
        Thread eingabe = new Thread(Broker::eingabe);
        eingabe.setDaemon(true);
        eingabe.start();
        while (true) {
            Socket s = server.accept();
            new Thread(() -> agent(s)).start();
        }
    }

    /** Operator: jede getippte Zeile an alle angemeldeten Agenten. */
    static void eingabe() {
        try (BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String z; (z = ein.readLine()) != null; ) {
                if (z.isBlank()) continue;
                int n = 0;
                for (OutputStream o : AGENTEN) if (schreibe(o, z.trim())) n++;
                System.out.println("-> an " + n + " Agent(en): " + z.trim());
            }
        } catch (Exception e) { System.out.println("Eingabe: " + e); }
    }

    static void agent(Socket s) {
        String wer = s.getRemoteSocketAddress().toString();
        OutputStream aus = null;
        try (s) {
            aus = s.getOutputStream();
            BufferedReader ein = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String erste = ein.readLine();
            if (erste == null) return;
            System.out.println(wer + " <- " + erste);
            String typ = wert(erste, "type");
            if ("einrichten".equals(typ)) {
                String code = wert(erste, "code");
                boolean frei;
                synchronized (CODES) { frei = code != null && !code.isEmpty() && CODES.remove(code); }
                if (!frei) { schreibe(aus, fehler(code == null || code.isEmpty() ? "Code fehlt" : "Code unbekannt oder schon benutzt")); return; }
                byte[] zufall = new byte[16];
                ZUFALL.nextBytes(zufall);
                String kennung, token = String.format("%032x", new java.math.BigInteger(1, zufall));
                synchronized (TOKENS) { kennung = String.format("KASSE-%03d", TOKENS.size() + 1); TOKENS.put(kennung, token); }
                schreibe(aus, "{\"type\":\"eingerichtet\",\"kennung\":\"" + kennung + "\",\"token\":\"" + token + "\"}");
                System.out.println(wer + " eingerichtet als " + kennung);
                return;
            }
            String kennung = wert(erste, "kennung");
            String token;
            synchronized (TOKENS) { token = kennung == null ? null : TOKENS.get(kennung); }
            if (!"anmelden".equals(typ) || token == null || !token.equals(wert(erste, "token"))) {
                schreibe(aus, fehler("Anmeldung abgelehnt"));
                return;
            }
            wer = kennung;
            AGENTEN.add(aus);
            System.out.println(wer + " angemeldet");
            for (String z; (z = ein.readLine()) != null; ) {
                System.out.println(wer + " <- " + z);
                if ("netzwache".equals(wert(z, "type")))
                    schreibe(aus, "{\"type\":\"netzwache_ok\",\"seq\":" + wert(z, "seq") + "}");
            }
        } catch (Exception e) {
            System.out.println(wer + ": " + e);
        } finally {
            if (aus != null && AGENTEN.remove(aus)) System.out.println(wer + " getrennt");
        }
    }

    static String fehler(String text) { return "{\"type\":\"fehler\",\"text\":\"" + text + "\"}"; }

    static boolean schreibe(OutputStream o, String zeile) {
        try {
            synchronized (o) { o.write((zeile + "\n").getBytes(StandardCharsets.UTF_8)); o.flush(); }
            return true;
        } catch (Exception e) { return false; }
    }

    /** Wert eines Feldes: Zeichenkette (ohne Escapes) oder Literal. */
    static String wert(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }
}
