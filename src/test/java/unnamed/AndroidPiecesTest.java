package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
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

    @Test
    public void boundServiceConnectionBinds() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, "unnamed.SomeService");
        Binder binder = new Binder();
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        IBinder[] bound = new IBinder[1];
        BoundServiceConnection connection = new BoundServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
            }
        };
        assertTrue(app.bindService(new Intent().setComponent(name), connection, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(binder, bound[0]);
    }
}
