/*
 * Stand-in for the device's DNS resolver (android.net.DnsResolver), whose queries Robolectric leaves
 * to native code. It is a resolver with no upstream server: "localhost" and names under it answer
 * the loopback addresses (127.0.0.1 for A, ::1 for AAAA, both when no type is given), any other
 * name answers NXDOMAIN, so no query leaves the machine. Answers arrive on the caller's executor.
 * Registered for the tests and the example in robolectric.properties.
 */
package robolectric.tun;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = DnsResolver.class, minSdk = 29)
public class ShadowLocalDns {
    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;
    private static final int NXDOMAIN = 3;

    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor, CancellationSignal signal,
            DnsResolver.Callback<? super List<InetAddress>> callback) {
        query(network, domain, -1, flags, executor, signal, callback);
    }

    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
            CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        String name = domain.toLowerCase().replaceAll("\\.$", "");
        List<InetAddress> answer = new ArrayList<>();
        if (name.equals("localhost") || name.endsWith(".localhost")) {
            try {
                if (nsType != TYPE_AAAA) answer.add(InetAddress.getByAddress(name, new byte[] {127, 0, 0, 1}));
                if (nsType != TYPE_A) answer.add(InetAddress.getByAddress(name, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}));
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }
        executor.execute(() -> {
            if (signal == null || !signal.isCanceled()) callback.onAnswer(answer, answer.isEmpty() ? NXDOMAIN : 0);
        });
    }
}
