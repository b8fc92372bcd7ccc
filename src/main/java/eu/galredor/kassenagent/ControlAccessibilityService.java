package eu.galredor.kassenagent;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/** Die Bedienungshilfe der App; verfügbar, solange das System sie verbunden hat. */
public class ControlAccessibilityService extends AccessibilityService {

    private static volatile boolean verbunden = false;

    public static boolean verfuegbar() { return verbunden; }

    @Override protected void onServiceConnected() { verbunden = true; }

    @Override public boolean onUnbind(Intent i) { verbunden = false; return super.onUnbind(i); }

    @Override public void onDestroy() { verbunden = false; super.onDestroy(); }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) { }

    @Override public void onInterrupt() { }
}
