package eu.galredor.kassenagent;

import static eu.galredor.kassenagent.Geraet.app;
import static eu.galredor.kassenagent.Geraet.finde;
import static eu.galredor.kassenagent.Geraet.hilfeKnopf;
import static eu.galredor.kassenagent.Geraet.texte;
import static eu.galredor.kassenagent.Geraet.warteBis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class HilfeTest {

    static Intent naechsteHilfe() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(HilfeActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test public void hilfestationImPopup() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        try (Geraet.Gegenstelle g = new Geraet.Gegenstelle().einrichten()) {
            g.sende("{\"type\":\"hilfe_cfg\",\"an\":true,\"shop_status\":\"\"}");
            warteBis(() -> hilfeKnopf() != null);
            hilfeKnopf().performClick();
            HilfeActivity a = Robolectric.buildActivity(HilfeActivity.class, naechsteHilfe()).setup().get();
            View fenster = a.getWindow().getDecorView();

            ((EditText) finde(fenster, null)).setText("Drucker druckt nicht");
            finde(fenster, "Senden").performClick();
            assertTrue(g.lies("hilferuf").contains("\"text\":\"Hilfe-Knopf an der Kasse gedrückt\""));
            assertEquals("{\"type\":\"hilfe_nachricht\",\"text\":\"Drucker druckt nicht\"}", g.lies("hilfe_nachricht"));

            g.sende("{\"type\":\"hilfe_nachricht\",\"text\":\"Bin dran\",\"von\":\"Anna (HQ)\"}");
            warteBis(() -> texte(fenster).contains("Anna (HQ)"));
            assertTrue(texte(fenster).contains("Bin dran"));
            naechsteHilfe();   // die Antwort öffnet das Pop-up

            finde(fenster, new String(Character.toChars(0x1F4F7))).performClick();
            assertEquals("{\"type\":\"hilfe_qr\"}", g.lies("hilfe_qr"));
            g.sende("{\"type\":\"hilfe_qr_url\",\"url\":\"https://hq.invalid/q/7\"}");
            warteBis(() -> texte(fenster).contains("Am Handy weitermachen:\nhttps://hq.invalid/q/7"));

            g.sende("{\"type\":\"hilfe_status\",\"offen\":false}");
            warteBis(a::isFinishing);
            assertTrue(Hilfe.verlauf().isEmpty());
            assertEquals("aus", Hilfe.shopStatus());
        }
    }
}
