/*
 * Stand-in for the system side of two VpnService calls that Robolectric leaves to native code or to
 * a connectivity service it doesn't have: protect(int), which keeps a socket out of the VPN, and
 * setUnderlyingNetworks. It records what the service asked for and answers true, as Android does
 * for a prepared VPN. Registered for the tests and the example in robolectric.properties.
 */
package robolectric.tun;

import android.net.Network;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.class)
public class ShadowVpnServiceNet extends ShadowVpnService {
    /** Each descriptor passed to protect(int), oldest first. */
    public static final List<Integer> protectedSockets = new CopyOnWriteArrayList<>();
    /** The networks of the newest setUnderlyingNetworks call (null: the system's default). */
    public static volatile Network[] underlyingNetworks;

    @Implementation
    protected boolean protect(int socket) {
        protectedSockets.add(socket);
        return true;
    }

    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return true;
    }
}
