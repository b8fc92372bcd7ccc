package eu.galredor.kassenagent;

import static eu.galredor.kassenagent.Geraet.app;
import static eu.galredor.kassenagent.Geraet.warteBis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrokerTest {

    @Test public void nachrichtenErreichenHilfeNetzwacheUndBefehle() throws Exception {
        Geraet.leihe();
        assertFalse(BrokerClient.sende("{\"type\":\"x\"}"));
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", h -> { byte[] b = "Kasse ok".getBytes(); h.sendResponseHeaders(200, b.length); h.getResponseBody().write(b); h.close(); });
        web.start();
        try (ServerSocket tcp = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
             Geraet.Gegenstelle g = new Geraet.Gegenstelle().einrichten()) {
            String ziele = "\"takt\":15,\"ziele\":[{\"id\":\"router\",\"art\":\"ping\",\"host\":\"gateway\"},"
                + "{\"id\":\"tse\",\"art\":\"tcp\",\"host\":\"127.0.0.1\",\"port\":" + tcp.getLocalPort() + "},"
                + "{\"id\":\"web\",\"art\":\"http\",\"url\":\"http://127.0.0.1:" + web.getAddress().getPort() + "/\",\"text\":\"ok\"}]";
            // eine Zielliste vom letzten Lauf: die Runde beginnt sofort
            File datei = new File(app().getFilesDir(), "netzwache.json");
            try (FileOutputStream f = new FileOutputStream(datei)) { f.write(("{\"version\":1," + ziele + "}").getBytes()); }

            g.sende("{\"type\":\"hilfe_cfg\",\"an\":true}");
            g.sende("{\"type\":\"netzwache_cfg\",\"version\":2," + ziele + "}");
            String paket = g.lies("netzwache");
            assertTrue(paket, paket.contains("\"seq\":1,"));
            assertTrue(paket, paket.contains(",\"router\",1,") && paket.contains(",\"tse\",1,") && paket.contains(",\"web\",1,"));
            assertTrue(Hilfe.istAn());
            assertTrue(new String(Files.readAllBytes(datei.toPath())).contains("\"version\":2"));

            g.sende("{\"type\":\"netzwache_ok\",\"seq\":7}");   // fremde Quittung: Puffer bleibt
            g.sende("{\"type\":\"status\"}");
            String status = g.lies("status");
            assertTrue(status, status.contains("\"ip\":\"127.0.0.2\",\"netmask\":\"255.255.255.0\",\"gateway\":\"127.0.0.1\""));
            assertTrue(status, status.contains("\"netzwache\":{\"ziele\":3,\"version\":2,\"puffer\":3}"));
            // was Verbindung aus dem WLAN des Geräts macht: Band aus der Frequenz, SSID ohne Anführungszeichen
            assertTrue(status, status.startsWith("{\"type\":\"status\",\"transport\":\"wlan\","));
            assertTrue(status, status.contains(",\"wlan\":true,") && status.contains(",\"band\":\"5GHz\",\"ssid\":\"Kassen-WLAN\",\"bssid\":\"3c:a6:2f:4b:21:90\","));
            g.sende("{\"type\":\"netzwache_ok\",\"seq\":1}");
            warteBis(() -> Netzwache.stand().contains("\"puffer\":0"));

            g.sende("{\"type\":\"netscan\"}");
            String scan = g.lies("netscan");
            assertTrue(scan, scan.startsWith("{\"type\":\"netscan\",\"ergebnis\":{\"ip\":\"127.0.0.2\""));
            assertTrue(scan, scan.contains("{\"ip\":\"127.0.0.1\",\"mac\":null,\"gw\":true,\"self\":false}"));

            // Verbindung weg: offline, dann meldet sich der Agent von selbst wieder an
            g.agent.close();
            warteBis(() -> !BrokerClient.sende("{\"type\":\"x\"}"));
            assertTrue(g.annehmen().contains("\"kennung\":\"KASSE-7\""));
            warteBis(() -> BrokerClient.sende("{\"type\":\"x\"}"));
        } finally { web.stop(0); }
    }

    @Test public void jsonRegeln() {
        String j = "{\"type\":\"hilfe_cfg\",\"innen\":{\"an\":false},\"an\" : true,\"seq\":42,"
            + "\"text\":\"Zeile 1\\nA \\\"B\\\" \\u00e4\",\"leer\":null}";
        assertEquals("true", Befehle.jsonWert(j, "an"));          // oberste Ebene, nicht das innere "an"
        assertEquals("42", Befehle.jsonWert(j, "seq"));
        assertEquals("Zeile 1\nA \"B\" ä", Befehle.jsonWert(j, "text"));
        assertEquals("true", Befehle.jsonWert("{\"an\":\"true\"}", "an"));
        assertNull(Befehle.jsonWert(j, "fehlt"));
        assertNull(Befehle.jsonWert(j, "leer"));
        assertNull(Befehle.jsonWert("{\"x\":\"an\"}", "an"));      // ein Wert ist kein Schlüssel
        assertEquals("\"a\\\"b\\\\c\\nd\\u0001\"", Befehle.jstr("a\"b\\c\nd\u0001"));
    }
}
