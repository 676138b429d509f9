/*
 * Defers a call to SingBoxPlugin$onMethodCall$2.libboxVersion until invoke() runs.
 */
package com.lantatra.sing_box;

import unnamed.v30;

public final class ConstantInvoker implements v30 {
    @Override
    public final Object invoke() {
        return SingBoxPlugin$onMethodCall$2.libboxVersion();
    }
}
