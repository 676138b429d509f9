// Stand-in for the proxy core's Java API (io.nekohasekai.libbox), which can't be had here.
package io.nekohasekai.libbox;

/** Only used as a type by the platform; the stand-in never creates one. */
public interface PlatformUser {
}
