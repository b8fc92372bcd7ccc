package eu.galredor.kassenagent;

import static eu.galredor.kassenagent.Geraet.finde;
import static eu.galredor.kassenagent.Geraet.texte;
import static eu.galredor.kassenagent.Geraet.warteBis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

    MainActivity a;

    /** Tippt den Code, drückt "Einrichten" und wartet auf den Toast. */
    void einrichten(String code) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        ((EditText) finde(a.root, null)).setText("  " + code + " ");
        finde(a.root, "Einrichten").performClick();
        warteBis(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test public void einrichtenMitDemCodeVomHQ() throws Exception {
        a = StatusTest.zeigen();
        einrichten("");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kein gültiger Einrichtungs-Code"));
        assertTrue(texte(a.root).contains("[Einrichten]"));

        try (Geraet.Gegenstelle g = new Geraet.Gegenstelle()) {
            Thread hq = new Thread(() -> { try {
                assertEquals("{\"type\":\"einrichten\",\"code\":\"FALSCH\"}", g.annehmen());
                g.sende("{\"type\":\"fehler\",\"text\":\"Code unbekannt\"}");
                g.agent.close();
                g.zusagen();
            } catch (Exception e) { throw new RuntimeException(e); } });
            hq.start();
            einrichten(g.code("FALSCH"));
            assertEquals("Einrichtung abgelehnt: Code unbekannt", ShadowToast.getTextOfLatestToast());
            assertTrue(texte(a.root).contains("[Einrichten]"));

            einrichten(g.code("ABC"));
            assertEquals("Fernwartung eingerichtet. Kennung: KASSE-7", ShadowToast.getTextOfLatestToast());
            hq.join(10_000);
            List<String> t = texte(a.root);
            assertTrue(t.contains("Kennung  KASSE-7") && t.contains("● Fernwartung eingerichtet (Broker)."));
            assertFalse(t.contains("[Einrichten]"));
        }
    }
}
