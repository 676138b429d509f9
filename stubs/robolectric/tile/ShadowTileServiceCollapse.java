/*
 * Stand-in for the system UI's side of TileService.startActivityAndCollapse(PendingIntent) (API 34),
 * which Robolectric doesn't shadow (the real call goes to a system service it doesn't have): the
 * pending intent is sent, so the activity it names is started as the system would start it, and
 * the panel counts as collapsed. Registered for the tests and the example in robolectric.properties.
 */
package robolectric.tile;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowTileServiceCollapse extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
