/*
 * Streams the proxy's clash mode state to a Flutter event sink, sending a map with the known mode
 * list and the current mode each time the session reports either one.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlinx.coroutines.CoroutineScope;

public final class ClashModeStreamHandler extends CommandStreamHandler {

    public ClashModeStreamHandler(CoroutineScope scope) {
        super(scope);
    }

    @Override
    public CommandSession createSession() {
        return new CommandSession(3, true) {
            // Starts empty, so a mode change reported before the initialize callback goes out with
            // an empty list.
            private volatile List<String> modes = EmptyList.INSTANCE;

            @Override
            public void onClashMode(String mode) {
                ClashModeStreamHandler.this.getSink().success(MapsKt.mapOf(
                        new Pair("modes", modes),
                        new Pair("current", mode)
                ));
            }

            @Override
            public void onInitializeClashMode(List<String> modes, String current) {
                // Stored before sending so that later mode-only updates can resend the same list.
                this.modes = modes;
                ClashModeStreamHandler.this.getSink().success(MapsKt.mapOf(
                        new Pair("modes", modes),
                        new Pair("current", current)
                ));
            }
        };
    }
}
