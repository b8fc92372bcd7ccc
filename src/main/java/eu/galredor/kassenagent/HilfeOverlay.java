package eu.galredor.kassenagent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Der schwebende Hilfe-Knopf über den Kassen-Apps. Tippen öffnet die
 * Hilfestation, Ziehen verschiebt ihn; die Stelle merkt sich Hilfe.
 */
public class HilfeOverlay {

    private static final String TAG = "KassenAgentHilfe";
    private static final int BLAU = Color.parseColor("#2563eb");
    private static final int ORANGE = Color.parseColor("#c2410c");
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Der gezeigte Knopf; nur auf dem UI-Thread angefasst. */
    private static TextView knopf;

    /** Knopf zeigen, ändern oder entfernen, je nach Zustand in Hilfe. Darf von jedem Thread kommen. */
    public static void anpassen(Context c) {
        final Context ctx = c.getApplicationContext();
        UI.post(() -> zeigen(ctx));
    }

    private static void zeigen(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (!Hilfe.istAn()) {
            if (knopf != null) { wm.removeView(knopf); knopf = null; }
            return;
        }
        if (knopf == null) {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(ctx)) {
                Log.w(TAG, "Hilfe-Knopf fehlt: keine Erlaubnis, über anderen Apps anzuzeigen");
                return;
            }
            knopf = bauen(ctx, wm);
        }
        knopf.setText(Hilfe.rufOffen() ? "Hilfe kommt" : "Hilfe");
        knopf.setBackgroundColor(Hilfe.rufOffen() ? ORANGE : BLAU);
    }

    private static TextView bauen(Context ctx, WindowManager wm) {
        float dichte = ctx.getResources().getDisplayMetrics().density;
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        int[] pos = Hilfe.position(ctx, (int) (12 * dichte), (int) (160 * dichte));
        lp.x = pos[0];
        lp.y = pos[1];

        final TextView k = new TextView(ctx);
        k.setTextColor(Color.WHITE);
        k.setTextSize(18);
        int p = (int) (14 * dichte);
        k.setPadding(p, p / 2, p, p / 2);
        k.setOnClickListener(v -> HilfeActivity.oeffnen(ctx));
        final int schwelle = ViewConfiguration.get(ctx).getScaledTouchSlop();
        k.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY; int knopfX, knopfY; boolean gezogen;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = e.getRawX(); startY = e.getRawY(); knopfX = lp.x; knopfY = lp.y; gezogen = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - startX, dy = e.getRawY() - startY;
                        if (!gezogen && Math.hypot(dx, dy) < schwelle) return true;
                        gezogen = true;
                        lp.x = knopfX + (int) dx; lp.y = knopfY + (int) dy;
                        wm.updateViewLayout(v, lp);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (gezogen) Hilfe.positionMerken(ctx, lp.x, lp.y);
                        else v.performClick();
                        return true;
                }
                return false;
            }
        });
        wm.addView(k, lp);
        return k;
    }
}
