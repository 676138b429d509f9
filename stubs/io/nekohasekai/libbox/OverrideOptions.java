// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** Start-time overrides; the stand-in has none to apply. */
public final class OverrideOptions {
}
