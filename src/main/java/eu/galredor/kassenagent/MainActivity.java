package eu.galredor.kassenagent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Status- und Einrichtungsansicht des Kassen-Agents: Fernwartung, Akku-Freistellung und Wireless Debugging.
 */
public class MainActivity extends Activity {

    /** Pakete, die nicht vom Stromsparen abgeschaltet werden dürfen */
    static final String[][] TARGETS = {
            {"icg.android.start",       "HIOPOS (Kasse)"},
            {"com.icg.hioscreen",       "HioScreen"},
            {"com.example.payment",     "eCash / OPI"},
            {"com.codenorm.tseconnector","TSE-Connector"},
    };

    LinearLayout root;
    /** Eine Einrichtung läuft; render() baut den Knopf dann gesperrt auf. */
    boolean einrichtungLaeuft;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16); root.setPadding(p, p, p, p);
        sv.addView(root);
        setContentView(sv);
        // Keep-alive-Dienst starten und Doze-Freistellung der eigenen App anfragen.
        KeepAliveService.start(this);
        Policy.requestDozeExemption(this);
    }

    @Override protected void onResume() { super.onResume(); render(); }

    void render() {
        // render() rebuilds the whole view from scratch on every call, from onResume, "Status neu
        // prüfen" and after enrollment. Without clearing first, every section would be appended
        // again.
        root.removeAllViews();
        addTitelMitVersion(); addKennung();

        // ── Fernwartung (Broker) – wird zuerst gezeigt.
        if (Enroll.istEingerichtet(this)) {
            addText("● Fernwartung eingerichtet (Broker).");
            // Bildschirm/Steuern braucht die eingeschaltete Bedienungshilfe.
            if (ControlAccessibilityService.verfuegbar()) {
                addText("   Bildschirm/Steuern: Bedienungshilfe AKTIV ✓");
            } else {
                addText("   Für Bildschirm/Steuern bitte die Bedienungshilfe einschalten:\n   Einstellungen → Bedienungshilfen → Kassen-Agent → EIN.");
                Button abh = new Button(this); abh.setText("Bedienungshilfen öffnen");
                abh.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ openAccessibilitySettings(); } }); root.addView(abh);
            }
        } else {
            addText("— Erst-Einrichtung — Einrichtungs-Code vom HQ eingeben:");
            final EditText code = new EditText(this); code.setHint("Einrichtungs-Code");
            root.addView(code);
            final Button go = new Button(this); go.setText("Einrichten");
            if (einrichtungLaeuft) { go.setEnabled(false); go.setText("…"); }
            // Enrollment runs off the UI thread, and the button stays disabled, also in every render()
            // meanwhile, until the result arrives. That stops a second tap from starting a parallel
            // enrollment. The result string is shown as a Toast whether it reports success or failure.
            go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Surrounding whitespace from typing or pasting is dropped. An empty code is still
                // passed through unchanged.
                final String c = code.getText().toString().trim();
                go.setEnabled(false); go.setText("…"); einrichtungLaeuft = true;
                new Thread(new Runnable() { public void run() {
                    final String r = Enroll.enroll(getApplicationContext(), c);
                    // Toast and render() touch views, so they must go back to the UI thread.
                    runOnUiThread(new Runnable() { public void run() {
                        einrichtungLaeuft = false;
                        Toast.makeText(MainActivity.this, r, Toast.LENGTH_LONG).show(); render(); }});
                }}).start();
            }});
            root.addView(go);
            addText(" ");
        }

        // ── Kapitel 2: Strom freistellen ─────────────────────────────────────────
        addText("Sorgt dafür, dass HIOPOS, eCash und die TSE nicht vom Stromsparen abgeschaltet werden. Bitte jeden Punkt auf grün bringen.");
        // The mode is decided once per render. Policy.apply is only called when the
        // secure-settings grant is present, so every status refresh reapplies it.
        final boolean auto = Policy.hasSecureSettings(this);
        if (auto) { Policy.apply(this); addText("● AUTOMATIK-MODUS AKTIV — Netzwerk-adb + Wachhalten werden automatisch gehalten, Fernwartung möglich. (Freigabe der 3 Apps unten trotzdem einmal prüfen.)"); }
        else      { addText("○ Automatik-Modus AUS (nur geführt). Für automatische Fernwartung einmalig per adb freigeben:\nadb shell pm grant eu.galredor.kassenagent android.permission.WRITE_SECURE_SETTINGS"); }

        // Eigene App sich selbst freistellen:
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        addRow("Kassen-Agent (diese App)", pm.isIgnoringBatteryOptimizations(getPackageName()), new View.OnClickListener() { public void onClick(View v){ requestSelfExemption(); } });

        for (String[] t : TARGETS) {
            String pkg = t[0], name = t[1];
            // Missing packages are listed anyway so the checklist always shows all four targets.
            if (!isInstalled(pkg)) { addRow(name + " (nicht installiert)", false, null); continue; }
            addRow(name, pm.isIgnoringBatteryOptimizations(pkg),
                   new View.OnClickListener() { public void onClick(View v){ openBatteryOptimizationList(); } });
        }
        addText("\nHinweis: „FREISTELLEN“ öffnet die Liste „Batterie-Optimierung“. Dort die App suchen und auf „Nicht optimieren“ stellen, dann zurück. (Falls die Liste fehlt: nur per adb oder Geräteverwalter möglich.)");

        // ── Fernwartung einrichten ───────────────────────────────────────────
        addText("\n— Fernwartung (einmalige Einrichtung) —");
        // Missing or unreadable values count as off; only exactly 1 shows "AN".
        int wadb = 0; try { wadb = Settings.Global.getInt(getContentResolver(), "adb_wifi_enabled", 0); } catch (Exception ignored) {}
        addText("Netzwerk-adb (Wireless Debugging): " + (wadb == 1 ? "AN ✓" : "AUS ✗"));
        if (auto) {
            addText("Automatik AKTIV — die App hält Wireless Debugging selbst an, auch nach Neustart. Nichts weiter nötig.");
        } else {
            addText("Einmal einrichten (danach läuft alles automatisch):\n1) Knopf unten → Entwickleroptionen → \"Wireless Debugging\" (Drahtloses Debugging) EIN.\n   Falls Entwickleroptionen fehlen: Über das Gerät → 7× auf \"Build-Nummer\" tippen.\n2) Techniker koppelt einmal und gibt frei:\n   adb shell pm grant eu.galredor.kassenagent android.permission.WRITE_SECURE_SETTINGS\nAb dann aktiviert die App die Fernwartung nach jedem Neustart selbst.");
            Button dev = new Button(this); dev.setText("Entwickleroptionen öffnen");
            dev.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ openDevSettings(); } });
            root.addView(dev);
        }

        Button re = new Button(this); re.setText("Status neu prüfen");
        re.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ render(); } });
        root.addView(re);
    }

    /** Öffnet die Bedienungshilfen-Einstellungen – dort die App einschalten. */
    void openAccessibilitySettings() {
        try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); } catch (Exception ignored) {}
    }

    /** Eigene App über den System-Dialog freistellen. */
    void requestSelfExemption() {
        // The direct per-app request dialog can be missing on some devices. In that case the code
        // falls back to the general optimization list.
        try {
            Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            it.setData(Uri.parse("package:" + getPackageName()));
            startActivity(it);
        } catch (Exception e) {
            openBatteryOptimizationList();
        }
    }

    /** Gezielt die App-Info-Seite einer App öffnen (dort: Akku → Unbeschränkt). */
    void openAppSettings(String pkg) {
        try {
            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            it.setData(Uri.parse("package:" + pkg));
            startActivity(it);
            Toast.makeText(this, "Dort: Akku → Unbeschränkt", Toast.LENGTH_LONG).show();
        } catch (Exception e) { openBatteryOptimizationList(); }
    }

    void openDevSettings() {
        // Falls back from developer options to device info, where developer options can be
        // unlocked; if that also fails, a hint is shown instead.
        try { startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); Toast.makeText(this, "Dort: \"Wireless/Drahtloses Debugging\" einschalten", Toast.LENGTH_LONG).show(); }
        catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)); } catch (Exception e2) { Toast.makeText(this, "Bitte Entwickleroptionen manuell öffnen", Toast.LENGTH_LONG).show(); } }
    }

    /** Öffnet die Akku-Optimierungs-Liste (zum Freistellen). */
    void openBatteryOptimizationList() {
        try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
        catch (Exception e) { Toast.makeText(this, "Einstellung nicht verfügbar", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Any lookup failure, not just NameNotFoundException, counts as "not installed".
     */
    boolean isInstalled(String pkg) {
        try { getPackageManager().getPackageInfo(pkg, 0); return true; } catch (Exception e) { return false; }
    }

    // ── UI helpers ──────────────────────────────────────────────────────────
    void addTitle(String s) { TextView t = new TextView(this); t.setText(s); t.setTextSize(22); t.setPadding(0,0,0,dp(8)); root.addView(t); }
    void addTitelMitVersion() {
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(0,0,0,dp(8));
        TextView t = new TextView(this); t.setText("Kassen-Agent"); t.setTextSize(22);
        // Width 0 with weight 1 lets the title take the remaining space, pushing the version to
        // the right edge.
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView v = new TextView(this); v.setText("v" + versionName()); v.setTextSize(16); v.setTextColor(Color.rgb(120,120,120));
        h.addView(t); h.addView(v); root.addView(h);
    }
    /** Maschinen-Kennung gross anzeigen. */
    void addKennung() {
        String k = Kennung.text(this);
        // No identifier yet means the line is left out entirely rather than showing an empty
        // label.
        if (k == null) return;
        TextView t = new TextView(this);
        t.setText("Kennung  " + k);
        t.setTextSize(26);
        t.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // The text is selectable so the identifier can be copied and passed on.
        t.setTextIsSelectable(true);
        t.setPadding(0, 0, 0, dp(12));
        root.addView(t);
    }
    /**
     * "?" keeps the title readable if the own package info cannot be read.
     */
    String versionName() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return "?"; } }
    void addText(String s) { TextView t = new TextView(this); t.setText(s); t.setTextSize(14); t.setPadding(0,0,0,dp(8)); root.addView(t); }
    /**
     * freigestellt means "is exempt from battery optimization". The button only appears while that
     * value is false and a listener is given, so green rows never offer an action.
     */
    void addRow(String name, boolean freigestellt, View.OnClickListener freistellen) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(6), 0, dp(6));
        TextView mark = new TextView(this); mark.setText(freigestellt ? "  ✓  " : "  ✗  "); mark.setTextSize(18);
        mark.setTextColor(freigestellt ? Color.rgb(0,150,0) : Color.rgb(200,0,0));
        TextView lbl = new TextView(this); lbl.setText(name); lbl.setTextSize(16);
        lbl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(mark); row.addView(lbl);
        if (!freigestellt && freistellen != null) {
            Button b = new Button(this); b.setText("Freistellen");
            b.setOnClickListener(freistellen); row.addView(b);
        }
        root.addView(row);
    }
    /**
     * Converts dp to pixels with truncation; for example, 16 dp at density 2.75 gives 44 px.
     */
    int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
}
