/*
 * Wraps one of two deferred calls in a single object: invoke() passes target to
 * SingBoxPlugin$command$1.runCommandClient when kind is 0, and to
 * SingBoxPlugin$onMethodCall$10.readLastConfig otherwise.
 */
package com.lantatra.sing_box;

import unnamed.v30;
import unnamed.x30;

public final class SwitchInvoker implements v30 {

    // Selects which call invoke() performs.
    public final int kind;

    public final Object target;

    public SwitchInvoker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Object obj = this.target;
        // Every kind other than 0 takes the default branch, so target must then be a
        // SingBoxPlugin, or the cast throws ClassCastException.
        switch (i) {
            case 0:
                return SingBoxPlugin$command$1.runCommandClient((x30) obj);
            default:
                return SingBoxPlugin$onMethodCall$10.readLastConfig((SingBoxPlugin) obj);
        }
    }
}
