package eu.galredor.kassenagent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

/**
 * Die Hilfestation im Pop-up: Unterhaltung oben, Eingabefeld unten,
 * Kamera-Icon daneben. Schliessen klappt nur das Fenster zu; der Zustand
 * bleibt in {@link Hilfe}.
 */
public class HilfeActivity extends Activity implements Hilfe.Zuhoerer {

    private static final int BLAU = Color.parseColor("#2563eb");
    private static final int HELL = Color.parseColor("#f1f3f6");
    private static final int TEXT = Color.parseColor("#0f172a");
    private static final int LEISE = Color.parseColor("#64748b");
    /**
     * U+1F4F7 lies outside the BMP, so toChars yields a surrogate pair as a two-char string.
     */
    private static final String KAMERA = new String(Character.toChars(0x1F4F7));

    /**
     * The visible instance, used by schliessen() from the broker thread. Volatile makes the write
     * in onCreate/onResume visible to that thread.
     */
    private static volatile HilfeActivity AKTIV;

    private ScrollView roller;
    private LinearLayout verlauf;
    private EditText eingabe;

    public static void oeffnen(Context c) {
        try {
            Intent i = new Intent(c.getApplicationContext(), HilfeActivity.class);
            // Started from the application context, so NEW_TASK is required. SINGLE_TOP reuses an
            // open window through onNewIntent instead of stacking a second one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            c.getApplicationContext().startActivity(i);
        } catch (Exception ignored) {
        }
    }

    /** Wird geschlossen, sobald HQ die Sache als erledigt meldet. */
    public static void schliessen() {
        HilfeActivity a = AKTIV;
        // finish must run on the UI thread; schliessen() is called from the broker side.
        if (a != null) a.runOnUiThread(a::finish);
    }

    // ── Leben ───────────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle gespeichert) {
        super.onCreate(gespeichert);
        AKTIV = this;
        Hilfe.init(this);
        // Must come before setContentView, or the window feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // adjustResize: das Fenster schrumpft mit der Tastatur, der flexible
        // Verlauf schrumpft mit — Kopf und Eingabe bleiben sichtbar.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(bauen());
        // Draws the state right away, because history may already exist from an earlier opening.
        neuZeichnen();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        neuZeichnen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AKTIV = this;
        Hilfe.anmelden(this);
        neuZeichnen(); // der Zustand lebt woanders — die Ansicht ist nur das Fenster darauf
    }

    @Override
    protected void onPause() {
        // Unregistered on pause, so no redraws are posted to a window in the background; onResume
        // draws the missed state again.
        Hilfe.abmelden(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it is still this instance, so a newer window that has taken over is not
        // lost.
        if (AKTIV == this) AKTIV = null;
        super.onDestroy();
    }

    @Override
    public void hilfeGeaendert() {
        // melden() already posts to the main thread; runOnUiThread then runs directly and costs
        // nothing extra.
        runOnUiThread(this::neuZeichnen);
    }

    // ── Der Kasten: weisser Grund, Kopf mit Logo ───────────────────────────────

    private View bauen() {
        LinearLayout kasten = new LinearLayout(this);
        kasten.setOrientation(LinearLayout.VERTICAL);
        kasten.setBackgroundColor(Color.WHITE);

        kasten.addView(kopf());

        // Der Verlauf bekommt den ganzen Rest und ist als Einziger biegsam.
        verlauf = new LinearLayout(this);
        verlauf.setOrientation(LinearLayout.VERTICAL);
        verlauf.setPadding(dp(12), dp(10), dp(12), dp(10));
        roller = new ScrollView(this);
        roller.setBackgroundColor(Color.WHITE);
        roller.addView(verlauf);
        roller.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        kasten.addView(roller);

        kasten.addView(fuss());
        return kasten;
    }

    private View kopf() {
        LinearLayout k = new LinearLayout(this);
        k.setOrientation(LinearLayout.HORIZONTAL);
        k.setGravity(Gravity.CENTER_VERTICAL);
        k.setBackgroundColor(HELL);
        k.setPadding(dp(14), dp(10), dp(8), dp(10));

        // Das Wort-Logo aus den Assets; fehlt es, bleibt der Platz leer.
        ImageView logo = new ImageView(this);
        try {
            InputStream is = getAssets().open("logo_wort.png");
            logo.setImageBitmap(BitmapFactory.decodeStream(is));
            is.close();
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(28));
            lp.rightMargin = dp(10);
            logo.setLayoutParams(lp);
            k.addView(logo);
        } catch (Exception ignored) {}

        LinearLayout titel = new LinearLayout(this);
        titel.setOrientation(LinearLayout.VERTICAL);
        titel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView t = new TextView(this);
        t.setText("Ihre Hilfsanfrage");
        t.setTextSize(17);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(TEXT);
        titel.addView(t);
        TextView s = new TextView(this);
        s.setText("●  Nordlicht Technik ist verbunden");
        s.setTextSize(12.5f);
        s.setTextColor(Color.parseColor("#16a34a"));
        titel.addView(s);
        k.addView(titel);

        TextView x = new TextView(this);
        x.setText("✕");
        x.setTextSize(19);
        x.setTextColor(LEISE);
        x.setPadding(dp(12), dp(4), dp(12), dp(4));
        x.setOnClickListener(v -> finish());
        k.addView(x);

        return k;
    }

    private View fuss() {
        LinearLayout fuss = new LinearLayout(this);
        fuss.setOrientation(LinearLayout.HORIZONTAL);
        fuss.setGravity(Gravity.CENTER_VERTICAL);
        fuss.setPadding(dp(10), dp(8), dp(10), dp(10));
        fuss.setBackgroundColor(Color.WHITE);

        TextView kamera = new TextView(this);
        kamera.setText(KAMERA);
        kamera.setTextSize(20);
        kamera.setGravity(Gravity.CENTER);
        kamera.setPadding(dp(12), dp(9), dp(12), dp(9));
        GradientDrawable kb = new GradientDrawable();
        kb.setCornerRadius(dp(18));
        kb.setColor(HELL);
        kamera.setBackground(kb);
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kp.rightMargin = dp(8);
        kamera.setLayoutParams(kp);
        kamera.setOnClickListener(v -> {
            // Ruf oeffnen, falls noch keiner offen ist, dann den QR-Code zum Weitermachen am Handy anfordern.
            if (!Hilfe.rufOffen()) Hilfe.rufen(this);
            Hilfe.qrAnfordern(this);
        });
        fuss.addView(kamera);

        eingabe = new EditText(this);
        eingabe.setHint("Was ist an der Kasse los?");
        eingabe.setTextSize(16);
        eingabe.setTextColor(TEXT);
        eingabe.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        eingabe.setMaxLines(4);
        GradientDrawable eb = new GradientDrawable();
        eb.setCornerRadius(dp(18));
        eb.setColor(Color.WHITE);
        eb.setStroke(dp(1), Color.parseColor("#d7dbe2"));
        eingabe.setBackground(eb);
        eingabe.setPadding(dp(14), dp(10), dp(14), dp(10));
        eingabe.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        fuss.addView(eingabe);

        TextView senden = new TextView(this);
        senden.setText("Senden");
        senden.setTextSize(15);
        senden.setTextColor(Color.WHITE);
        senden.setGravity(Gravity.CENTER);
        senden.setPadding(dp(16), dp(11), dp(16), dp(11));
        GradientDrawable sb = new GradientDrawable();
        sb.setCornerRadius(dp(18));
        sb.setColor(BLAU);
        senden.setBackground(sb);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.leftMargin = dp(8);
        senden.setLayoutParams(sp);
        senden.setOnClickListener(v -> abschicken());
        fuss.addView(senden);

        return fuss;
    }

    private void abschicken() {
        String text = eingabe.getText().toString();
        // The check uses the trimmed text, but the untrimmed text is passed on; senden() trims it
        // again.
        if (text.trim().isEmpty()) return;
        eingabe.setText("");
        // Opens the call before sending, so the first message goes into an open request.
        if (!Hilfe.rufOffen()) Hilfe.rufen(this); // schreiben heisst anfragen
        Hilfe.senden(this, text);
    }

    // ── Der Verlauf, neu gezeichnet aus dem Zustand im Hilfe-Modul ─────────────

    private void neuZeichnen() {
        // Can be called before bauen() has run, for example through an early callback; then there
        // is nothing to draw.
        if (verlauf == null) return;
        verlauf.removeAllViews();

        List<Hilfe.Nachricht> liste = Hilfe.verlauf();
        if (liste.isEmpty()) {
            verlauf.addView(hinweis("Schreiben Sie kurz, was los ist — der Support meldet sich hier."));
        }
        for (Hilfe.Nachricht n : liste) {
            if ("system".equals(n.von)) {
                verlauf.addView(hinweis(n.text));
            } else {
                verlauf.addView(blase(n));
            }
        }

        // Das Code-Bild, sobald es da ist — sonst die Adresse als Text.
        byte[] bild = Hilfe.qrBild();
        if (bild != null) {
            verlauf.addView(qrBlock(bild));
        } else if (!Hilfe.qrUrl().isEmpty()) {
            verlauf.addView(hinweis("Am Handy weitermachen:\n" + Hilfe.qrUrl()));
        }

        // immer nach unten — die Antwort steht als Letztes
        roller.post(() -> roller.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /** Das Code-Bild, ganzzahlig auf etwa 240 dp vergroessert. */
    private View qrBlock(byte[] png) {
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER_HORIZONTAL);
        block.setPadding(dp(8), dp(10), dp(8), dp(10));

        block.addView(hinweis("Mit der Handykamera scannen — dann können Sie Fotos schicken "
                + "und dort weiterschreiben."));

        ImageView bild = new ImageView(this);
        // Bytes that cannot be decoded give null; then an empty ImageView is shown under the hint.
        Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bmp != null) {
            // Ganzzahlig und ohne Filter strecken, damit die Kanten des Codes scharf bleiben.
            int ziel = dp(240);
            // Integer factor, rounded down, at least 1. Example: 720 px target and a 200 px code
            // give factor 3, so 600 px; a code wider than the target stays as it is.
            int f = Math.max(1, ziel / bmp.getWidth());
            // filter=false keeps hard pixel edges so the code stays scannable.
            Bitmap gross = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * f, bmp.getHeight() * f, false);
            bild.setImageBitmap(gross);
            bild.setLayoutParams(new LinearLayout.LayoutParams(gross.getWidth(), gross.getHeight()));
        }
        // CENTER does not scale again; the view is already exactly as large as the scaled bitmap.
        bild.setScaleType(ImageView.ScaleType.CENTER);
        block.addView(bild);
        return block;
    }

    /** Eine graue, zentrierte Hinweiszeile. */
    private View hinweis(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(13);
        v.setTextColor(LEISE);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(20), dp(8), dp(20), dp(8));
        return v;
    }

    /** Die Sprechblase — eigene Botschaft rechts/blau, Antwort links/grau. */
    private View blase(Hilfe.Nachricht n) {
        boolean ich = "kunde".equals(n.von); // eigene Nachricht an der Kasse
        LinearLayout reihe = new LinearLayout(this);
        reihe.setOrientation(LinearLayout.VERTICAL);
        reihe.setGravity(ich ? Gravity.END : Gravity.START);
        reihe.setPadding(0, dp(3), 0, dp(3));

        if (!ich && n.wer != null && !n.wer.isEmpty()) {
            // Wer antwortet — nur fuer die Gegenseite, klein ueber der Blase.
            TextView wer = new TextView(this);
            wer.setText(n.wer);
            wer.setTextSize(11.5f);
            wer.setTextColor(LEISE);
            wer.setPadding(dp(6), 0, dp(6), dp(2));
            reihe.addView(wer);
        }

        TextView p = new TextView(this);
        p.setText(n.text);
        p.setTextSize(15.5f);
        p.setTextColor(ich ? Color.WHITE : TEXT);
        p.setPadding(dp(13), dp(9), dp(13), dp(9));
        GradientDrawable pb = new GradientDrawable();
        pb.setCornerRadius(dp(14));
        pb.setColor(ich ? BLAU : HELL);
        p.setBackground(pb);
        // Limits a bubble to 78 % of the screen width, so the left/right alignment stays visible.
        p.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.78));
        reihe.addView(p);
        return reihe;
    }

    private int dp(float v) {
        // Rounds to the nearest whole pixel; at density 2.5, dp(14) gives 35.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
