package eu.galredor.kassenagent;

import static eu.galredor.kassenagent.Geraet.app;
import static eu.galredor.kassenagent.Geraet.hilfeKnopf;
import static eu.galredor.kassenagent.Geraet.warteBis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class HilfeKnopfTest {

    @Test public void hilfeKnopfFolgtDemHQundBleibtWoErHingezogenWurde() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        try (Geraet.Gegenstelle g = new Geraet.Gegenstelle().einrichten()) {
            g.sende("{\"type\":\"hilfe_cfg\",\"an\":true,\"ruf_offen\":true}");
            warteBis(() -> hilfeKnopf() != null && hilfeKnopf().getText().toString().equals("Hilfe kommt"));
            View k = hilfeKnopf();
            k.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            k.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 110, 210, 0));
            k.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 110, 210, 0));
            assertNull(shadowOf(app()).getNextStartedActivity());   // Ziehen ist kein Tippen

            g.sende("{\"type\":\"hilfe_cfg\",\"an\":false}");
            warteBis(() -> hilfeKnopf() == null);
            g.sende("{\"type\":\"hilfe_cfg\",\"an\":true}");
            warteBis(() -> hilfeKnopf() != null);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) hilfeKnopf().getLayoutParams();
            assertEquals(List.of(12 + 100, 160 + 200), List.of(lp.x, lp.y));   // Vorgabe (mdpi) + gezogen
            assertEquals("Hilfe", hilfeKnopf().getText().toString());
        }
    }
}
