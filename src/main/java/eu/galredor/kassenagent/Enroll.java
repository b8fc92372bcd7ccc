package eu.galredor.kassenagent;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Erst-Einrichtung der Fernwartung: der Code vom HQ lautet CODE@HOST:PORT.
 * Der Broker antwortet auf "einrichten" mit Kennung und Token, die hier
 * gespeichert werden.
 */
public class Enroll {

    /** Broker-Adresse, Kennung und Token. */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("fernwartung", Context.MODE_PRIVATE);
    }

    public static boolean istEingerichtet(Context ctx) {
        return prefs(ctx).getString("token", null) != null;
    }

    /** Läuft abseits des UI-Threads; das Ergebnis wird als Toast gezeigt. */
    public static String enroll(Context ctx, String eingabe) {
        int at = eingabe.lastIndexOf('@'), dp = eingabe.lastIndexOf(':');
        int port = -1;
        try { if (at >= 0 && dp > at) port = Integer.parseInt(eingabe.substring(dp + 1)); } catch (NumberFormatException ignored) {}
        if (port <= 0 || port > 65535 || dp == at + 1)
            return "Kein gültiger Einrichtungs-Code. Er lautet CODE@HOST:PORT und kommt vom HQ.";
        String code = eingabe.substring(0, at), host = eingabe.substring(at + 1, dp);
        String antwort;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 10_000);
            s.setSoTimeout(15_000);
            s.getOutputStream().write(("{\"type\":\"einrichten\",\"code\":" + Befehle.jstr(code) + "}\n")
                .getBytes(StandardCharsets.UTF_8));
            antwort = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (Exception e) {
            return "Broker " + host + ":" + port + " nicht erreichbar. Netzwerk prüfen und erneut versuchen.";
        }
        String typ = Befehle.jsonWert(antwort, "type");
        String kennung = Befehle.jsonWert(antwort, "kennung"), token = Befehle.jsonWert(antwort, "token");
        if ("eingerichtet".equals(typ) && kennung != null && token != null) {
            prefs(ctx).edit().putString("host", host).putInt("port", port)
                .putString("kennung", kennung).putString("token", token).commit();
            BrokerClient.start(ctx);
            return "Fernwartung eingerichtet. Kennung: " + kennung;
        }
        if ("fehler".equals(typ)) return "Einrichtung abgelehnt: " + Befehle.jsonWert(antwort, "text");
        return "Unerwartete Antwort vom Broker. Bitte erneut versuchen.";
    }
}
