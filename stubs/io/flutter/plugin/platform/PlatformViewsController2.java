/*
 * Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController2. Only the focus-change
 * lambda body, which R8 renamed to the static a, is used: it keeps which platform view has input
 * focus.
 */
package io.flutter.plugin.platform;

import android.view.View;

public class PlatformViewsController2 implements PlatformViewsAccessibilityDelegate {
    // Id of the platform view that holds focus, or -1 when none does.
    public int focusedViewId = -1;

    public static void a(PlatformViewsController2 controller, int viewId, View view, boolean hasFocus) {
        if (hasFocus) {
            controller.focusedViewId = viewId;
        } else if (controller.focusedViewId == viewId) {
            controller.focusedViewId = -1;
        }
    }
}
