/*
 * Asks the supplied function to protect a socket descriptor, and throws an IOException naming the
 * descriptor when it returns false. Anything other than a Boolean result fails the cast.
 */
package com.lantatra.sing_box.service;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

public final class SocketProtectionKt {
    public static final void protectOutboundSocket(int i, Function1<Object, Object> protect) throws IOException {
        if (!((Boolean) protect.invoke(Integer.valueOf(i))).booleanValue()) {
            StringBuilder sb = new StringBuilder();
            sb.append("VPN socket protection failed (fd=");
            sb.append(i);
            sb.append(")");
            throw new IOException(sb.toString());
        }
    }
}
