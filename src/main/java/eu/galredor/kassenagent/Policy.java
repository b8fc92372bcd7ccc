package eu.galredor.kassenagent;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/** Geräte-Einstellungen, die der Agent selbst hält, sobald WRITE_SECURE_SETTINGS freigegeben ist. */
public class Policy {

    private static final String TAG = "KassenAgentPolicy";

    /** Per adb freigegeben: adb shell pm grant … WRITE_SECURE_SETTINGS */
    public static boolean hasSecureSettings(Context ctx) {
        return ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Wireless Debugging an und Bildschirm wach, solange das Gerät am Strom hängt. */
    public static void apply(Context ctx) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            Settings.Global.putInt(cr, "adb_wifi_enabled", 1);
            Settings.Global.putInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, BatteryManager.BATTERY_PLUGGED_AC
                | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS);
        } catch (Exception e) { Log.w(TAG, "Einstellungen nicht schreibbar: " + e); }
    }

    /** Fragt die Akku-Freistellung der eigenen App an, solange sie fehlt. */
    public static void requestDozeExemption(MainActivity a) {
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(a.getPackageName())) a.requestSelfExemption();
    }
}
