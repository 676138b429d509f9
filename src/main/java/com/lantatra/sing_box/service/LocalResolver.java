/*
 * Answers sing-box's local DNS requests through Android's resolver, on the network that
 * DefaultNetworkMonitor reports as default. On API 29 and later, exchange sends raw DNS messages
 * and lookup resolves names through DnsResolver. Both run the query asynchronously on a daemon
 * thread pool and block the calling thread in a Waiter until a callback or a cancellation arrives.
 * Before API 29, lookup resolves synchronously with Network.getAllByName. Results go back through
 * the ExchangeContext as a raw answer, a newline-joined address list, a DNS rcode or an errno.
 */
package com.lantatra.sing_box.service;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;
import android.system.ErrnoException;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;

public final class LocalResolver implements LocalDNSTransport
{
    public static final LocalResolver INSTANCE = new LocalResolver();
    /**
     * Daemon threads, so pending DNS work does not keep the process alive; DnsResolver runs its
     * callbacks here, so the caller blocked in await does not have to run them.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "sing-box-dns");
        thread.setDaemon(true);
        return thread;
    });
    private static final int RCODE_NXDOMAIN = 3;

    private LocalResolver()
    {
    }

    @Override
    public boolean raw()
    {
        // DnsResolver exists only from API 29, so raw queries are offered only there.
        return Build.VERSION.SDK_INT >= 29;
    }

    @Override
    public void exchange(ExchangeContext ctx, byte[] message)
    {
        Network defaultNetwork = DefaultNetworkMonitor.INSTANCE.getDefaultNetwork();
        if (defaultNetwork == null) {
            throw new IllegalStateException("missing default interface");
        }
        Waiter waiter = new Waiter();
        CancellationSignal signal = new CancellationSignal();
        // Cancelling stops the query and also releases the Waiter with a CancellationException, so
        // await returns even if the resolver never calls back.
        ctx.onCancel(() -> {
            signal.cancel();
            waiter.fail(new CancellationException("dns query cancelled"));
        });
        DnsResolver.getInstance().rawQuery(defaultNetwork, message, DnsResolver.FLAG_NO_RETRY, executor, signal, new DnsResolver.Callback<byte[]>() {
            public void onAnswer(byte[] answer, int rcode)
            {
                // rcode 0 means a normal answer; any other code, for example 3 for NXDOMAIN, is
                // passed on unchanged.
                if (rcode == 0) {
                    ctx.rawSuccess(answer);
                } else {
                    ctx.errorCode(rcode);
                }
                waiter.done();
            }

            public void onError(DnsResolver.DnsException error)
            {
                Throwable cause = error.getCause();
                // A socket-level errno is reported as a regular result and completes normally; any
                // other error is stored and rethrown from await on the calling thread.
                if (cause instanceof ErrnoException) {
                    ctx.errnoCode(((ErrnoException) cause).errno);
                    waiter.done();
                } else {
                    waiter.fail(error);
                }
            }
        });
        // Blocks until one of the callbacks or the cancel handler releases the latch.
        waiter.await();
    }

    @Override
    public void lookup(ExchangeContext ctx, String network, String domain)
    {
        Network defaultNetwork = DefaultNetworkMonitor.INSTANCE.getDefaultNetwork();
        if (defaultNetwork == null) {
            throw new IllegalStateException("missing default interface");
        }
        // Before API 29 the lookup is synchronous and ignores both the network type and
        // cancellation; an unknown host maps to NXDOMAIN.
        if (Build.VERSION.SDK_INT < 29) {
            InetAddress[] allByName;
            try {
                allByName = defaultNetwork.getAllByName(domain);
            } catch (UnknownHostException e) {
                ctx.errorCode(RCODE_NXDOMAIN);
                return;
            }
            ArrayList<String> arrayList = new ArrayList<>();
            for (InetAddress inetAddress : allByName) {
                String it = inetAddress.getHostAddress();
                if (it != null) {
                    arrayList.add(it);
                }
            }
            ctx.success(CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", null));
            return;
        }
        Waiter waiter = new Waiter();
        CancellationSignal signal = new CancellationSignal();
        ctx.onCancel(() -> {
            signal.cancel();
            waiter.fail(new CancellationException("dns query cancelled"));
        });
        DnsResolver.Callback<List<InetAddress>> callback = new DnsResolver.Callback<List<InetAddress>>() {
            public void onAnswer(List<InetAddress> answer, int rcode)
            {
                if (rcode == 0) {
                    ArrayList<String> address = new ArrayList<>();
                    Iterator<InetAddress> iterateRef = answer.iterator();
                    while (iterateRef.hasNext()) {
                        String it = iterateRef.next().getHostAddress();
                        if (it != null) {
                            address.add(it);
                        }
                    }
                    ctx.success(CollectionsKt.joinToString(address, "\n", "", "", -1, "...", null));
                } else {
                    ctx.errorCode(rcode);
                }
                waiter.done();
            }

            public void onError(DnsResolver.DnsException error)
            {
                Throwable cause = error.getCause();
                if (cause instanceof ErrnoException) {
                    ctx.errnoCode(((ErrnoException) cause).errno);
                    waiter.done();
                } else {
                    waiter.fail(error);
                }
            }
        };
        // Without a type both A and AAAA records are queried.
        Integer queryCode = null;
        // The choice depends only on the last character of network: a value ending in "4", such as
        // "udp4", asks for A records, one ending in "6" asks for AAAA, and anything else asks for
        // both.
        if (network.endsWith("4")) {
            queryCode = DnsResolver.TYPE_A;
        } else if (network.endsWith("6")) {
            queryCode = DnsResolver.TYPE_AAAA;
        }
        DnsResolver dnsResolver = DnsResolver.getInstance();
        if (queryCode != null) {
            dnsResolver.query(defaultNetwork, domain, queryCode, DnsResolver.FLAG_NO_RETRY, executor, signal, callback);
        } else {
            dnsResolver.query(defaultNetwork, domain, DnsResolver.FLAG_NO_RETRY, executor, signal, callback);
        }

        waiter.await();
    }

    /**
     * A single-use bridge between the resolver's callback thread and the thread inside exchange or
     * lookup; whichever of done or fail runs first releases await.
     */
    public static final class Waiter
    {
        private final CountDownLatch latch = new CountDownLatch(1);
        private final AtomicReference<Throwable> failure = new AtomicReference<>(null);

        /**
         * Throws the stored failure once the latch opens; an interrupt while waiting is rethrown
         * the same way, without wrapping.
         */
        public final void await()
        {
            try {
                latch.await();
                Throwable error = failure.get();
                if (error != null) {
                    throw error;
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        public final void done()
        {
            latch.countDown();
        }

        /**
         * Stores the failure before counting down, so await sees it once released; calling done or
         * fail after release has no further effect on the latch.
         */
        public final void fail(Throwable e)
        {
            // Only the first failure is kept.
            failure.compareAndSet(null, e);
            latch.countDown();
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
