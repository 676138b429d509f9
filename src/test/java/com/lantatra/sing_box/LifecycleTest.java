/*
 * Robolectric tests that drive the sing_box plug-in through a Host, which answers each call while
 * it runs the main looper and starts the services the app asks for. Each test initializes the
 * plug-in, calls start, stop, reload and the getters on the "sing_box" channel, and checks the
 * answers against the shared ServiceState, the TUN that ShadowVpnServiceBuilder recorded, the
 * notifications and the core's own log. One test instance holds one Host and one free port, and
 * the mixed inbound of every config listens on that port. The @After step stops any run a test
 * leaves behind, so each test begins disconnected with no services.
 */
package com.lantatra.sing_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.lantatra.sing_box.core.Paths;
import com.lantatra.sing_box.core.ServiceSettings;
import com.lantatra.sing_box.core.ServiceState;
import com.lantatra.sing_box.service.DefaultNetworkMonitor;
import com.lantatra.sing_box.service.ServiceNotification;
import com.lantatra.sing_box.service.SingBoxVpnService;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LogIterator;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import robolectric.tun.ShadowVpnServiceBuilder;

/** The VPN's lifecycle as the app drives it: start, stop, reload, state, notification, revoke, idle. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    static final String PKG = "dev.airport.airport_mobile";
    static final String DNS = "'dns':{'servers':[{'tag':'l','address':'local'}]},";
    /**
     * Picked once per instance; tests connect to it to prove that the core is listening, or no
     * longer is.
     */
    final int port = freePort();
    Host host;

    /**
     * Lets configs be written with single quotes: {'a':1} becomes {"a":1}. No value may then hold
     * an apostrophe.
     */
    static String json(String text) {
        return text.replace('\'', '"');
    }

    /** A config with a tun inbound (auto_route and the given fields), a mixed inbound on `port`, and more at the top. */
    String config(String tun, String more) {
        // The tun fields follow auto_route, and more goes before "inbounds", so a non-empty more
        // must end in a comma, as DNS does.
        return json("{'log':{'level':'debug'}," + more + "'inbounds':[{'type':'tun','auto_route':true," + tun + "},"
                + "{'type':'mixed','tag':'m','listen_port':" + port + "}],'outbounds':[{'type':'direct','tag':'direct'}]}");
    }

    /**
     * The same text on every call, so a test can compare it with getLastConfig as a string.
     */
    String basic() {
        return config("'address':'172.19.0.1/30'", DNS);
    }

    static int freePort() {
        // Port 0 makes the system choose a free loopback port; the socket is closed again so that
        // the core can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    Host init(Map<String, Object> android) {
        // Kept in the field so that stopLeftOver can stop what this test started.
        host = new Host();
        // A null android sends null arguments; otherwise the options go under the "android" key.
        host.call("initialize", android == null ? null : Map.of("android", android));
        return host;
    }

    Object call(String method, Object arguments) {
        Host.Reply reply = host.call(method, arguments);
        // Success gives its value and an error gives its code, so one assert fits either case. A
        // notImplemented reply has no code and so reads as null, like a success with no value.
        return reply.kind.equals("success") ? reply.value : reply.code;
    }

    String status() {
        return (String) host.call("getStatus", null).value;
    }

    void startVpn(String config) {
        // Host agrees on the consent screen unless consent is false.
        assertEquals(true, call("requestVpnPermission", null));
        assertNull(call("start", Map.of("config", config)));
        host.await("connected", () -> "connected".equals(status()));
    }

    void awaitStopped() {
        // Both must hold: the status can turn disconnected before Host has destroyed the service.
        host.await("disconnected", () -> "disconnected".equals(status()) && host.services.isEmpty());
    }

    SingBoxVpnService service() {
        // Takes the first service Host runs; the tests only call it while the VPN is running.
        return (SingBoxVpnService) host.services.values().iterator().next().get();
    }

    long generation() {
        return ServiceState.INSTANCE.getCurrent().getGeneration();
    }

    /** The core's log from now on, read as a command client of the core does. */
    static List<String> coreLog() throws Exception {
        List<String> lines = new ArrayList<>();
        CommandClientOptions options = new CommandClientOptions();
        options.addCommand(0);
        // A dynamic proxy implements the handler; every method but writeLogs is ignored and
        // returns null. The returned list keeps filling from the core's threads after this
        // returns.
        Libbox.newCommandClient((CommandClientHandler) Proxy.newProxyInstance(LifecycleTest.class.getClassLoader(),
                new Class<?>[] {CommandClientHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("writeLogs")) {
                        // The same list is read and cleared under this lock by logged and by the
                        // idle test.
                        synchronized (lines) {
                            for (LogIterator it = (LogIterator) args[0]; it.hasNext(); ) lines.add(it.next().getMessage());
                        }
                    }
                    return null;
                }), options).connect();
        return lines;
    }

    static boolean logged(List<String> log, String text) {
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    @After
    public void stopLeftOver() {
        // host is null when a test failed before init.
        if (host == null) return;
        // A test may leave services held back; a stop needs them run to finish.
        host.startServices = true;
        if (!"disconnected".equals(status())) host.call("stop", null);
        awaitStopped();
    }

    @Test
    public void startChecksTheConfigAndConsentThenRunsTheTunOfItsConfig() {
        init(null);
        assertNull(call("getStartedAt", null));
        assertEquals("INVALID_CONFIG", call("start", Map.of("config", "{\"inbounds\":")));
        assertEquals("PERMISSION_DENIED", call("start", Map.of("config", basic())));
        assertNull(call("getLastConfig", null));

        String first = config("'address':['172.19.0.1/30','fdfe:dcba:9876::1/126'],'mtu':1400,"
                + "'route_exclude_address':['10.0.0.0/8'],'include_package':['" + PKG + "','com.example.gone'],"
                + "'exclude_package':['com.example.other'],"
                + "'platform':{'http_proxy':{'enabled':true,'server':'127.0.0.1','server_port':" + port + "}}", DNS);
        // Taken before start so that startedAt can be bounded on both sides.
        long before = System.currentTimeMillis();
        assertEquals(true, call("requestVpnPermission", null));
        assertNull(call("start", Map.of("config", first, "disableMemoryLimit", true)));
        assertEquals("connecting", status());
        host.await("connected", () -> "connected".equals(status()));
        long startedAt = (Long) call("getStartedAt", null);
        assertTrue(startedAt >= before && startedAt <= System.currentTimeMillis());
        assertEquals(first, call("getLastConfig", null));
        // disableMemoryLimit is kept in ServiceSettings, not only used for this run.
        assertTrue(new ServiceSettings(host.app).getDisableMemoryLimit());

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        assertEquals(List.of("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses);
        assertEquals(1400, tun.mtu);
        // auto_route with no route_address routes everything, IPv4 and IPv6.
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("10.0.0.0/8"), tun.excludedRoutes);
        assertEquals(List.of("172.19.0.2", "fdfe:dcba:9876:0:0:0:0:2"), tun.dnsServers);
        assertEquals(List.of(PKG), tun.allowedApplications);
        assertEquals(List.of(), tun.disallowedApplications);
        assertEquals("127.0.0.1:" + port, tun.httpProxy.getHost() + ":" + tun.httpProxy.getPort());

        // A start while running reloads: same run, a new TUN from the new config.
        long generation = generation();
        // No DNS, no platform proxy and a route_address, so the next TUN has one route, no DNS
        // servers and no HTTP proxy. Excluding PKG leaves allowed apps empty.
        String second = config("'address':'172.19.0.1/30','route_address':'192.168.1.0/24',"
                + "'exclude_package':['" + PKG + "','com.example.gone']", "");
        assertNull(call("start", Map.of("config", second)));
        assertEquals(generation + 1, generation());
        // A reload keeps the run's start time.
        assertEquals(startedAt, call("getStartedAt", null));
        tun = ShadowVpnServiceBuilder.established;
        assertEquals(List.of("192.168.1.0/24"), tun.routes);
        assertEquals(List.of(), tun.dnsServers);
        assertEquals(List.of(), tun.allowedApplications);
        assertEquals(List.of(PKG), tun.disallowedApplications);
        assertNull(tun.httpProxy);
    }

    @Test
    public void stopTearsDownAndAStopBeforeTheServiceRunsIsHonouredByIt() throws Exception {
        init(null);
        startVpn(basic());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getNotification(ServiceNotification.NOTIFICATION_ID) != null);
        // Shows that the mixed inbound accepts connections before the stop.
        new Socket("127.0.0.1", port).close();

        assertNull(call("stop", null));
        awaitStopped();
        // After the stop the TUN descriptor is closed, the port refuses, the command server is
        // gone, the network monitor and its callbacks are cleared and the notification is removed.
        assertThrows(IllegalStateException.class, tun.tun::getFd);
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        assertThrows(Exception.class, () -> Libbox.newStandaloneCommandClient().clearLogs());
        assertNull(DefaultNetworkMonitor.INSTANCE.getDefaultNetwork());
        assertTrue(shadowOf(host.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertNull(shadowOf(notifications).getNotification(ServiceNotification.NOTIFICATION_ID));

        // The start command is still on its way when the app stops: the service must not run the core.
        ShadowVpnServiceBuilder.established = null;
        // The start command stays queued, so the stop arrives before the service has run.
        host.startServices = false;
        assertNull(call("start", Map.of("config", basic())));
        assertNull(call("stop", null));
        assertEquals("disconnected", status());
        host.startServices = true;
        host.pump(300);
        awaitStopped();
        assertNull(ShadowVpnServiceBuilder.established);
        // A normal start still works afterwards.
        startVpn(basic());
    }

    @Test
    public void reloadChecksStateAndConfigThenReloadsTheCore() {
        init(null);
        assertEquals("SERVICE_NOT_RUNNING", call("reload", null));
        startVpn(basic());
        long generation = generation();

        assertEquals("INVALID_CONFIG", call("reload", Map.of("config", "[1]")));
        assertEquals(basic(), call("getLastConfig", null));
        String other = config("'address':'172.20.0.1/30'", "");
        assertNull(call("reload", Map.of("config", other)));
        assertEquals(other, call("getLastConfig", null));
        assertEquals(List.of("172.20.0.1/30"), ShadowVpnServiceBuilder.established.addresses);
        // No config reuses the saved one. Two successful reloads give generation + 2; the refused
        // one does not count.
        assertNull(call("reload", null));
        assertEquals(generation + 2, generation());

        // The core can't open the TUN of this one: none of its apps is visible.
        Host.Reply failed = host.call("reload", Map.of("config", config("'address':'172.20.0.1/30','include_package':'com.example.gone'", "")));
        assertEquals("START_FAILED", failed.code);
        awaitStopped();
        assertTrue(ServiceState.INSTANCE.getCurrent().getError().contains("none of the include_package apps"));
    }

    @Test
    public void lastConfigIsTheSavedOneOrNull() {
        init(null);
        assertNull(call("getLastConfig", null));
        Paths.INSTANCE.writeLastConfig(host.app, "{}");
        assertEquals("{}", call("getLastConfig", null));
        // A saved config of only whitespace reads as none.
        Paths.INSTANCE.writeLastConfig(host.app, " \n");
        assertNull(call("getLastConfig", null));
    }

    @Test
    public void statusStreamSendsTheStateAtOnceThenEachChange() {
        init(null);
        List<Host.Reply> events = host.listen("sing_box/status", null);
        // The first event is the current state, already there when listen returns.
        assertEquals(ServiceState.INSTANCE.getCurrent().toMap(), events.get(0).value);
        startVpn(basic());
        Long startedAt = (Long) call("getStartedAt", null);
        host.call("stop", null);
        awaitStopped();

        List<Object> statuses = new ArrayList<>();
        List<Object> starts = new ArrayList<>();
        for (Host.Reply event : events) {
            statuses.add(((Map<?, ?>) event.value).get("status"));
            starts.add(((Map<?, ?>) event.value).get("startedAt"));
        }
        assertEquals(List.of("disconnected", "connecting", "connected", "disconnecting", "disconnected"), statuses);
        // Only the connected event carries startedAt.
        assertEquals(java.util.Arrays.asList(null, null, startedAt, null, null), starts);
        assertNull(((Map<?, ?>) events.get(4).value).get("error"));
    }

    static String content(NotificationManager manager) {
        Notification shown = shadowOf(manager).getNotification(ServiceNotification.NOTIFICATION_ID);
        // String.valueOf turns missing text into "null", so a wait on content keeps polling
        // instead of failing.
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationFollowsTheOptionsShowsTrafficWhileTheScreenIsOnAndStops() throws Exception {
        init(Map.of("notificationTitle", "Airport VPN", "notificationContent", "Protected", "notificationIcon", "no_such_icon",
                "stopActionTitle", "Disconnect", "notificationChannelId", "vpn", "showTrafficInNotification", true));
        List<Host.Reply> coreNotifications = host.listen("sing_box/notifications", null);
        PowerManager power = host.app.getSystemService(PowerManager.class);
        // With the screen off the content shows only the configured text.
        shadowOf(power).setIsInteractive(false);
        startVpn(basic());
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        host.pump(1500);
        Notification shown = shadowOf(manager).getNotification(ServiceNotification.NOTIFICATION_ID);
        assertEquals("vpn", shown.getChannelId());
        assertEquals("Airport VPN", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Protected", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_lock_lock, shown.getSmallIcon().getResId());
        assertEquals("Disconnect", shown.actions[0].title);

        // The screen goes on: the content gets the rates of the core's status, also of real traffic.
        shadowOf(power).setIsInteractive(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // With the screen on the rates are appended, zero while there is no traffic.
        host.await("the rates", () -> content(manager).matches("Protected · ↑ 0 B/s  ↓ 0 B/s"));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket client = new Socket("127.0.0.1", port)) {
            new Thread(() -> {
                try (Socket accepted = server.accept()) {
                    accepted.getOutputStream().write(new byte[300_000]);
                } catch (IOException ignored) {
                    // The test fails on the rate.
                }
            }).start();
            // The client uses the mixed inbound as an HTTP proxy; CONNECT tunnels it to the local
            // server, which sends 300000 bytes.
            client.getOutputStream().write(("CONNECT 127.0.0.1:" + server.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
            // Drains the download so the core counts it and the download rate turns non-zero in
            // KB/s.
            new Thread(() -> {
                try {
                    client.getInputStream().readAllBytes();
                } catch (IOException ignored) {
                    // The test fails on the rate.
                }
            }).start();
            host.await("a download rate", () -> content(manager).matches("Protected · ↑ .+/s  ↓ [1-9].* KB/s"));
        }

        // The core's own notification is posted under tag "service" with id 1 and is also sent on
        // the sing_box/notifications stream.
        Notification core = shadowOf(manager).getNotification("service", 1);
        assertEquals("sing_box_core_1", core.getChannelId());
        assertEquals("Service started", core.extras.getString(Notification.EXTRA_TITLE));
        host.await("core notification", () -> !coreNotifications.isEmpty());
        assertEquals("Service started", ((Map<?, ?>) coreNotifications.get(0).value).get("title"));

        // Sending the stop action's intent ends the run as a stop call would.
        shown.actions[0].actionIntent.send();
        awaitStopped();
        assertNull(shadowOf(manager).getNotification(ServiceNotification.NOTIFICATION_ID));
    }

    @Test
    public void revokingStopsWithItsErrorAndIdleModePausesAndWakesTheCore() throws Exception {
        init(null);
        startVpn(basic());
        // Started after connecting, so it holds only lines logged from here on.
        List<String> log = coreLog();
        PowerManager power = host.app.getSystemService(PowerManager.class);
        shadowOf(power).setIsDeviceIdleMode(true);
        host.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        host.await("paused", () -> logged(log, "service paused"));
        // Cleared so the wake check sees only lines logged after the pause.
        synchronized (log) {
            log.clear();
        }
        shadowOf(power).setIsDeviceIdleMode(false);
        host.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        host.await("woken", () -> logged(log, "service woken"));

        // Called as the system would when the user revokes the VPN; the run stops and records that
        // error.
        service().onRevoke();
        awaitStopped();
        assertEquals("android: VPN permission revoked", ServiceState.INSTANCE.getCurrent().getError());
    }
}
