/*
 * Holds a single private constant, TAG, with the value "sing_box".
 */
package com.lantatra.sing_box.plugin;

public final class StreamHandlersKt {
    private static final String TAG = "sing_box";
}
