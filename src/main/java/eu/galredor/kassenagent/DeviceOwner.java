package eu.galredor.kassenagent;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/** Der Geräteverwalter der App; als Device Owner liefert er z. B. die eigene WLAN-MAC. */
public class DeviceOwner extends DeviceAdminReceiver {

    public static DevicePolicyManager dpm(Context ctx) {
        return (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static ComponentName admin(Context ctx) {
        return new ComponentName(ctx, DeviceOwner.class);
    }

    public static boolean isOwner(Context ctx) {
        DevicePolicyManager d = dpm(ctx);
        return d != null && d.isDeviceOwnerApp(ctx.getPackageName());
    }
}
