/*
 * Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsAccessibilityDelegate, the
 * interface both platform-views controllers implement. None of its members is used here.
 */
package io.flutter.plugin.platform;

public interface PlatformViewsAccessibilityDelegate {
}
