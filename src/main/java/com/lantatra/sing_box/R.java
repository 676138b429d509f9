package com.lantatra.sing_box;

/**
 * Placeholder resource class; the plugin declares no resources.
 */
public final class R {
    private R() {
    }
}
