/*
 * Describes the device's current network link for status reports: the transport type, the device's
 * own hardware address and, on Wi-Fi, the signal and access-point details. transport picks the
 * link type, and eigeneMac uses it to decide which interface's address to read. json combines both
 * with the Wi-Fi readings into object members without outer braces. Any unreadable value comes out
 * as an empty string, null or a default, and is never an exception.
 */
package eu.galredor.kassenagent;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

/** Transportart und eigene MAC. */
public class Verbindung {
    /**
     * This is the fixed address Android hands out when the real one is withheld. gueltig rejects
     * it.
     */
    static final String LEER_MAC = "02:00:00:00:00:00"; // Android-Platzhalter

    /** "wlan", "kabel", "mobil" oder "". */
    public static String transport(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "";
            // From API 23, the capabilities of the active network are checked first. Ethernet is
            // tested before Wi-Fi, so a link that reports both counts as "kabel".
            if (Build.VERSION.SDK_INT >= 23) {
                Network net = cm.getActiveNetwork();
                NetworkCapabilities nc = net == null ? null : cm.getNetworkCapabilities(net);
                if (nc != null) {
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "kabel";
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wlan";
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobil";
                }
            }
            // Used before API 23, and also whenever the active network or its capabilities are
            // null or match none of the three transports.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) return "";
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_ETHERNET: return "kabel";
                case ConnectivityManager.TYPE_WIFI: return "wlan";
                case ConnectivityManager.TYPE_MOBILE: return "mobil";
                default: return "";
            }
        } catch (Throwable t) { return ""; }
    }

    /**
     * MAC des aktiven Links, bei Kabel der Ethernet-Port, sonst WLAN-Link.
     * Bei Kabel zuerst die Ethernet-Dateien, dann Device Owner, zuletzt die WLAN-Datei.
     */
    public static String eigeneMac(Context ctx, String transport) {
        if ("kabel".equals(transport)) {
            // eth0 is tried before eth1. The first readable address that passes gueltig wins.
            for (String eth : new String[] {"eth0", "eth1"}) {
                String mac = datei("/sys/class/net/" + eth + "/address");
                if (gueltig(mac)) return mac;
            }
        }
        if (Build.VERSION.SDK_INT >= 24 && DeviceOwner.isOwner(ctx)) {
            try {
                String mac = DeviceOwner.dpm(ctx).getWifiMacAddress(DeviceOwner.admin(ctx));
                // Lowercased so that all paths return the same case, as datei already lowercases.
                if (gueltig(mac)) return mac.toLowerCase();
            } catch (Throwable t) { /* nächster Weg */ }
        }
        String mac = datei("/sys/class/net/wlan0/address");
        // Returns null when no source yields a valid address. quote then writes it as JSON null.
        return gueltig(mac) ? mac : null;
    }

    /** WLAN-BSSID braucht Standort-Freigabe und bei neuen Android-Versionen aktiven Standort. */
    public static boolean standortAn(Context ctx) {
        try {
            LocationManager lm = (LocationManager)
                ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            // From API 28 the system-wide switch is read. Before that, location counts as on if
            // either the network or the GPS provider is enabled.
            if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable t) { return false; }
    }

    /** JSON-Objektinhalt (ohne äußere Klammern). */
    public static String json(Context ctx) {
        String tr = transport(ctx);
        StringBuilder s = new StringBuilder();
        s.append("\"transport\":").append(quote(tr))
         .append(",\"mac\":").append(quote(eigeneMac(ctx, tr)));

        boolean wlan = "wlan".equals(tr);
        // These defaults are written when the Wi-Fi info cannot be read. The signal level and rx
        // speed stay -1 if their calls fail, and rx is also -1 below API 29.
        int rssi = 0, freq = 0, tempo = -1, rx = -1, sig = -1;
        String ssid = null, bssid = null, band = null; // Zeichenkette, nicht Gleitkommazahl
        if (wlan) {
            try {
                WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
                if (wi != null) {
                    rssi = wi.getRssi();
                    tempo = wi.getLinkSpeed(); // Mbps
                    freq = wi.getFrequency();
                    // Maps the RSSI onto five levels, 0 to 4.
                    try { sig = WifiManager.calculateSignalLevel(rssi, 5); } catch (Throwable t) { }
                    try { if (Build.VERSION.SDK_INT >= 29) rx = wi.getRxLinkSpeedMbps(); } catch (Throwable t) { }
                    String h = wi.getSSID();
                    // A name containing "unknown ssid" is treated as no SSID, and the surrounding
                    // quotes are stripped.
                    if (h != null && !h.contains("unknown ssid")) ssid = h.replace("\"", "");
                    String b = wi.getBSSID();
                    // Platzhalter-MACs gelten nicht als BSSID.
                    if (gueltig(b)) bssid = b.toLowerCase();
                }
            } catch (Throwable t) { /* egal: lieber leer als raten */ }
            // The band is derived from the frequency. 2437 MHz gives 2.4GHz, 5180 MHz gives 5GHz,
            // and 5955 MHz gives 6GHz.
            if (freq > 0) band = freq < 3000 ? "2.4GHz" : freq < 5900 ? "5GHz" : "6GHz";
        }
        // The Wi-Fi fields below are written only when the link is Wi-Fi.
        s.append(",\"wlan\":").append(wlan);
        if (wlan) {
            s.append(",\"rssi_dbm\":").append(rssi)
             .append(",\"signal_0_4\":").append(sig)
             .append(",\"linkspeed_mbps\":").append(tempo)
             .append(",\"rx_mbps\":").append(rx)
             .append(",\"freq_mhz\":").append(freq)
             .append(",\"band\":").append(quote(band))
             .append(",\"ssid\":").append(quote(ssid))
             .append(",\"bssid\":").append(quote(bssid))
             .append(",\"standort_an\":").append(standortAn(ctx));
            // When the BSSID is missing, a reason is added. If location is off, that is given as
            // the reason; otherwise the missing permission is.
            if (bssid == null)
                s.append(",\"bssid_fehlt\":").append(quote(
                    !standortAn(ctx) ? "Standort am Gerät aus" : "kein Standortrecht"));
        }
        return s.toString();
    }

    static boolean gueltig(String mac) {
        // Accepts exactly six colon-separated hex pairs in either case. The all-zero address and
        // the placeholder are rejected.
        return mac != null && mac.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")
            && !LEER_MAC.equalsIgnoreCase(mac) && !"00:00:00:00:00:00".equals(mac);
    }

    private static String datei(String pfad) {
        try (BufferedReader r = new BufferedReader(new FileReader(pfad))) {
            String zeile = r.readLine();
            // Only the first line is used, trimmed and lowercased. A missing or unreadable file
            // yields null.
            return zeile == null ? null : zeile.trim().toLowerCase();
        } catch (Throwable t) { return null; }
    }

    /**
     * Backslashes are escaped before quotes, so that the backslashes added for quotes are not
     * doubled again. A null value becomes the bare word null.
     */
    private static String quote(String s) { return s == null ? "null"
        : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
