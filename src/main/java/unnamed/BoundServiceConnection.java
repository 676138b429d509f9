/*
 * Abstract type joining ServiceClient and Android's ServiceConnection, adding no members.
 */
package unnamed;

import android.content.ServiceConnection;

public abstract class BoundServiceConnection implements ServiceClient, ServiceConnection {
}
