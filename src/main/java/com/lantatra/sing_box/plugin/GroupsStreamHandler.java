/*
 * Forwards each groups report from its session to the Flutter sink as a list of group maps built
 * by Converters, keeping no state between reports.
 */
package com.lantatra.sing_box.plugin;

import com.lantatra.sing_box.core.CommandSession;

import io.nekohasekai.libbox.OutboundGroupIterator;

import kotlinx.coroutines.CoroutineScope;

public final class GroupsStreamHandler extends CommandStreamHandler {

    public GroupsStreamHandler(CoroutineScope scope) {
        super(scope);
    }

    @Override
    public CommandSession createSession() {
        return new CommandSession(2, true) {

            @Override
            public void onGroups(OutboundGroupIterator groups) {
                GroupsStreamHandler.this.getSink().success(Converters.INSTANCE.groups(groups));
            }
        };
    }
}
