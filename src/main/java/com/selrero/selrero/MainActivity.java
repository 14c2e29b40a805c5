/*
 * Runs network diagnostics on the device: it builds ping command lines for the system ping binary
 * and captures their output, turns a list of round-trip samples into a statistics map, and
 * snapshots the active connection's Wi-Fi, address, route and DNS details. Every result goes back
 * as a flat string-keyed map built with MapUtils.mapOf from KeyValue pairs. The activity holds a
 * cached thread pool and a main-looper handler for shared use, plus two channel name strings.
 * onDestroy cancels any pending task on that handler and stops the pool.
 */
package com.selrero.selrero;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ArrayCollection;
import unnamed.BaseActivity;
import unnamed.DispatchRunnable;
import unnamed.EmptyListHolder;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.PendingTask;
import unnamed.ProcessUtils;
import unnamed.StringChecks;
import unnamed.WifiScanCallback;

public final class MainActivity extends BaseActivity {
    public static final int baseTimeMs = 0;

    public WifiScanCallback scanCallback;
    public PendingTask pendingRunnable;
    public final String nativeChannel = "com.selrero/native";
    public final String wifiStreamChannel = "com.selrero/wifi_stream";
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Derives loss, jitter and min/avg/max from the reply times in samples, in milliseconds.
     * Example: transmitted 4 with samples 10, 14, 12 gives received 3, loss 25%, jitter (4+2)/2 =
     * 3, min 10, avg 12, max 14.
     */
    public static Map<String, Object> buildPingResult(String host, int transmitted,
                                                List<Double> samples, long startTime, String pingError) {
        int received = samples.size();
        // Zero transmitted counts as total loss, which also avoids dividing by zero.
        double lossPercent = transmitted == 0 ? 100.0 : 100.0 * ((double) (transmitted - received) / transmitted);

        double jitter = 0.0;
        // Jitter is the mean absolute gap between consecutive samples, so it needs at least two
        // and stays 0.0 otherwise.
        if (samples.size() > 1) {
            double sum = 0.0;
            for (int i = 1; i < samples.size(); i++) {
                sum += Math.abs(samples.get(i) - samples.get(i - 1));
            }
            jitter = sum / (samples.size() - 1);
        }

        Double minMs = null;
        Double avgMs = null;
        Double maxMs = null;
        // With no samples the three statistics stay null rather than zero.
        if (!samples.isEmpty()) {
            double min = samples.get(0);
            double max = samples.get(0);
            double total = 0.0;
            for (Double v : samples) {
                min = Math.min(min, v);
                max = Math.max(max, v);
                total += v;
            }
            minMs = min;
            avgMs = total / samples.size();
            maxMs = max;
        }

        // The caller's error text is passed on only when nothing came back; any reply discards it.
        String error = (pingError != null && received == 0) ? pingError : null;

        return MapUtils.mapOf(
            new KeyValue("host", host),
            new KeyValue("transmitted", transmitted),
            new KeyValue("received", received),
            new KeyValue("lossPercent", lossPercent),
            new KeyValue("samples", samples),
            new KeyValue("minMs", minMs),
            new KeyValue("avgMs", avgMs),
            new KeyValue("maxMs", maxMs),
            new KeyValue("jitterMs", jitter),
            new KeyValue("durationMs", (int) (System.currentTimeMillis() - startTime)),
            new KeyValue("error", (received == 0 && error == null) ? "Sem resposta." : error)
        );
    }

    /**
     * Returns the combined stdout and stderr text of one ping run, or null when the output is
     * blank, the process cannot start, or any exception occurs.
     */
    public static String runPing(int count, int deadline, String host, Integer ttl) {
        File pingFile = new File("/system/bin/ping");
        // Falls back to a bare "ping" resolved through PATH when the absolute binary path is
        // absent.
        String binary = pingFile.exists() ? pingFile.getAbsolutePath() : "ping";

        ArrayList<String> cmd = new ArrayList<>(new ArrayCollection(0,
                new String[]{binary, "-c", String.valueOf(count), "-W", String.valueOf(deadline)}));
        if (ttl != null) {
            cmd.add("-t");
            cmd.add(String.valueOf(ttl));
        }
        cmd.add(host);

        // A TTL probe waits only for one reply window; otherwise allow time for every packet
        int timeoutSec = ttl != null ? deadline + 3 : deadline * count + 5;
        try {
            Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            // The reader thread gets both the process and the buffer; it is a daemon so a stuck
            // read cannot keep the VM alive.
            Thread reader = new Thread(new DispatchRunnable(6, proc, sb));
            reader.setDaemon(true);
            reader.start();
            // The reader is joined for at most one second in either branch, so whatever it has
            // appended to sb by then is returned.
            if (ProcessUtils.waitFor(proc, timeoutSec)) {
                reader.join(1000);
            } else {
                // On timeout the process is destroyed before joining, so its stream can end and
                // the reader can finish.
                ProcessUtils.destroy(proc);
                reader.join(1000);
            }
            String out = sb.toString();
            return StringChecks.isBlank(out) ? null : out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives the same map shape as a scan result with an empty network list, no scan started and
     * fromCache true, carrying only msg.
     */
    public static Map<String, Object> errorResult(String msg) {
        return MapUtils.mapOf(
            new KeyValue("networks", EmptyListHolder.INSTANCE),
            new KeyValue("scanStarted", false),
            new KeyValue("fromCache", true),
            new KeyValue("error", msg)
        );
    }

    /**
     * With no active network, capabilities and link properties stay null, so every address field
     * is null, the flags are false and isConnected is false.
     */
    public final Map<String, Object> collectNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities nc = network != null ? cm.getNetworkCapabilities(network) : null;
        LinkProperties lp = network != null ? cm.getLinkProperties(network) : null;

        boolean isWifi = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean isVpn = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        boolean isMetered = false;

        String ssid = "";
        String bssid = "";
        Integer rssi = null;
        Integer linkSpeed = null;
        Integer frequency = null;
        boolean wifiEnabled = false;
        // Exceptions here are swallowed, so Wi-Fi fields set before the failure keep their values
        // and the rest keep their defaults.
        try {
            try {
                isMetered = cm.isActiveNetworkMetered();
            } catch (Exception e) {
                isMetered = false;
            }
            WifiManager wm = getWifiManager();
            wifiEnabled = wm.isWifiEnabled();
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                String rawSsid = info.getSSID();
                if (rawSsid != null) {
                    // strip surrounding quotes
                    int start = 0;
                    int end = rawSsid.length() - 1;
                    while (start <= end && rawSsid.charAt(start) == '"') start++;
                    while (end >= start && rawSsid.charAt(end) == '"') end--;
                    rawSsid = rawSsid.substring(start, end + 1);
                }
                if (rawSsid == null) rawSsid = "";
                // Values that start with '<' count as no SSID and become empty.
                if (rawSsid.startsWith("<")) rawSsid = "";
                ssid = rawSsid;
                String b = info.getBSSID();
                if (b == null) b = "";
                // This all-zero-suffix address is treated the same as a missing BSSID.
                bssid = b.equals("02:00:00:00:00:00") ? "" : b;
                int r = info.getRssi();
                // Only -126 through -1 dBm are kept; 0 or any positive value becomes null.
                rssi = (r >= -126 && r < 0) ? r : null;
                int f = info.getFrequency();
                frequency = f > 0 ? f : null;
                int ls = info.getLinkSpeed();
                linkSpeed = ls > 0 ? ls : null;
            }
        } catch (Exception ignored) {}

        LinkAddress ipv4Link = null;
        if (lp != null) {
            // Takes the first non-loopback IPv4 address; its prefix length is reported too.
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address && !la.getAddress().isLoopbackAddress()) {
                    ipv4Link = la;
                    break;
                }
            }
        }
        String ip = ipv4Link != null && ipv4Link.getAddress() != null ? ipv4Link.getAddress().getHostAddress() : null;

        String gateway = null;
        if (lp != null) {
            // Stops at the first default route even when it has no gateway, leaving gateway null.
            for (RouteInfo route : lp.getRoutes()) {
                if (route.isDefaultRoute()) {
                    InetAddress gw = route.getGateway();
                    if (gw != null) gateway = gw.getHostAddress();
                    break;
                }
            }
        }

        ArrayList<String> dns = new ArrayList<>();
        if (lp != null) {
            for (InetAddress addr : lp.getDnsServers()) {
                String s = addr.getHostAddress();
                if (s != null) dns.add(s);
            }
        }

        return MapUtils.mapOf(
            new KeyValue("ssid", ssid),
            new KeyValue("bssid", bssid),
            new KeyValue("ipAddress", ip),
            new KeyValue("gateway", gateway),
            new KeyValue("dnsServers", dns),
            new KeyValue("linkSpeedMbps", linkSpeed),
            new KeyValue("rssi", rssi),
            new KeyValue("frequency", frequency),
            new KeyValue("interfaceName", lp != null ? lp.getInterfaceName() : null),
            new KeyValue("prefixLength", ipv4Link != null ? ipv4Link.getPrefixLength() : null),
            new KeyValue("isWifi", isWifi),
            new KeyValue("isConnected", network != null),
            new KeyValue("isVpn", isVpn),
            new KeyValue("isMetered", isMetered),
            new KeyValue("wifiEnabled", wifiEnabled),
            new KeyValue("locationEnabled", isLocationEnabled()),
            new KeyValue("publicIp", null)
        );
    }

    public final boolean isLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // From API 28 the single system-wide switch is used; older versions count location as
            // on if either the GPS or the network provider is enabled, and any exception reads as
            // off.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? lm.isLocationEnabled()
                : lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onDestroy() {
        // The pending task is removed from the main handler before the field is cleared, so it
        // cannot run after destruction.
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = null;
        // shutdownNow interrupts running work and drops queued tasks; later submissions to this
        // executor would be rejected.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final WifiManager getWifiManager() {
        // The application context is used to look up the Wi-Fi service rather than the activity
        // itself.
        return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

}
