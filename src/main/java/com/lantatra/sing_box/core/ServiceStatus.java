/*
 * Lists the four service states, each with the token getWire returns: Stopped is "disconnected",
 * Starting is "connecting", Started is "connected" and Stopping is "disconnecting". getEntries
 * returns a value built once from values() when the class loads.
 */
package com.lantatra.sing_box.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The service status, each with its on-wire token.
 */
public enum ServiceStatus {
    Stopped("disconnected"),
    Starting("connecting"),
    Started("connected"),
    Stopping("disconnecting");
    private static final EnumEntries<ServiceStatus> entries = EnumEntriesKt.enumEntries(values());

    /**
     * The on-wire status token.
     */
    private final String wire;

    ServiceStatus(String wire) {
        this.wire = wire;
    }

    public String getWire() {
        return this.wire;
    }

    public static EnumEntries<ServiceStatus> getEntries() {
        return entries;
    }
}
