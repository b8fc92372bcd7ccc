/*
 * Collects IPv4 network data on an Android device and returns it as hand-built JSON text. scan
 * reads address, mask, gateway, DHCP server and DNS from the Wi-Fi DHCP lease, with fallbacks to
 * interface enumeration and /proc/net/route. It then reads the ARP table twice, runs a parallel
 * ping sweep and repeated gateway pings in between, and reports IPs whose MAC differs between the
 * two reads. netinfo returns only the address fields, and gatewayOf tries ConnectivityManager
 * routes, then the lease, then the route file. No state is kept between calls; each call reads the
 * system afresh.
 */
package eu.galredor.kassenagent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Netzanalyse am Standort: eigene IPv4, Netzmaske, Gateway, DHCP-Server, DNS,
 *  ARP-Schnappschuss. Meldet Konflikte, wenn in ZWEI ARP-Schnappschüssen
 *  dieselbe IP mit unterschiedlicher MAC auftaucht. */
public class Netscan {

   /**
    * Blocks for the whole run: the sweep may wait up to 40 seconds, followed by four gateway pings
    * and two ARP reads, and the result is one JSON object string.
    */
   public static String scan(Context ctx) {
      String ip = null, mask = null, gw = null, dhcp = null, dns = null;
      try {
         WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
         DhcpInfo d = wm == null ? null : wm.getDhcpInfo();
         // An ipAddress of 0 means there is no usable lease, so the whole lease is skipped; any
         // other zero field is treated as absent and its variable stays null.
         if (d != null && d.ipAddress != 0) {
            // DhcpInfo ints hold the first octet in the lowest byte, which leToIp unpacks in that
            // order.
            ip = leToIp(d.ipAddress);
            if (d.netmask != 0) mask = leToIp(d.netmask);
            if (d.gateway != 0) gw = leToIp(d.gateway);
            if (d.serverAddress != 0) dhcp = leToIp(d.serverAddress);
            StringBuilder sb = new StringBuilder();
            if (d.dns1 != 0) sb.append(leToIp(d.dns1));
            if (d.dns2 != 0) sb.append(sb.length() > 0 ? "," : "").append(leToIp(d.dns2));
            if (sb.length() > 0) dns = sb.toString();
         }
      } catch (Exception ignored) {}
      // When this fallback supplies the address, mask, dhcp and dns stay null because they came
      // only from the lease.
      if (ip == null) ip = localIpv4();          // Fallback: Interface-Enumeration
      // Fallback auch, wenn getDhcpInfo() zwar Daten, aber kein Gateway
      // liefert: Standard-Gateway aus /proc/net/route.
      if (gw == null || "0.0.0.0".equals(gw)) {
         // A null result leaves gw unchanged.
         String routed = routeGateway();
         if (routed != null) gw = routed;
      }
      // Without any IPv4 address nothing is scanned and only the error object is returned.
      if (ip == null) return "{\"fehler\":\"keine IPv4-Adresse gefunden\"}";

      String subnet = ip.substring(0, ip.lastIndexOf('.') + 1);
      int myLast = lastOctet(ip);

      // Zwei ARP-Schnappschüsse, dazwischen Ping-Sweep und mehrfacher Gateway-Ping.
      Map<String, String> snap1 = readArp();
      Set<String> alive = pingSweep(subnet, myLast);
      // With gw null this returns at once, so the second snapshot follows the sweep directly.
      pingMehrfach(gw, 4);
      Map<String, String> snap2 = readArp();
      // arp_ok is false only when both reads returned no entries at all.
      boolean arpReadable = !snap1.isEmpty() || !snap2.isEmpty();

      List<String> konflikte = new ArrayList<>();     // Snapshot-Konflikt: dieselbe IP unter zweimal abweichender MAC
      Set<String> keys = new LinkedHashSet<>();
      keys.addAll(snap1.keySet()); keys.addAll(snap2.keySet());
      // Iterates the union, but a conflict needs the IP in both snapshots; MACs differing only in
      // letter case, e.g. "aa:bb…" and "AA:BB…", do not count.
      for (String k : keys) {
         String m1 = snap1.get(k), m2 = snap2.get(k);
         if (m1 != null && m2 != null && !m1.equalsIgnoreCase(m2))
            konflikte.add("{\"ip\":\"" + k + "\",\"macs\":[\"" + m1 + "\",\"" + m2 + "\"]}");
      }
      // Gateway-MACs aus beiden Schnappschüssen (vor und nach dem Sweep).
      Set<String> gwMacs = new LinkedHashSet<>();
      // With gw null, get(null) on the map finds nothing, so the set stays empty and
      // gateway_konflikt is false.
      if (snap1.get(gw) != null) gwMacs.add(snap1.get(gw));
      if (snap2.get(gw) != null) gwMacs.add(snap2.get(gw));

      // Alle wahrnehmbaren Hosts = ARP ∪ Ping-Sweep (aus snap2 = zuletzt gesehene MAC)
      Set<String> ipset = new LinkedHashSet<>();
      // Hosts seen only in ARP are included even if they did not answer a ping, so hosts_aktiv can
      // exceed the ping count.
      ipset.addAll(alive); ipset.addAll(snap2.keySet()); ipset.addAll(snap1.keySet());
      List<String> ips = new ArrayList<>(ipset);
      // Orders by last octet only, and the sort is stable, so equal octets keep insertion order;
      // unparsable addresses get 0 and sort first.
      Collections.sort(ips, (a, b) -> Integer.compare(lastOctet(a), lastOctet(b)));

      StringBuilder hs = new StringBuilder("[");
      for (String addr : ips) {
         String mac = snap2.get(addr); if (mac == null) mac = snap1.get(addr);
         // The builder starts with "[", so a length above 1 means an element has already been
         // written.
         if (hs.length() > 1) hs.append(",");
         hs.append("{\"ip\":\"").append(addr).append("\",\"mac\":")
           .append(mac == null ? "null" : "\"" + mac + "\"")
           .append(",\"gw\":").append(addr.equals(gw))
           .append(",\"self\":").append(addr.equals(ip)).append("}");
      }
      hs.append("]");

      StringBuilder r = new StringBuilder("{");
      r.append("\"ip\":\"").append(ip).append("\"");
      r.append(",\"netmask\":").append(mask == null ? "null" : "\"" + mask + "\"");
      r.append(",\"gateway\":").append(gw == null ? "null" : "\"" + gw + "\"");
      r.append(",\"gateway_macs\":[");
      boolean first = true;
      // first suppresses the comma before the first MAC; an empty set yields "[]".
      for (String m : gwMacs) { if (!first) r.append(","); r.append("\"").append(m).append("\""); first = false; }
      r.append("]");
      // Mehrere verschiedene Gateway-MACs = Konflikt.
      r.append(",\"gateway_konflikt\":").append(gwMacs.size() > 1);
      r.append(",\"dhcp_server\":").append(dhcp == null ? "null" : "\"" + dhcp + "\"");
      r.append(",\"dns\":").append(dns == null ? "null" : "\"" + dns + "\"");
      r.append(",\"hosts_aktiv\":").append(ipset.size());
      r.append(",\"arp_ok\":").append(arpReadable);   // false => ARP-Tabelle nicht lesbar
      r.append(",\"konflikte\":[");                   // Snapshot-Konflikte (IP->2 MACs)
      for (int i = 0; i < konflikte.size(); i++) { if (i > 0) r.append(","); r.append(konflikte.get(i)); }
      r.append("]");
      // The note is added only when both snapshots were empty.
      if (!arpReadable) r.append(",\"hinweis\":\"ARP-Tabelle nicht lesbar (Android-10+-Einschr\u00e4nkung) -- MAC-Analyse eingeschr\u00e4nkt; Hosts nur per Ping.\"");
      r.append(",\"hosts\":").append(hs);
      r.append("}");
      return r.toString();
   }

   /** Nur Netzdaten (KEIN Ping-Sweep/Subnetz-Scan). */
   public static String netinfo(Context ctx) {
      // Same lease and route fallbacks as scan, but without DNS and with no pinging.
      String ip = null, mask = null, gw = null, dhcp = null;
      try {
         WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
         DhcpInfo d = wm == null ? null : wm.getDhcpInfo();
         if (d != null && d.ipAddress != 0) {
            ip = leToIp(d.ipAddress);
            if (d.netmask != 0) mask = leToIp(d.netmask);
            if (d.gateway != 0) gw = leToIp(d.gateway);
            if (d.serverAddress != 0) dhcp = leToIp(d.serverAddress);
         }
      } catch (Exception ignored) {}
      if (ip == null) ip = localIpv4();
      if (gw == null || "0.0.0.0".equals(gw)) { String routed = routeGateway(); if (routed != null) gw = routed; }
      // Returns a fragment with no surrounding braces, so the caller must embed it in an object.
      return "\"ip\":" + quoteOrNull(ip) + ",\"netmask\":" + quoteOrNull(mask) + ",\"gateway\":" + quoteOrNull(gw)
           + ",\"dhcp\":" + quoteOrNull(dhcp);
   }

   /**
    * Returns the unquoted literal null for a missing value; the string is inserted unchanged
    * between quotes.
    */
   private static String quoteOrNull(String s) { return s == null ? "null" : "\"" + s + "\""; }

   /** Nur das Standard-Gateway.
    *  Reihenfolge der Strategien:
    *  1. LinkProperties (ConnectivityManager) -- bevorzugt das aktive Netz
    *  2. DhcpInfo (WLAN-DHCP-Lease)
    *  3. /proc/net/route -- letzter Fallback */
   public static String gatewayOf(Context ctx) {
      String gw = linkGateway(ctx);           // 1) LinkProperties
      if (gw != null) return gw;
      try {                                   // 2) WLAN-DHCP-Lease
         WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
         DhcpInfo d = wm == null ? null : wm.getDhcpInfo();
         if (d != null && d.gateway != 0) return leToIp(d.gateway);
      } catch (Exception ignored) {}
      String routed = routeGateway();         // 3) letzter Fallback
      return (routed == null || "0.0.0.0".equals(routed)) ? null : routed;
   }

   /** Paralleler Ping-Sweep (nativer ping), .1-.254 ohne die eigene IP. */
   private static Set<String> pingSweep(String subnet, int myLast) {
      final Set<String> alive = Collections.synchronizedSet(new LinkedHashSet<String>());
      // 32 worker threads share the up to 253 ping tasks.
      ExecutorService pool = Executors.newFixedThreadPool(32);
      for (int i = 1; i <= 254; i++) {
         // If the own octet could not be parsed, myLast is 0 and no address is skipped.
         if (i == myLast) continue;                      // eigene IP nicht anpingen
         final String target = subnet + i;
         pool.submit(new Callable<Object>() { public Object call() {
            if (ping(target)) alive.add(target); return null; } });
      }
      pool.shutdown();
      // An interrupt is swallowed and the method goes on to stop the pool and return what it
      // collected so far.
      try { pool.awaitTermination(40, TimeUnit.SECONDS); } catch (InterruptedException e) { /* egal */ }
      // Pings still running are stopped, and the caller gets a copy that no pool thread adds to.
      pool.shutdownNow();
      // Iterating a synchronized set needs its lock held, otherwise a late add from a worker could
      // interfere with the copy.
      synchronized (alive) { return new LinkedHashSet<>(alive); }
   }

   /** Pingt ein Ziel mehrfach (nativer ping) und liest danach jeweils die ARP-Tabelle. */
   private static void pingMehrfach(String ip, int count) {
      if (ip == null) return;
      for (int i = 0; i < count; i++) { ping(ip); readArp(); }
   }

   /** Natives ICMP-Ping (Linux `ping` in der Shell). Liefert true bei Antwort. */
   private static boolean ping(String ip) {
      try {
         // One echo request with a one-second reply wait; exit code 0 from ping means a reply came
         // back.
         Process p = Runtime.getRuntime().exec(new String[]{"ping","-c","1","-W","1", ip});
         // destroy in finally releases the process even when waitFor throws, and that exception
         // then makes the result false.
         try { return p.waitFor() == 0; } finally { p.destroy(); }
      } catch (Exception e) { return false; }
   }

   /** Liest ARP-Tabelle (/proc/net/arp + ip-Kommando). MAC "00:00:00:00:00:00" = unaufgelöst, ignoriert. */
   static Map<String, String> readArp() {
      Map<String, String> m = new LinkedHashMap<>();
      // /proc/net/arp
      BufferedReader br = null;
      try {
         br = new BufferedReader(new FileReader("/proc/net/arp"));
         String ln; br.readLine();                       // Header
         while ((ln = br.readLine()) != null) {
            // IP, HW type, Flags, HW address, Mask, Device
            String[] f = ln.trim().split("\\s+");
            // Column 0 is the IP and column 3 the hardware address; entries with the all-zero MAC
            // are left out.
            if (f.length >= 4 && !"00:00:00:00:00:00".equals(f[3])) m.put(f[0], f[3]);
         }
      } catch (Exception ignored) { }
      finally { try { if (br != null) br.close(); } catch (Exception e) { } }
      // ip neigh (zusaetzliche Quelle, ergaenzt)
      try {
         // Entries from ip neigh overwrite /proc entries for the same IP; if the command fails,
         // the /proc entries are returned alone.
         Process p = Runtime.getRuntime().exec(new String[]{"ip","neigh","show"});
         BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
         String ln;
         while ((ln = r.readLine()) != null) {
            // z.B. "192.168.88.10 dev wlan0 lladdr aa:bb:cc:dd:ee:ff REACHABLE"
            String[] f = ln.trim().split("\\s+");
            // Requiring a dot in the first field keeps IPv4 entries and skips IPv6 ones; lines
            // without lladdr, such as FAILED entries, add nothing.
            if (f.length >= 5 && f[0].indexOf('.') >= 0) {
               // The loop stops one short of the end so f[i + 1] always exists.
               for (int i = 1; i < f.length - 1; i++) if ("lladdr".equals(f[i])) { m.put(f[0], f[i + 1]); break; }
            }
         }
         r.close(); p.waitFor(); p.destroy();
      } catch (Exception ignored) { }
      return m;
   }

   /** Standard-Gateway ueber den ConnectivityManager.
    *  active > uebrige Netze, erste mit Default-Route gewinnt. */
   private static String linkGateway(Context ctx) {
      try {
         ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
         if (cm == null) return null;
         List<Network> nets = new ArrayList<>();
         // getActiveNetwork needs API 23, so older devices only walk getAllNetworks.
         if (Build.VERSION.SDK_INT >= 23 && cm.getActiveNetwork() != null) nets.add(cm.getActiveNetwork());
         // contains stops the active network from being checked twice.
         for (Network n : cm.getAllNetworks()) if (!nets.contains(n)) nets.add(n);
         for (Network n : nets) {
            LinkProperties lp = cm.getLinkProperties(n);
            if (lp == null) continue;
            for (RouteInfo r : lp.getRoutes()) {                     // Default-Route = Gateway
               InetAddress gw = r.getGateway();
               if (r.isDefaultRoute() && gw instanceof Inet4Address && !gw.isAnyLocalAddress())
                  return gw.getHostAddress();
            }
         }
      } catch (Exception ignored) { }
      return null;
   }

   /** Standard-Gateway aus /proc/net/route: Zeile mit Destination 00000000 -> Gateway (Hex, little-endian). */
   private static String routeGateway() {
      BufferedReader br = null;
      try {
         br = new BufferedReader(new FileReader("/proc/net/route"));
         String ln; br.readLine();                       // Header
         while ((ln = br.readLine()) != null) {
            String[] f = ln.trim().split("\\s+");        // Iface Destination Gateway Flags ...
            // Destination 00000000 marks the default route, and a gateway of 00000000 means none,
            // so the first default route with a real gateway wins.
            if (f.length >= 3 && "00000000".equals(f[1]) && !"00000000".equals(f[2]))
               return hexLeToIp(f[2]);
         }
      } catch (Exception ignored) { }
      finally { try { if (br != null) br.close(); } catch (Exception e) { } }
      return null;
   }

   // --- Helfer ---
   private static String localIpv4() {
      try {
         Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
         while (ifs.hasMoreElements()) {
            NetworkInterface nif = ifs.nextElement();
            // Returns the first IPv4 address of the first up, non-loopback interface in
            // enumeration order.
            if (!nif.isUp() || nif.isLoopback()) continue;
            Enumeration<InetAddress> addrs = nif.getInetAddresses();
            while (addrs.hasMoreElements()) {
               InetAddress a = addrs.nextElement();
               if (!a.isLoopbackAddress() && a.getAddress().length == 4) return a.getHostAddress();
            }
         }
      } catch (Exception e) { }
      return null;
   }

   private static String leToIp(int le) {              // little-endian int -> "a.b.c.d"
      return (le & 0xff) + "." + ((le >> 8) & 0xff) + "." + ((le >> 16) & 0xff) + "." + ((le >> 24) & 0xff);
   }
   private static String hexLeToIp(String hex) {       // "0100A8C0" -> "192.168.0.1"
      // Parsed as long because values such as "FE00A8C0" exceed the int range of Integer.parseInt.
      long v = Long.parseLong(hex, 16);
      return (v & 0xff) + "." + ((v >> 8) & 0xff) + "." + ((v >> 16) & 0xff) + "." + ((v >> 24) & 0xff);
   }
   private static int lastOctet(String ip) {
      // Returns 0 for a missing or non-numeric last part instead of throwing.
      try { return Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1)); } catch (Exception e) { return 0; }
   }
}
