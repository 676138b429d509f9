/*
 * Streams outbound groups to Flutter: the CommandSession built by createSession converts each
 * OutboundGroupItemIterator with Converters.items and sends the result through the sink inherited
 * from CommandStreamHandler.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;

import io.nekohasekai.libbox.OutboundGroupItemIterator;

import kotlinx.coroutines.CoroutineScope;

/** Streams outbound group items. */
public final class OutboundsStreamHandler extends CommandStreamHandler {

    public OutboundsStreamHandler(CoroutineScope scope) {
        super(scope);
    }

    @Override
    public CommandSession createSession() {
        return new CommandSession(5, true) {
            @Override
            public void onOutbounds(OutboundGroupItemIterator iterator) {
                OutboundsStreamHandler.this.getSink().success(Converters.INSTANCE.items(iterator));
            }
        };
    }
}
