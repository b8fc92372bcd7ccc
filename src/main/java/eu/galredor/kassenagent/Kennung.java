package eu.galredor.kassenagent;

import android.content.Context;

/** Die Maschinen-Kennung, die der Broker bei der Einrichtung vergeben hat. */
public class Kennung {

    /** null vor der Einrichtung. */
    public static String text(Context ctx) {
        return Enroll.prefs(ctx).getString("kennung", null);
    }
}
