/*
 * Checks that a PlatformViewFocusListener's focus gain sets the given controller's focusedViewId
 * to the listener's id for both controller types, and that a focus loss resets it to -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.View;

import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPiecesTest {
    @Test
    public void focusChangesReachTheControllerOfTheMode() {
        View view = new View(RuntimeEnvironment.getApplication());
        PlatformViewsController controller = new PlatformViewsController();
        PlatformViewsController2 controller2 = new PlatformViewsController2();
        new PlatformViewFocusListener(controller, 7, 0).onFocusChange(view, true);
        new PlatformViewFocusListener(controller2, 9, 1).onFocusChange(view, true);
        assertEquals(7, controller.focusedViewId);
        assertEquals(9, controller2.focusedViewId);
        new PlatformViewFocusListener(controller2, 9, 1).onFocusChange(view, false);
        assertEquals(-1, controller2.focusedViewId);
    }
}
