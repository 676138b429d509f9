/*
 * Stand-in for the system UI's side of the quick-settings tile calls on StatusBarManager, which
 * Robolectric doesn't shadow. requestAddTileService answers the app's callback on its executor with
 * `answer` (the user's choice in the system dialog, set by the test; a TILE_ADD_REQUEST_* result or
 * error code) and keeps what was asked; TileService.requestListeningState (which calls
 * requestTileServiceListeningState) records the tile that asked to be bound. Registered for the
 * tests and the example in robolectric.properties.
 */
package robolectric.tile;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

@Implements(value = StatusBarManager.class, minSdk = 33)
public class ShadowStatusBarTiles {
    /** What the system answers to the next add request. */
    public static volatile int answer = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED;
    /** The tile, label and icon of the newest add request; null before one. */
    public static volatile ComponentName addedComponent;
    public static volatile CharSequence addedLabel;
    public static volatile Icon addedIcon;
    /** Each tile that asked to be bound (requestListeningState), oldest first. */
    public static final List<ComponentName> listening = new CopyOnWriteArrayList<>();

    @Implementation
    protected void requestAddTileService(ComponentName component, CharSequence label, Icon icon,
            Executor executor, Consumer<Integer> callback) {
        addedComponent = component;
        addedLabel = label;
        addedIcon = icon;
        int result = answer;
        executor.execute(() -> callback.accept(result));
    }

    @Implementation
    protected void requestTileServiceListeningState(ComponentName component) {
        listening.add(component);
    }
}
