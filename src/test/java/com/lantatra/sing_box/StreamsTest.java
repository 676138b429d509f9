/*
 * Runs a real VPN session, with a config whose mixed inbound listens on loopback, and exercises
 * the command actions and the event streams against it. setUp starts a local HTTP server with
 * three paths, reserves a port for the proxy, starts a STUN responder thread and initializes a
 * Host. Tests attach to streams through listen() and collect their events, drive traffic through
 * CONNECT tunnels and wait on conditions with host.await. The table field, the server fields and
 * the STUN counters are shared between the test thread, the server threads and the responder
 * thread. tearDown cancels every stream before stopping the service.
 */
package com.lantatra.sing_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command-client actions and the live streams, on a running VPN with real traffic on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    /**
     * The streams cancelled in tearDown and opened together in the restart test; network_quality
     * and stun are cancelled on their own.
     */
    private static final String[] STREAMS = {"stats", "logs", "groups", "outbounds", "clash_mode", "connections", "notifications"};
    /**
     * The inbound tag holds ANSI color escape characters, so the tests show that a tag with
     * control characters comes back unchanged in connection rows.
     */
    private static final String TAG = "\u001b[32mmixed-in\u001b[0m";
    private Host host;
    private HttpServer web;
    /**
     * Found by binding port 0 and closing the socket, then written into the config as the
     * inbound's listen port.
     */
    private int proxyPort;
    /**
     * Set by body() when a write to the client fails, which shows that a cancelled download really
     * dropped its connection.
     */
    private final AtomicBoolean webBroken = new AtomicBoolean();
    private DatagramSocket stun;
    /**
     * When false the responder counts requests but sends no answer, so the STUN test waits without
     * a reply.
     */
    private volatile boolean stunAnswers = true;
    private final AtomicInteger stunRequests = new AtomicInteger();
    /**
     * The source port of the last answered STUN request, which the result's externalAddr must
     * echo.
     */
    private volatile int stunClient;
    /**
     * The connections stream's events, which row() searches; only the traffic test assigns it.
     */
    private List<Host.Reply> table;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. "/" sends one byte, "/big" 30 chunks of 64
        // KiB, and "/slow" 200 chunks 100 ms apart.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> body(ex, 1, 0));
        web.createContext("/big", ex -> body(ex, 30, 40));
        web.createContext("/slow", ex -> body(ex, 200, 100));
        // A cached pool lets a slow download run alongside other requests.
        web.setExecutor(Executors.newCachedThreadPool());
        web.start();
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        stun = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A daemon thread, so a responder blocked in receive cannot keep the JVM alive; closing
        // the socket in tearDown ends its loop.
        Thread responder = new Thread(this::answerStun);
        responder.setDaemon(true);
        responder.start();
        host = new Host();
        host.call("initialize", null);
    }

    @After
    public void tearDown() {
        // Streams are cancelled first so no events arrive while the service stops.
        for (String name : STREAMS) host.messenger.cancel("sing_box/" + name, null);
        host.messenger.cancel("sing_box/network_quality", null);
        host.messenger.cancel("sing_box/stun", null);
        if (!"disconnected".equals(host.call("getStatus", null).value)) stop();
        web.stop(0);
        stun.close();
    }

    @Test
    public void actionsRefuseWhileStoppedOnMissingArgumentsAndWhenTheCoreRefuses() {
        // A LinkedHashMap keeps insertion order, so the first five actions line up with the
        // refusals below.
        Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
        actions.put("selectOutbound", Map.of("groupTag", "proxy", "outboundTag", "nope"));
        actions.put("urlTest", Map.of("tag", "nope"));
        actions.put("setClashMode", Map.of("mode", "Nope"));
        actions.put("setGroupExpand", Map.of("groupTag", "nope", "expand", true));
        actions.put("closeConnection", Map.of("id", "nope"));
        actions.put("closeAllConnections", Map.of());
        actions.put("clearLogs", Map.of());
        for (String method : actions.keySet()) {
            // Each action fails with SERVICE_NOT_RUNNING before the service starts.
            assertEquals(method, "SERVICE_NOT_RUNNING", host.call(method, actions.get(method)).code);
        }
        start();
        String[] refusals = {"outbound not found in group proxy: nope", "outbound group not found: nope",
            "unknown clash mode: Nope", "outbound group not found: nope", "connection not found: nope"};
        int i = 0;
        // Only the first five actions have a refusal; closeAllConnections and clearLogs are
        // skipped because i has reached 5.
        for (String method : actions.keySet()) {
            if (i < refusals.length) assertEquals("error COMMAND_FAILED " + refusals[i++], call(method, actions.get(method)));
        }
        // A urltest group is not selectable, so selecting inside "auto" is refused even though
        // "web" is one of its members.
        assertEquals("error COMMAND_FAILED outbound group is not selectable: auto",
                call("selectOutbound", Map.of("groupTag", "auto", "outboundTag", "web")));
        // Once the service runs, a missing argument is reported as COMMAND_FAILED with the
        // argument's name.
        assertEquals("error COMMAND_FAILED Missing argument \"outboundTag\"", call("selectOutbound", Map.of("groupTag", "proxy")));
        assertEquals("error COMMAND_FAILED Missing argument \"mode\"", call("setClashMode", null));
    }

    @Test
    public void groupsOutboundsAndClashModeFollowTheActions() {
        start();
        List<Host.Reply> groups = listen("groups", null);
        List<Host.Reply> outbounds = listen("outbounds", null);
        List<Host.Reply> modes = listen("clash_mode", null);
        // Waits for the proxy group and for at least one mode event, since the three streams start
        // independently.
        host.await("groups", () -> named(last(groups), "proxy") != null && !modes.isEmpty());
        Map<?, ?> proxy = named(last(groups), "proxy");
        assertEquals("selector true direct false [direct, auto]", proxy.get("type") + " " + proxy.get("selectable")
                + " " + proxy.get("selected") + " " + proxy.get("isExpand") + " " + tags(proxy.get("items")));
        assertEquals("[proxy, auto, web, direct]", tags(last(outbounds)).toString());
        assertEquals("{modes=[Rule, Global, Direct, Bypass], current=Rule}", modes.get(0).value.toString());

        assertEquals("success null", call("selectOutbound", Map.of("groupTag", "proxy", "outboundTag", "auto")));
        assertEquals("success null", call("setGroupExpand", Map.of("groupTag", "proxy", "expand", true)));
        host.await("selected and expanded", () -> "auto".equals(named(last(groups), "proxy").get("selected"))
                && Boolean.TRUE.equals(named(last(groups), "proxy").get("isExpand")));

        // Rounded down to a whole second, because urlTestTime is checked to be a whole second in
        // milliseconds; 12345678 ms becomes 12345000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        assertEquals("success null", call("urlTest", Map.of("tag", "auto")));
        host.await("url test result", () -> number(named(last(outbounds), "web"), "urlTestDelay") > 0);
        Map<?, ?> tested = named(last(outbounds), "web");
        long time = number(tested, "urlTestTime");
        assertTrue(time + " ms", time % 1000 == 0 && time >= before && time <= System.currentTimeMillis());
        // The groups stream must show the same test result for "web" as the outbounds stream.
        host.await("groups show it", () -> tested.equals(named((List<?>) named(last(groups), "auto").get("items"), "web")));

        // A lowercase mode is accepted and reported as "Bypass".
        assertEquals("success null", call("setClashMode", Map.of("mode", "bypass")));
        host.await("mode", () -> "Bypass".equals(((Map<?, ?>) last(modes)).get("current")));
        assertEquals("{modes=[Rule, Global, Direct, Bypass], current=Bypass}", last(modes).toString());
    }

    @Test
    public void trafficShowsInStatsAndConnections() throws Exception {
        start();
        List<Host.Reply> stats = listen("stats", null);
        // Stored in table so that row() can find the tunnel's connection.
        List<Host.Reply> connections = table = listen("connections", null);
        host.await("first stats", () -> !stats.isEmpty() && !connections.isEmpty());
        Socket a = tunnel();
        byte[] get = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes();
        a.getOutputStream().write(get);
        // Connection: close makes the server end the response, so readAllBytes returns the whole
        // answer ending in the body "x".
        byte[] answer = a.getInputStream().readAllBytes();
        assertTrue(new String(answer).endsWith("x"));
        host.await("row totals", () -> row(a) != null && number(row(a), "downlinkTotal") == answer.length);
        // The row shows the target, the escaped tag, the inbound type, tcp, the direct outbound
        // and chain, no close time, and exactly the bytes of the GET sent upstream.
        assertEquals("127.0.0.1:" + web.getAddress().getPort() + " " + TAG + " mixed tcp direct [direct] 0 " + get.length,
                row(a).get("destination") + " " + row(a).get("inbound") + " " + row(a).get("inboundType") + " "
                + row(a).get("network") + " " + row(a).get("outbound") + " " + row(a).get("chain") + " "
                + row(a).get("closedAt") + " " + row(a).get("uplinkTotal"));
        host.await("stats totals", () -> number(last(stats), "uplinkTotal") == get.length
                && number(last(stats), "downlinkTotal") == answer.length && number(last(stats), "connectionsIn") == 1);
        assertTrue(stats.stream().anyMatch(e -> number(e.value, "downlink") > 0));
        assertTrue(stats.stream().anyMatch(e -> number(e.value, "uplink") > 0));
        int count = stats.size();
        // About 3.2 seconds should bring two to four new stats events, so stats come roughly once
        // a second.
        host.pump(3200);
        assertTrue("one per second: " + (stats.size() - count), stats.size() - count >= 2 && stats.size() - count <= 4);
        Map<?, ?> status = (Map<?, ?>) last(stats);
        assertTrue(status.toString(), number(status, "memory") > 0 && number(status, "goroutines") > 0);

        List<Socket> open = new ArrayList<>();
        // Four tunnels opened at once must cause at most two connection updates within 1.2
        // seconds, so updates are batched rather than sent one per connection.
        for (int i = 0; i < 4; i++) open.add(tunnel());
        count = connections.size();
        host.pump(1200);
        assertTrue("sends: " + (connections.size() - count), connections.size() - count <= 2);
        host.await("four open rows", () -> open.stream().allMatch(s -> row(s) != null));
        String id = (String) row(open.get(0)).get("id");
        assertEquals("success null", call("closeConnection", Map.of("id", id)));
        // closeConnection ends the tunnel: the next read sees end of stream or an error instead of
        // timing out.
        assertTrue(closed(open.get(0)));
        host.await("closed row", () -> row(open.get(0)) == null || number(row(open.get(0)), "closedAt") > 0);
        // Closing one connection leaves the others open.
        assertEquals(0, number(row(open.get(1)), "closedAt"));
        assertEquals("success null", call("closeAllConnections", Map.of()));
        for (Socket s : open) assertTrue(closed(s));
        // After closeAllConnections every row has a close time, and the stats show no open inbound
        // connections.
        host.await("no open row", () -> ((List<?>) last(connections)).stream().allMatch(r -> number(r, "closedAt") > 0)
                && number(last(stats), "connectionsIn") == 0);
        stop();
        // After stop the connections stream ends with an empty table.
        host.await("empty table", () -> ((List<?>) last(connections)).isEmpty());
    }

    @Test
    public void logsArriveInBatches() throws Exception {
        // Listening before start, so the first logs batch is marked reset.
        List<Host.Reply> logs = listen("logs", null);
        start();
        String listening = "inbound mixed[mixed-in] listening at 127.0.0.1:" + proxyPort;
        host.await("inbound line", () -> messages(logs, 0).contains(listening));
        assertTrue(logs.stream().anyMatch(r -> r.value.toString().equals("{type=defaultLevel, level=5}")));
        assertEquals(true, logs.stream().map(r -> (Map<?, ?>) r.value).filter(m -> m.get("type").equals("logs")).findFirst().get().get("reset"));

        // Only events after this mark count when looking for the reset that clearLogs causes.
        int mark = logs.size();
        assertEquals("success null", call("clearLogs", null));
        host.await("reset", () -> logs.stream().skip(mark).anyMatch(r -> Boolean.TRUE.equals(((Map<?, ?>) r.value).get("reset"))));
        // A listener attached after clearLogs gets a fresh batch that no longer holds the earlier
        // inbound line.
        List<Host.Reply> again = listen("logs", null);
        host.await("batch", () -> again.size() > 1);
        assertFalse(messages(again, 0).contains(listening));

        int before = again.size();
        String line = null;
        // Each plain GET is refused by the mixed inbound and logs one line; 700 of them overflow a
        // single batch.
        for (int i = 0; i < 700; i++) {
            try (Socket s = new Socket("127.0.0.1", proxyPort)) {
                s.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
                s.getInputStream().readAllBytes();
                line = "connection from 127.0.0.1:" + s.getLocalPort() + ": only CONNECT is served: GET";
            }
        }
        String newest = line;
        host.await("newest line", () -> messages(again, before).contains(newest));
        int biggest = again.stream().skip(before).mapToInt(r -> entries(r).size()).max().getAsInt();
        // The largest batch holds exactly 500 entries, so a burst is split into batches of at most
        // 500.
        assertEquals(500, biggest);

        stop();
        int stopped = again.size();
        // After a restart the logs stream sends a reset again, without a new listen.
        start();
        host.await("reset after reconnect", () -> again.stream().skip(stopped).anyMatch(r -> Boolean.TRUE.equals(
                ((Map<?, ?>) r.value).get("reset"))));
    }

    @Test
    public void notificationsArriveAsMaps() {
        List<Host.Reply> notes = listen("notifications", null);
        start();
        // One notification comes when the service starts and one after reload.
        assertEquals("success null", host.call("reload", null).toString());
        host.await("two notifications", () -> notes.size() == 2);
        String version = (String) host.call("getSingBoxVersion", null).value;
        for (int i = 0; i < 2; i++) {
            Map<?, ?> note = (Map<?, ?>) notes.get(i).value;
            assertEquals("service Service 1 Service " + (i == 0 ? "started " : "reloaded ") + version
                    + " 1 inbounds, 4 outbounds, 2 groups, 1 rules", note.get("identifier") + " " + note.get("typeName")
                    + " " + note.get("typeId") + " " + note.get("title") + " " + note.get("subtitle") + " " + note.get("body"));
        }
    }

    @Test
    public void networkQualityAndStunRunDirectlyAndThroughTheCore() {
        String big = "http://127.0.0.1:" + web.getAddress().getPort() + "/big";
        String server = "127.0.0.1:" + stun.getLocalPort();
        // Both tests run first without the service and then through it, and must give the same
        // kind of results.
        for (boolean running : new boolean[] {false, true}) {
            if (running) start();
            List<Host.Reply> quality = finished("network_quality", Map.of("configUrl", big, "maxRuntimeSeconds", 10));
            // The last event is the end marker, so the result is the one before it.
            Map<?, ?> result = (Map<?, ?>) quality.get(quality.size() - 2).value;
            // The "/big" body is 30 × 65536 = 1966080 bytes. The reported capacity must lie
            // between that number and eight times it.
            long bytes = 30 * 65536;
            assertEquals("result 2", result.get("type") + " " + result.get("downloadCapacityAccuracy"));
            assertTrue(result.toString(), number(result, "downloadCapacity") > bytes && number(result, "downloadCapacity") < bytes * 8
                    && number(result, "idleLatencyMs") > 0);
            assertEquals("progress 0", progress(quality, 0));
            // The last progress event, phase 1, comes just before the result.
            assertEquals("progress 1", progress(quality, quality.size() - 3));

            List<Host.Reply> stunTest = finished("stun", Map.of("server", server));
            // STUN gives four events: progress 0, a progress event carrying the latency, the
            // result and the end marker.
            assertEquals(4, stunTest.size());
            assertEquals("{type=result, externalAddr=127.0.0.1:" + stunClient + ", latencyMs=" + number(stunTest.get(1).value,
                    "latencyMs") + ", natMapping=0, natFiltering=0, natTypeSupported=false}", stunTest.get(2).value.toString());
            assertEquals("progress 0", progress(stunTest, 0));
        }
        // An unknown outboundTag ends the STUN stream with COMMAND_FAILED and then the end marker.
        assertEquals("[error COMMAND_FAILED outbound not found: nope, end]",
                finished("stun", Map.of("server", server, "outboundTag", "nope")).toString());
        // The "/slow" body takes about 20 seconds, so cancelling during the download must drop the
        // connection, which sets webBroken.
        List<Host.Reply> slow = listen("network_quality", Map.of("configUrl", big.replace("big", "slow")));
        host.await("progress", () -> !slow.isEmpty());
        host.messenger.cancel("sing_box/network_quality", null);
        int events = slow.size();
        host.await("download stopped", webBroken::get);
        stop();
        // A URL with an unsupported scheme is refused with COMMAND_FAILED.
        assertEquals("[error COMMAND_FAILED unsupported URL: ftp://127.0.0.1/, end]",
                finished("network_quality", Map.of("configUrl", "ftp://127.0.0.1/")).toString());
        // With the responder silent, the client retries on its own. After cancel, no request may
        // follow within 1.6 seconds, and no further event may arrive on this or the cancelled
        // download stream.
        stunAnswers = false;
        int seen = stunRequests.get();
        List<Host.Reply> silent = listen("stun", Map.of("server", server));
        host.await("request", () -> stunRequests.get() > seen && !silent.isEmpty());
        int requests = stunRequests.get();
        host.messenger.cancel("sing_box/stun", null);
        host.pump(1600);
        assertEquals(requests, stunRequests.get());
        assertEquals(1, silent.size());
        assertEquals(events, slow.size());
    }

    @Test
    public void streamsWaitForTheServiceRestartOnListenAndStopOnCancel() throws Exception {
        Map<String, List<Host.Reply>> first = new LinkedHashMap<>();
        // Streams opened before start get nothing while the service is stopped, then wait for it
        // and begin once it is connected.
        for (String name : STREAMS) first.put(name, listen(name, null));
        host.pump(1500);
        assertEquals("[[], [], [], [], [], [], []]", first.values().toString());
        start();
        host.await("every stream", () -> first.values().stream().noneMatch(List::isEmpty));
        Map<String, List<Host.Reply>> second = new LinkedHashMap<>();
        Map<String, Integer> sizes = new LinkedHashMap<>();
        for (String name : STREAMS) {
            sizes.put(name, first.get(name).size());
            // A second listen on the same channel takes over; the earlier lists must stay the size
            // they had.
            second.put(name, listen(name, null));
        }
        host.call("reload", null);
        // The restarted logs stream begins with the defaultLevel event and then a logs batch.
        host.await("every stream again", () -> second.values().stream().noneMatch(List::isEmpty) && second.get("logs").size() > 1);
        assertEquals("[defaultLevel, logs]", "[" + ((Map<?, ?>) second.get("logs").get(0).value).get("type") + ", "
                + ((Map<?, ?>) second.get("logs").get(1).value).get("type") + "]");
        host.await("modes again", () -> second.get("clash_mode").stream().anyMatch(r -> r.value.toString().startsWith("{modes=[Rule")));
        // Only the reload notification reaches the new listener.
        assertEquals(1, second.get("notifications").size());
        for (String name : STREAMS) {
            assertEquals(name, (int) sizes.get(name), first.get(name).size());
            // Each stream is cancelled here, and the actions, traffic and reload below must then
            // add no event to any list.
            host.messenger.cancel("sing_box/" + name, null);
            sizes.put(name, second.get(name).size());
        }
        call("setClashMode", Map.of("mode", "Global"));
        call("selectOutbound", Map.of("groupTag", "proxy", "outboundTag", "auto"));
        tunnel().close();
        host.call("reload", null);
        host.pump(1500);
        for (String name : STREAMS) assertEquals(name, (int) sizes.get(name), second.get(name).size());
    }

    // ---- helpers ----

    private String config() {
        return ("{'log':{'level':'debug'},'inbounds':[{'type':'mixed','tag':'" + TAG.replace("\u001b", "\\u001b")
                + "','listen':'127.0.0.1','listen_port':" + proxyPort + "}],'outbounds':["
                + "{'type':'selector','tag':'proxy','outbounds':['direct','auto'],'default':'direct'},"
                + "{'type':'urltest','tag':'auto','outbounds':['web']},"
                + "{'type':'http','tag':'web','server':'127.0.0.1','server_port':" + web.getAddress().getPort() + "},"
                + "{'type':'direct','tag':'direct'}],'route':{'rules':[{'clash_mode':'Bypass','outbound':'direct'}]}}")
                .replace('\'', '"');
    }

    private void start() {
        // The VPN permission must already be granted; the session cannot start without it.
        assertEquals("success true", host.call("requestVpnPermission", null).toString());
        assertEquals("success null", host.call("start", Map.of("config", config())).toString());
        // start returns before the service connects, so the status is polled until it reports
        // connected.
        host.await("connected", () -> "connected".equals(host.call("getStatus", null).value));
    }

    private void stop() {
        host.call("stop", null);
        host.await("disconnected", () -> "disconnected".equals(host.call("getStatus", null).value));
    }

    private String call(String method, Object arguments) {
        return host.call(method, arguments).toString();
    }

    private List<Host.Reply> listen(String name, Object arguments) {
        return host.listen("sing_box/" + name, arguments);
    }

    /**
     * Collects a stream until it ends with an "end" event, then cancels the channel so the next
     * listen starts fresh.
     */
    private List<Host.Reply> finished(String name, Object arguments) {
        List<Host.Reply> events = listen(name, arguments);
        host.await(name + " end", () -> !events.isEmpty() && events.get(events.size() - 1).kind.equals("end"));
        host.messenger.cancel("sing_box/" + name, null);
        return events;
    }

    private static String progress(List<Host.Reply> events, int index) {
        Map<?, ?> event = (Map<?, ?>) events.get(index).value;
        return event.get("type") + " " + event.get("phase");
    }

    private static Object last(List<Host.Reply> events) {
        return events.isEmpty() ? null : events.get(events.size() - 1).value;
    }

    private static long number(Object map, String key) {
        // Numbers may come as Integer or Long, so they are read through Number.
        return ((Number) ((Map<?, ?>) map).get(key)).longValue();
    }

    private static Map<?, ?> named(Object list, String tag) {
        if (list == null) return null;
        for (Object item : (List<?>) list) if (tag.equals(((Map<?, ?>) item).get("tag"))) return (Map<?, ?>) item;
        return null;
    }

    private static List<Object> tags(Object list) {
        List<Object> tags = new ArrayList<>();
        for (Object item : (List<?>) list) tags.add(((Map<?, ?>) item).get("tag"));
        return tags;
    }

    private static List<?> entries(Host.Reply batch) {
        Object entries = ((Map<?, ?>) batch.value).get("entries");
        // A batch without entries, such as a reset, counts as an empty list.
        return entries == null ? List.of() : (List<?>) entries;
    }

    private static List<Object> messages(List<Host.Reply> logs, int from) {
        List<Object> messages = new ArrayList<>();
        for (Host.Reply r : logs.subList(from, logs.size())) for (Object e : entries(r)) messages.add(((Map<?, ?>) e).get("message"));
        return messages;
    }

    /** The connections stream's newest row for the tunnel opened by this socket. */
    private Map<?, ?> row(Socket socket) {
        Object rows = last(table);
        // Rows are matched by source address, which is the tunnel socket's local port on
        // 127.0.0.1.
        if (rows != null) for (Object r : (List<?>) rows) if (((Map<?, ?>) r).get("source").equals("127.0.0.1:" + socket.getLocalPort())) return (Map<?, ?>) r;
        return null;
    }

    private Socket tunnel() throws IOException {
        Socket s = new Socket("127.0.0.1", proxyPort);
        // Reads then fail after 10 seconds instead of blocking, which closed() treats as still
        // open.
        s.setSoTimeout(10000);
        s.getOutputStream().write(("CONNECT 127.0.0.1:" + web.getAddress().getPort() + " HTTP/1.1\r\n\r\n").getBytes());
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        while (!head.toString().endsWith("\r\n\r\n")) head.write(in.read());
        assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 200"));
        return s;
    }

    private static boolean closed(Socket s) {
        try {
            // End of stream (-1) or a reset connection means closed; a timeout means the peer is
            // still holding it open.
            return s.getInputStream().read() == -1;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    private void body(HttpExchange ex, int chunks, long pauseMs) throws IOException {
        // The single-byte reply has a fixed length of 1; length 0 makes the other replies chunked,
        // sending one 64 KiB chunk at a time.
        ex.sendResponseHeaders(200, chunks == 1 ? 1 : 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(chunks == 1 ? new byte[] {'x'} : new byte[65536]);
                out.flush();
                // The pause follows each chunk; the sleep's InterruptedException, like a failed
                // write, is reported through webBroken.
                Thread.sleep(pauseMs);
            }
        } catch (IOException | InterruptedException e) {
            webBroken.set(true);
        }
        ex.close();
    }

    /** A STUN binding responder: answers with the sender's address as XOR-MAPPED-ADDRESS. */
    private void answerStun() {
        // 1500 bytes fit any request the STUN client sends here.
        byte[] buf = new byte[1500];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                stun.receive(p);
                // Counted before the stunAnswers check, so the silent test can see retries that
                // get no answer.
                stunRequests.incrementAndGet();
                if (!stunAnswers) continue;
                stunClient = p.getPort();
                // The 32-byte reply is a 20-byte header and one 12-byte attribute. The header has
                // the binding success type, body length 12, and the request's bytes 4 to 19 copied
                // back, which carry its cookie and transaction id. The attribute holds the family
                // and the sender's port and IPv4 loopback address, each XOR-ed with the cookie.
                ByteBuffer r = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12).put(buf, 4, 16)
                        .putShort((short) 0x0020).putShort((short) 8).putShort((short) 1)
                        .putShort((short) (p.getPort() ^ 0x2112)).putInt(0x7f000001 ^ 0x2112A442);
                stun.send(new DatagramPacket(r.array(), 32, p.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed
        }
    }
}
