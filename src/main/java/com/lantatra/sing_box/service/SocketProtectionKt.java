/*
 * Asks the supplied function to protect a socket descriptor, and throws an IOException naming the
 * descriptor when it returns false.
 */
package com.lantatra.sing_box.service;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

public final class SocketProtectionKt {
    public static final void protectOutboundSocket(int fd, Function1<Integer, Boolean> protect) throws IOException {
        if (!protect.invoke(fd)) {
            throw new IOException("VPN socket protection failed (fd=" + fd + ")");
        }
    }
}
