/*
 * Tracks the device's current default network and reports its interface to sing-box. start
 * registers a ConnectivityManager callback whose events run on a dedicated handler thread. Those
 * events update the shared defaultNetwork field, point the running VPN service's underlying
 * network at it, and pass the interface name, index and metered state to the listener. Call start
 * before setListener: until a ConnectivityManager is stored, interface checks return without
 * reporting. stop unregisters the callback and clears the default network but keeps the listener,
 * and LocalResolver reads getDefaultNetwork to choose the network for DNS queries.
 */
package com.lantatra.sing_box.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;

import kotlin.Result;
import kotlin.Unit;

import kotlin.Lazy;
import kotlin.ResultKt;
import kotlin.LazyKt;

public final class DefaultNetworkMonitor
{
    public static final DefaultNetworkMonitor INSTANCE = new DefaultNetworkMonitor();
    private static final String TAG = "sing_box";
    /**
     * Guards connectivity and registered across start and stop; the network callback does not take
     * this lock.
     */
    private static final Object lock = new Object();

    /**
     * Both values are built once, on first use; the handler thread started for them keeps running
     * after stop and is reused if start is called again.
     */
    private static final Lazy callbackHandlerDelegate = LazyKt.lazy(DefaultNetworkMonitor::createCallbackHandler);
    private static final Lazy requestDelegate = LazyKt.lazy(DefaultNetworkMonitor::createRequest);
    /**
     * onAvailable takes any reported network as the new default, while the other callbacks act
     * only when the network equals the stored default, so events about other networks are ignored.
     */
    private static final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network)
        {
            defaultNetwork = network;
            INSTANCE.setUnderlyingNetwork(network);
            INSTANCE.checkDefaultInterfaceUpdate(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities)
        {
            if (network.equals(INSTANCE.getDefaultNetwork())) {
                INSTANCE.checkDefaultInterfaceUpdate(network);
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties properties)
        {
            if (network.equals(INSTANCE.getDefaultNetwork())) {
                INSTANCE.checkDefaultInterfaceUpdate(network);
            }
        }

        @Override
        public void onLost(Network network)
        {
            // Losing a non-default network changes nothing; losing the default reports an empty
            // interface and clears the VPN's underlying network.
            if (network.equals(INSTANCE.getDefaultNetwork())) {
                defaultNetwork = null;
                INSTANCE.setUnderlyingNetwork(null);
                INSTANCE.checkDefaultInterfaceUpdate(null);
            }
        }
    };

    private static ConnectivityManager connectivity;
    private static boolean registered;
    /**
     * Volatile because the callback thread writes it while other threads, such as LocalResolver
     * callers, read it.
     */
    private static volatile Network defaultNetwork;
    private static volatile InterfaceUpdateListener listener;

    private DefaultNetworkMonitor()
    {
    }

    public final Network getDefaultNetwork()
    {
        return defaultNetwork;
    }

    private static Handler createCallbackHandler()
    {
        HandlerThread thread = new HandlerThread("sing-box-network");
        thread.start();
        Looper looper = thread.getLooper();
        return new Handler(looper);
    }

    private static NetworkRequest createRequest()
    {
        return new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).build();
    }

    private final Handler getCallbackHandler()
    {
        return (Handler) callbackHandlerDelegate.getValue();
    }

    private final NetworkRequest getRequest()
    {
        return (NetworkRequest) requestDelegate.getValue();
    }

    /**
     * Reports the current default at once, on the caller's thread, so a new listener does not wait
     * for the next network event; passing null only detaches the listener.
     */
    public final void setListener(InterfaceUpdateListener listener)
    {
        DefaultNetworkMonitor.listener = listener;
        if (listener != null) {
            checkDefaultInterfaceUpdate(defaultNetwork);
        }
    }

    /**
     * API 31 and later use the best-matching callback and API 28 to 30 an explicit request, both
     * with the internet and not-restricted request; older versions follow the system default
     * network. Registration errors are logged, not thrown.
     */
    private final void register(ConnectivityManager manager)
    {
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 31) {
                manager.registerBestMatchingNetworkCallback(getRequest(), callback, getCallbackHandler());
            } else if (sdkInt >= 28) {
                manager.requestNetwork(getRequest(), callback, getCallbackHandler());
            } else {
                manager.registerDefaultNetworkCallback(callback, getCallbackHandler());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "register network callback", e);
        }
    }

    /**
     * Reads listener and connectivity once into locals, so a concurrent setListener or start
     * cannot change them partway through.
     */
    private final void checkDefaultInterfaceUpdate(Network network)
    {
        try {
            InterfaceUpdateListener currentListener = listener;
            if (currentListener == null) {
                return;
            }
            ConnectivityManager cm = connectivity;
            if (cm == null) {
                return;
            }
            if (network == null) {
                // No default network: report an empty interface.
                try {
                    currentListener.updateDefaultInterface("", -1, false, false);
                } catch (Throwable it) {
                }
                return;
            }
            // The interface name and index may not be known yet; try up to ten times, 100 ms apart.
            for (int i = 0; i < 10; i++) {
                LinkProperties link = cm.getLinkProperties(network);
                String name = link != null ? link.getInterfaceName() : null;
                if (name != null) {
                    Object indexResult;
                    try {
                        NetworkInterface byName = NetworkInterface.getByName(name);
                        indexResult = byName != null ? Integer.valueOf(byName.getIndex()) : null;
                    } catch (Throwable it) {
                        indexResult = ResultKt.createFailure(it);
                    }
                    // A lookup that threw leaves obj null, the same as an unknown interface, so
                    // both cases fall through to the next retry.
                    Object obj = null;
                    if (!(indexResult instanceof Result.Failure)) {
                        obj = indexResult;
                    }
                    Integer index = (Integer) obj;
                    if (index != null) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                        boolean expensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                        Object updateResult;
                        try {
                            currentListener.updateDefaultInterface(name, index, expensive, false);
                            updateResult = Unit.INSTANCE;
                        } catch (Throwable it) {
                            updateResult = ResultKt.createFailure(it);
                        }
                        Throwable it = updateResult instanceof Result.Failure ? ((Result.Failure) updateResult).exception : null;
                        if (it != null) {
                            Log.w(TAG, "update default interface", it);
                        }
                        return;
                    }
                }
                Thread.sleep(100L);
            }
        } catch (Throwable th) {
            // Rethrows without wrapping, for example an InterruptedException from Thread.sleep, so
            // the caller gets the original exception with no throws clause.
            throw rethrow(th);
        }
    }

    /**
     * Does nothing while no VPN service instance exists, and errors from setUnderlyingNetworks are
     * only logged. A null network passes a null array, which leaves the choice of underlying
     * network to the system.
     */
    private final void setUnderlyingNetwork(Network network)
    {
        VpnService s = SingBoxVpnService.Companion.getInstance$com_lantatra_sing_box_sing_box_release();
        if (s == null) {
            return;
        }
        Object result;
        try {
            result = s.setUnderlyingNetworks(network != null ? new Network[]{network} : null);
        } catch (Throwable it) {
            result = ResultKt.createFailure(it);
        }
        Throwable it = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (it != null) {
            Log.w(TAG, "set underlying networks", it);
        }
    }

    public final void start(Context ctx)
    {
        synchronized (lock) {
            ConnectivityManager cm2 = ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
            connectivity = cm2;
            if (!registered) {
                DefaultNetworkMonitor.INSTANCE.register(cm2);
                registered = true;
            }
            // Seeds the default from getActiveNetwork when no callback has delivered one yet, so
            // getDefaultNetwork is usable right after start.
            if (defaultNetwork == null) {
                defaultNetwork = cm2.getActiveNetwork();
            }
        }
    }

    public final void stop()
    {
        synchronized (lock) {
            if (registered) {
                try {
                    ConnectivityManager connectivityManager = connectivity;
                    if (connectivityManager != null) {
                        connectivityManager.unregisterNetworkCallback(callback);
                    }
                } catch (Throwable e) {
                }
                registered = false;
            }
            // Cleared even when no callback was registered, so after stop LocalResolver finds no
            // default network and reports a missing default interface.
            defaultNetwork = null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
