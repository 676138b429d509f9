/*
 * Turns libbox objects (connections, outbound groups and their items, log entries, status, and
 * network quality and STUN test updates) into lists and string-keyed maps that can be sent over
 * Flutter channels. Iterator inputs are walked to the end, skipping null elements, and each
 * element becomes one map. Nested values such as a group's items or a connection's chain are
 * turned into plain lists too. The single INSTANCE is used by the stream handlers.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.Text;
import com.lantatra.sing_box.core.UtilKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.text.StringsKt;

public final class Converters {
    /**
     * Holds no state, so one instance serves every caller.
     */
    public static final Converters INSTANCE = new Converters();

    private Converters() {
    }

    /**
     * Builds one flat map per connection; processName is the only derived field, and it is null
     * when process info is missing or every candidate is null or blank.
     */
    private Map<String, Object> connection(io.nekohasekai.libbox.Connection c) {
        // Prefer the first package name, then the process path, then the user name.
        String processName;
        {
            var processInfo = c.getProcessInfo();
            String name = null;
            if (processInfo != null) {
                // packageNames is turned into a list and only its first element is checked; a
                // blank first name falls through to the path even if later names are not blank.
                var packageName = CollectionsKt.firstOrNull(UtilKt.toList(processInfo.packageNames()));
                if (packageName != null && !StringsKt.isBlank(packageName))
                    name = packageName;
                if (name == null) {
                    var path = processInfo.getProcessPath();
                    // A blank path is treated like a missing one, so the user name can still be
                    // used.
                    if (path == null || StringsKt.isBlank(path))
                        path = null;
                    name = path;
                }
                if (name == null) {
                    var userName = processInfo.getUserName();
                    if (userName != null && !StringsKt.isBlank(userName))
                        name = userName;
                }
            }
            processName = name;
        }
        return MapsKt.mapOf(
                new Pair("id", c.getID()),
                new Pair("inbound", c.getInbound()),
                new Pair("inboundType", c.getInboundType()),
                new Pair("ipVersion", c.getIPVersion()),
                new Pair("network", c.getNetwork()),
                new Pair("source", c.getSource()),
                new Pair("destination", c.getDestination()),
                new Pair("domain", c.getDomain()),
                new Pair("protocol", c.getProtocol()),
                new Pair("user", c.getUser()),
                new Pair("fromOutbound", c.getFromOutbound()),
                new Pair("createdAt", c.getCreatedAt()),
                new Pair("closedAt", c.getClosedAt()),
                new Pair("uplink", c.getUplink()),
                new Pair("downlink", c.getDownlink()),
                new Pair("uplinkTotal", c.getUplinkTotal()),
                new Pair("downlinkTotal", c.getDownlinkTotal()),
                new Pair("rule", c.getRule()),
                new Pair("outbound", c.getOutbound()),
                new Pair("outboundType", c.getOutboundType()),
                new Pair("chain", UtilKt.toList(c.chain())),
                new Pair("processName", processName)
        );
    }

    /**
     * The items entry comes from items, which gives an empty list when getItems returns null.
     */
    private Map<String, Object> group(io.nekohasekai.libbox.OutboundGroup group) {
        return MapsKt.mapOf(
                new Pair("tag", group.getTag()),
                new Pair("type", group.getType()),
                new Pair("selectable", group.getSelectable()),
                new Pair("selected", group.getSelected()),
                new Pair("isExpand", group.getIsExpand()),
                new Pair("items", items(group.getItems()))
        );
    }

    /**
     * urlTestTime is multiplied by 1000 when positive, so 5 becomes 5000; zero or a negative value
     * is sent as 0. urlTestDelay is passed through unchanged.
     */
    private Map<String, Object> item(io.nekohasekai.libbox.OutboundGroupItem item) {
        return MapsKt.mapOf(
                new Pair("tag", item.getTag()),
                new Pair("type", item.getType()),
                new Pair("urlTestTime", item.getURLTestTime() > 0L ? item.getURLTestTime() * 1000L : 0L),
                new Pair("urlTestDelay", item.getURLTestDelay())
        );
    }

    /**
     * sortByDate is called on the passed object before iterating, so the list comes out in the
     * order that call leaves; ConnectionsStreamHandler calls this while holding its lock.
     */
    public List<Map<String, Object>> connections(io.nekohasekai.libbox.Connections c) {
        c.sortByDate();
        var iterator = c.iterator();
        var data = new ArrayList<Map<String, Object>>();
        while (iterator.hasNext()) {
            var item = iterator.next();
            // Null elements are skipped, so the result can be shorter than the number of elements
            // the iterator yields.
            if (item == null)
                continue;
            data.add(connection(item));
        }
        return data;
    }

    /**
     * Same loop as connections but without sorting, so groups keep the iterator's order.
     */
    public List<Map<String, Object>> groups(io.nekohasekai.libbox.OutboundGroupIterator iterator) {
        var data = new ArrayList<Map<String, Object>>();
        while (iterator.hasNext()) {
            var group = iterator.next();
            if (group == null)
                continue;
            data.add(group(group));
        }
        return data;
    }

    public List<Map<String, Object>> items(io.nekohasekai.libbox.OutboundGroupItemIterator iterator) {
        // A null iterator gives the shared EmptyList instance instead of a new list.
        if (iterator == null)
            return EmptyList.INSTANCE;
        var data = new ArrayList<Map<String, Object>>();
        while (iterator.hasNext()) {
            var item = iterator.next();
            if (item == null)
                continue;
            data.add(item(item));
        }
        return data;
    }

    public List<Map<String, Object>> logEntries(io.nekohasekai.libbox.LogIterator iterator) {
        // Keeps only the last 500 entries.
        var data = new ArrayDeque<Map<String, Object>>();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry == null)
                continue;
            // The oldest entry is removed before adding once 500 are held, so the deque never
            // grows past 500; 502 non-null entries end with the first two dropped.
            if (data.getSize() == 500)
                data.removeFirst();
            var message = entry.getMessage();
            // A null message is replaced before stripAnsi is called; level is passed as is.
            if (message == null)
                message = "";
            data.addLast(MapsKt.mapOf(
                    new Pair("level", entry.getLevel()),
                    new Pair("message", Text.INSTANCE.stripAnsi(message))
            ));
        }
        return CollectionsKt.toList(data);
    }

    /**
     * The fixed type "progress" lets a receiver tell these maps from result maps, which share most
     * keys; only progress maps carry phase and elapsedMs.
     */
    public Map<String, Object> networkQualityProgress(io.nekohasekai.libbox.NetworkQualityProgress progress) {
        return MapsKt.mapOf(
                new Pair("type", "progress"),
                new Pair("phase", progress.getPhase()),
                new Pair("downloadCapacity", progress.getDownloadCapacity()),
                new Pair("uploadCapacity", progress.getUploadCapacity()),
                new Pair("downloadRPM", progress.getDownloadRPM()),
                new Pair("uploadRPM", progress.getUploadRPM()),
                new Pair("idleLatencyMs", progress.getIdleLatencyMs()),
                new Pair("elapsedMs", progress.getElapsedMs()),
                new Pair("downloadCapacityAccuracy", progress.getDownloadCapacityAccuracy()),
                new Pair("uploadCapacityAccuracy", progress.getUploadCapacityAccuracy()),
                new Pair("downloadRPMAccuracy", progress.getDownloadRPMAccuracy()),
                new Pair("uploadRPMAccuracy", progress.getUploadRPMAccuracy())
        );
    }

    /**
     * Tagged "result" and, unlike the progress map, has no phase or elapsedMs.
     */
    public Map<String, Object> networkQualityResult(io.nekohasekai.libbox.NetworkQualityResult result) {
        return MapsKt.mapOf(
                new Pair("type", "result"),
                new Pair("downloadCapacity", result.getDownloadCapacity()),
                new Pair("uploadCapacity", result.getUploadCapacity()),
                new Pair("downloadRPM", result.getDownloadRPM()),
                new Pair("uploadRPM", result.getUploadRPM()),
                new Pair("idleLatencyMs", result.getIdleLatencyMs()),
                new Pair("downloadCapacityAccuracy", result.getDownloadCapacityAccuracy()),
                new Pair("uploadCapacityAccuracy", result.getUploadCapacityAccuracy()),
                new Pair("downloadRPMAccuracy", result.getDownloadRPMAccuracy()),
                new Pair("uploadRPMAccuracy", result.getUploadRPMAccuracy())
        );
    }

    /**
     * Values are passed through unchanged; no unit conversion is done here.
     */
    public Map<String, Object> status(io.nekohasekai.libbox.StatusMessage status) {
        return MapsKt.mapOf(
                new Pair("uplink", status.getUplink()),
                new Pair("downlink", status.getDownlink()),
                new Pair("uplinkTotal", status.getUplinkTotal()),
                new Pair("downlinkTotal", status.getDownlinkTotal()),
                new Pair("connectionsIn", status.getConnectionsIn()),
                new Pair("connectionsOut", status.getConnectionsOut()),
                new Pair("memory", status.getMemory()),
                new Pair("goroutines", status.getGoroutines()),
                new Pair("trafficAvailable", status.getTrafficAvailable())
        );
    }

    /**
     * Tagged "progress" like the network quality progress map, with phase plus the address,
     * latency and NAT fields.
     */
    public Map<String, Object> stunProgress(io.nekohasekai.libbox.STUNTestProgress progress) {
        return MapsKt.mapOf(
                new Pair("type", "progress"),
                new Pair("phase", progress.getPhase()),
                new Pair("externalAddr", progress.getExternalAddr()),
                new Pair("latencyMs", progress.getLatencyMs()),
                new Pair("natMapping", progress.getNATMapping()),
                new Pair("natFiltering", progress.getNATFiltering())
        );
    }

    /**
     * Result maps drop phase and add natTypeSupported.
     */
    public Map<String, Object> stunResult(io.nekohasekai.libbox.STUNTestResult result) {
        return MapsKt.mapOf(
                new Pair("type", "result"),
                new Pair("externalAddr", result.getExternalAddr()),
                new Pair("latencyMs", result.getLatencyMs()),
                new Pair("natMapping", result.getNATMapping()),
                new Pair("natFiltering", result.getNATFiltering()),
                new Pair("natTypeSupported", result.getNATTypeSupported())
        );
    }
}
