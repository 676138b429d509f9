/*
 * Stand-in for ConnectivityManager.getConnectionOwnerUid, which Robolectric hands to a connectivity
 * service it doesn't have (it answers 0, root, for every connection). Here every connection runs
 * between sockets of this test process, so a TCP or UDP connection between loopback addresses
 * belongs to this app (Process.myUid()); any other is unknown (-1, Process.INVALID_UID).
 * Registered for the tests and the example in robolectric.properties.
 */
package robolectric.tun;

import android.net.ConnectivityManager;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;

@Implements(ConnectivityManager.class)
public class ShadowConnectionOwner extends ShadowConnectivityManager {
    @Implementation(minSdk = 29)
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        boolean loopback = local.getAddress().isLoopbackAddress() && remote.getAddress().isLoopbackAddress();
        return loopback ? Process.myUid() : Process.INVALID_UID;
    }
}
