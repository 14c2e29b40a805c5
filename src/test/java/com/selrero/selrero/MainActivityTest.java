/*
 * Each test launches the app's launch activity under Robolectric and then checks what it returns.
 * Most tests set shadow Wi-Fi, connectivity and location state and compare the map from
 * collectNetworkInfo. The ping tests run the host's real ping binary through runPing and match its
 * output. The map-shaping tests trace fixed numbers through buildPingResult and errorResult. The
 * last test drives the activity's destroy and checks that its queued task and executor are
 * released.
 */
package com.selrero.selrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller is kept so that a test can drive the activity's lifecycle, as the destroy
     * test does.
     */
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Every test starts from a freshly resumed activity, and Robolectric resets shadow state
        // between tests.
        controller = Start.launch();
        activity = controller.get();
    }

    /**
     * Builds a WifiInfo through its shadow and installs it as the connection info that the
     * activity's WifiManager reports. Each call replaces the previous info, which the second half
     * of the placeholder test relies on.
     */
    private void setWifiInfo(String ssid, String bssid, int rssi, int frequency, int linkSpeed) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setLinkSpeed(linkSpeed);
        shadowOf(activity.getWifiManager()).setConnectionInfo(info);
    }

    @Test
    public void startBringsUpTheLaunchActivity() {
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals("com.selrero.selrero", activity.getPackageName());
        assertTrue(activity.isResumed());
    }

    @Test
    public void collectNetworkInfoReadsWifiAndLink() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Marks the Wi-Fi network info as active, so getActiveNetwork returns a network that the
        // capabilities and link properties can be keyed to.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(network,
                new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        for (String address : new String[]{"127.0.0.1/8", "fe80::1/64", "192.168.1.20/24", "10.0.0.5/8"}) {
            lp.addLinkAddress(new LinkAddress(address));
        }
        lp.addRoute(new RouteInfo(new IpPrefix("192.168.1.0/24"), InetAddress.getByName("192.168.1.9")));
        lp.addRoute(new RouteInfo(InetAddress.getByName("192.168.1.1")));
        lp.addRoute(new RouteInfo(InetAddress.getByName("192.168.1.254")));
        lp.setDnsServers(Arrays.asList(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("9.9.9.9")));
        shadowOf(cm).setLinkProperties(network, lp);
        setWifiInfo("home", "aa:bb:cc:dd:ee:ff", -55, 5180, 300);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);

        // The whole map is compared as one string, which fixes both the key order and every value,
        // including a null publicIp.
        assertEquals("{ssid=home, bssid=aa:bb:cc:dd:ee:ff, ipAddress=192.168.1.20, gateway=192.168.1.1, "
                + "dnsServers=[1.1.1.1, 9.9.9.9], linkSpeedMbps=300, rssi=-55, frequency=5180, interfaceName=wlan0, "
                + "prefixLength=24, isWifi=true, isConnected=true, isVpn=false, isMetered=false, wifiEnabled=true, "
                + "locationEnabled=true, publicIp=null}", activity.collectNetworkInfo().toString());
    }

    @Test
    public void collectNetworkInfoDropsPlaceholdersAndOutOfRangeValues() {
        // The placeholder SSID and BSSID are expected back as empty strings, and rssi 0, frequency
        // -1 and link speed -1 as absent.
        setWifiInfo("<unknown ssid>", "02:00:00:00:00:00", 0, -1, -1);
        Map<String, Object> info = activity.collectNetworkInfo();
        assertEquals("", info.get("ssid"));
        assertEquals("", info.get("bssid"));
        assertNull(info.get("rssi"));
        assertNull(info.get("frequency"));
        assertNull(info.get("linkSpeedMbps"));

        // With every other value valid, an rssi of -127 still comes back absent, so that reading
        // is treated as out of range too.
        setWifiInfo("home", "aa:bb:cc:dd:ee:ff", -127, 2412, 72);
        assertNull(activity.collectNetworkInfo().get("rssi"));
    }

    @Test
    public void collectNetworkInfoWithoutActiveNetwork() {
        // With no active network the map must still answer: false flags, null link fields, and an
        // empty DNS list rather than null.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Map<String, Object> info = activity.collectNetworkInfo();
        assertEquals(false, info.get("isConnected"));
        assertEquals(false, info.get("isWifi"));
        assertNull(info.get("ipAddress"));
        assertNull(info.get("gateway"));
        assertNull(info.get("interfaceName"));
        assertEquals(Collections.emptyList(), info.get("dnsServers"));
    }

    @Test
    public void isLocationEnabledFollowsTheSwitch() {
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        assertTrue(activity.isLocationEnabled());
        shadowOf(lm).setLocationEnabled(false);
        assertFalse(activity.isLocationEnabled());
    }

    @Test
    public void runPingReturnsPingOutput() {
        // The arguments run as count, deadline, host and TTL. Two packets to loopback must produce
        // ping's summary line.
        assertTrue(MainActivity.runPing(2, 1, "127.0.0.1", null).contains("2 packets transmitted, 2 received"));
        // The TTL reaches ping as -t: ping names the out-of-range value.
        assertTrue(MainActivity.runPing(1, 1, "127.0.0.1", 256).contains("'256'"));
        // Ping's own error text comes back through the merged stderr.
        assertTrue(MainActivity.runPing(0, 1, "127.0.0.1", null).contains("invalid argument"));
    }

    @Test
    public void runPingKillsPingAfterItsTimeLimit() throws Exception {
        // A TTL probe with deadline 0 is given 3 s; ten packets a second apart take longer.
        assertFalse(MainActivity.runPing(10, 0, "127.0.0.1", 64).contains("packets transmitted"));
        // Waits up to a second for each child process of the test JVM to exit, and fails the test
        // if a killed ping is still running.
        for (ProcessHandle ping : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            ping.onExit().get(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void buildPingResultSumsUpSamples() {
        // Four sent and three samples give received 3 and loss (4-3)/4·100 = 25.0. The min, max
        // and avg are 10, 14 and 36/3 = 12. The jitter of 3.0 equals the mean of the consecutive
        // gaps 4 and 2. The passed error is not kept once replies exist.
        Map<String, Object> result = MainActivity.buildPingResult("127.0.0.1", 4, Arrays.asList(10.0, 14.0, 12.0),
                System.currentTimeMillis() - 50, "timeout");
        // durationMs depends on real time, so it is only checked to be at least the 50 ms head
        // start and is removed before the exact comparison.
        assertTrue((int) result.remove("durationMs") >= 50);
        assertEquals("{host=127.0.0.1, transmitted=4, received=3, lossPercent=25.0, samples=[10.0, 14.0, 12.0], "
                + "minMs=10.0, avgMs=12.0, maxMs=14.0, jitterMs=3.0, error=null}", result.toString());
    }

    @Test
    public void buildPingResultWithoutReplies() {
        // With no samples, loss is 100, the min, avg and max are null, jitter is 0.0, and the
        // given error is kept.
        Map<String, Object> result = MainActivity.buildPingResult("h", 3, Collections.emptyList(), 0, "unreachable");
        assertEquals(100.0, result.get("lossPercent"));
        assertNull(result.get("minMs"));
        assertNull(result.get("avgMs"));
        assertNull(result.get("maxMs"));
        assertEquals(0.0, result.get("jitterMs"));
        assertEquals("unreachable", result.get("error"));
        // A null error is replaced by a default message when no reply came.
        assertEquals("Sem resposta.", MainActivity.buildPingResult("h", 3, Collections.emptyList(), 0, null).get("error"));
        // Zero packets sent still reports a loss of 100.0 rather than a division result.
        assertEquals(100.0, MainActivity.buildPingResult("h", 0, Collections.emptyList(), 0, null).get("lossPercent"));
    }

    @Test
    public void errorResultShape() {
        // The failure shape has an empty network list, no scan started, and results marked as
        // cached.
        assertEquals("{networks=[], scanStarted=false, fromCache=true, error=scan failed}",
                MainActivity.errorResult("scan failed").toString());
    }

    @Test
    public void destroyDropsPendingRunnableAndStopsExecutor() {
        boolean[] ran = {false};
        // The task is stored in the field and posted 100 ms ahead. Destroy must both remove it
        // from the handler and clear the field.
        activity.pendingRunnable = () -> ran[0] = true;
        activity.mainHandler.postDelayed(activity.pendingRunnable, 100);
        controller.destroy();
        // Advancing the paused main looper by a full second would run the task if it were still
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ran[0]);
        assertNull(activity.pendingRunnable);
        assertTrue(activity.executor.isShutdown());
    }
}
