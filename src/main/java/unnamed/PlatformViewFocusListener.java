/*
 * Forwards focus changes of one platform view, identified by viewId, to a Flutter platform-views
 * controller. Mode 0 treats the delegate as a PlatformViewsController and calls its static b; any
 * other mode treats it as PlatformViewsController2 and calls a, both with viewId, the view and the
 * new focus state.
 */
package unnamed;

import android.view.View;

import io.flutter.plugin.platform.PlatformViewsAccessibilityDelegate;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

public final class PlatformViewFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final PlatformViewsAccessibilityDelegate delegate;
    public final int viewId;

    public PlatformViewFocusListener(PlatformViewsAccessibilityDelegate delegate, int viewId, int mode) {
        this.mode = mode;
        this.delegate = delegate;
        this.viewId = viewId;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The cast follows mode only, so the delegate must be the matching controller class or a
        // ClassCastException is thrown.
        switch (this.mode) {
            case 0:
                PlatformViewsController.b((PlatformViewsController) this.delegate, this.viewId, view, hasFocus);
                return;
            default:
                PlatformViewsController2.a((PlatformViewsController2) this.delegate, this.viewId, view, hasFocus);
                return;
        }
    }
}
