/*
 * Drives the VPN through the ways the system reaches it under Robolectric: quick-settings tile
 * clicks, boot and package-replaced broadcasts, and the connectivity, Wi-Fi and settings services
 * the core queries. It then checks what the app, the tile and the core's log show in response.
 * Each test borrows a LifecycleTest instance for its helpers (init, startVpn, status,
 * awaitStopped) and for its Host. The @After hook stops any VPN a test leaves running.
 */
package com.lantatra.sing_box;

import static com.lantatra.sing_box.LifecycleTest.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import com.lantatra.sing_box.core.ServiceState;
import com.lantatra.sing_box.service.DefaultNetworkMonitor;
import com.lantatra.sing_box.service.SingBoxTileService;

import dev.airport.airport_mobile.MainActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import robolectric.tun.ShadowVpnServiceBuilder;
import robolectric.tun.ShadowVpnServiceNet;

/** The VPN as the system drives it: the quick-settings tile, boot, the default network, the core's platform calls. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    /**
     * Used only as a holder of helpers and of the Host; boot reads its host field, so init must
     * run before boot is called.
     */
    final LifecycleTest vpn = new LifecycleTest();

    /**
     * Runs after every test, failing ones included, so a VPN one test started does not carry into
     * the next.
     */
    @After
    public void stopLeftOver() {
        vpn.stopLeftOver();
    }

    /**
     * The tile's label comes from the add request, and its state follows ServiceState. A click
     * with no saved config opens the app instead of starting anything.
     */
    @Test
    public void tileShowsTheStateAndTogglesTheVpn() {
        Host host = vpn.init(null);
        host.call("requestAddQuickSettingsTile", Map.of("label", "Quick VPN"));
        SingBoxTileService tile = Robolectric.buildService(SingBoxTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Quick VPN", tile.getQsTile().getLabel());
        List<Integer> states = new ArrayList<>();
        // Records the tile's state at each ServiceState notification, so the list shows what the
        // tile displayed at every transition of the two clicks below.
        ServiceState.Listener shown = snapshot -> states.add(tile.getQsTile().getState());
        ServiceState.INSTANCE.addListener(shown);
        try {
            tile.onClick(); // no saved config: the app opens instead
            assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
            assertEquals("disconnected", vpn.status());

            // Starting once through the app stores a config; the stop that follows leaves the VPN
            // off but with something for the tile's click to start.
            vpn.startVpn(vpn.basic()); // the app saves its config
            host.call("stop", null);
            vpn.awaitStopped();
            // Drops the transitions recorded during that setup start and stop, so only the two
            // clicks are compared.
            states.clear();
            tile.onClick();
            host.await("connected", () -> "connected".equals(vpn.status()));
            tile.onClick();
            vpn.awaitStopped();
            // Each click passes through STATE_UNAVAILABLE before it settles, at ACTIVE after the
            // first click and at INACTIVE after the second.
            assertEquals(List.of(Tile.STATE_UNAVAILABLE, Tile.STATE_ACTIVE, Tile.STATE_UNAVAILABLE, Tile.STATE_INACTIVE), states);
        } finally {
            // Removed in finally so a failed assertion does not leave the listener attached to the
            // shared ServiceState instance for later tests.
            ServiceState.INSTANCE.removeListener(shown);
            tile.onStopListening();
        }
    }

    /** Sends the system broadcast and answers whether the app asked for the VPN service. */
    boolean boot(String action) throws InterruptedException {
        Host host = vpn.host;
        // startServices is off only while the broadcast is handled and is restored before
        // returning, so later calls in the test start services as before.
        host.startServices = false;
        host.app.sendBroadcast(new Intent(action));
        host.pump(20);
        // The receiver's work can run on a thread named "sing-box-boot"; joining it, for up to 5 s
        // each, makes the check below see any service request it made.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("sing-box-boot")) thread.join(5000);
        }
        // peekNextStartedService looks without removing, so the answer is true when at least one
        // service start was requested.
        boolean asked = shadowOf(host.app).peekNextStartedService() != null;
        host.startServices = true;
        return asked;
    }

    /**
     * A boot start needs startOnBoot, a saved config and the VPN consent. A package-replaced start
     * also needs the VPN to have been running when it last ended.
     */
    @Test
    public void bootStartsTheVpnWhenAskedWithAConfigAndConsent() throws Exception {
        Host host = vpn.init(null);
        assertFalse(boot(Intent.ACTION_BOOT_COMPLETED));
        host.call("setServiceOptions", Map.of("startOnBoot", true));
        assertFalse(boot(Intent.ACTION_BOOT_COMPLETED)); // no saved config
        vpn.startVpn(vpn.basic());
        // With the VPN already running, the broadcast requests no second start.
        assertFalse(boot(Intent.ACTION_BOOT_COMPLETED));

        host.call("stop", null); // the user's stop: the VPN no longer counts as running
        vpn.awaitStopped();
        // After the user's own stop, package-replaced starts nothing, while the boot broadcast
        // further down still does once consent is in place.
        assertFalse(boot(Intent.ACTION_MY_PACKAGE_REPLACED));
        // A non-null prepare intent means the system would have to ask for consent again, so boot
        // starts nothing.
        ShadowVpnService.setPrepareResult(new Intent()); // consent withdrawn in the system's settings
        assertFalse(boot(Intent.ACTION_BOOT_COMPLETED));
        ShadowVpnService.setPrepareResult(null);
        assertTrue(boot(Intent.ACTION_BOOT_COMPLETED));
        host.await("connected", () -> "connected".equals(vpn.status()));

        // The system ends the running service, as an update of the app does: the update restores it.
        ServiceController<?> service = host.services.values().iterator().next();
        host.services.clear();
        service.destroy();
        vpn.awaitStopped();
        assertTrue(boot(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.await("connected", () -> "connected".equals(vpn.status()));
    }

    /**
     * Sets the platform's answers first: loopback as the active network's interface, a Wi-Fi SSID
     * and BSSID, and a device name. It then checks each one appears in the core's log.
     */
    @Test
    public void coreLearnsTheDefaultInterfaceAndThePlatformAnswersItsCalls() throws Exception {
        Host host = vpn.init(null);
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        LinkProperties loopback = new LinkProperties();
        loopback.setInterfaceName("lo");
        // Loopback exists on the machine running the test, so the index the core reports can be
        // compared with the real one from NetworkInterface.
        shadowOf(connectivity).setLinkProperties(active, loopback);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(host.app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Settings.Global.putString(host.app.getContentResolver(), "device_name", "Lab phone");
        // Cleared so the later non-empty check counts only sockets protected during this test.
        ShadowVpnServiceNet.protectedSockets.clear();

        vpn.startVpn(vpn.config("'address':'172.19.0.1/30'", "'endpoints':[{'type':'tailscale','tag':'ts'}],"
                + "'route':{'rules':[{'wifi_ssid':'HomeNet','outbound':'direct'}]},"));
        List<String> log = LifecycleTest.coreLog();
        int index = NetworkInterface.getByName("lo").getIndex();
        host.await("the platform's answers", () -> logged(log, "default interface: lo (index " + index)
                && logged(log, "interface lo (index " + index + ", mtu") && logged(log, "hostname Lab phone")
                && logged(log, "wifi state: ssid=HomeNet, bssid=02:00:00:00:00:01"));
        // At start, the established VPN's underlying networks are exactly the one active network.
        assertArrayEquals(new Network[] {active}, ShadowVpnServiceBuilder.established.underlyingNetworks);

        // A connection through the core's proxy to a host name: DNS, owner and socket protection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket("127.0.0.1", vpn.port)) {
            // CONNECT by host name, so the core has to resolve "localhost" first; the lookup line
            // asserted below records that.
            client.getOutputStream().write(("CONNECT localhost:" + server.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
            // Bounds accept so a proxy that never connects fails the test after 10 s instead of
            // hanging it.
            server.setSoTimeout(10_000);
            try (Socket accepted = server.accept()) {
                accepted.getOutputStream().write("hello".getBytes());
            }
            // readAllBytes returns only at end of stream, so this relies on the server's close
            // passing through the proxy; the answer is the 200 response followed by "hello".
            String answer = new String(client.getInputStream().readAllBytes());
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("hello"));
        }
        assertTrue(logged(log, "lookup localhost: [127.0.0.1"));
        assertTrue(logged(log, "(uid " + Process.myUid() + " [" + LifecycleTest.PKG + "])"));
        assertFalse(ShadowVpnServiceNet.protectedSockets.isEmpty());

        // The system reports a new default network, then loses it.
        ConnectivityManager.NetworkCallback monitor = shadowOf(connectivity).getNetworkCallbacks().stream()
                .filter(callback -> callback.getClass().getName().startsWith(DefaultNetworkMonitor.class.getName()))
                .findFirst().get();
        Network next = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).setLinkProperties(next, loopback);
        monitor.onAvailable(next);
        // The VPN's underlying networks follow the monitor: set to the new network when it is
        // available, and null once it is lost.
        assertArrayEquals(new Network[] {next}, ShadowVpnServiceNet.underlyingNetworks);
        monitor.onLost(next);
        assertNull(ShadowVpnServiceNet.underlyingNetworks);
        // With no default network, the core logs an empty interface name and index -1.
        host.await("no default interface", () -> logged(log, "default interface:  (index -1"));
    }
}
