/*
 * Picks a message for a Throwable: getMessage() when it is non-null and oy0.h rejects it,
 * otherwise toString(), which for a standard Throwable includes the class name.
 */
package com.lantatra.sing_box.core;

import unnamed.oy0;

public final class SingBoxErrorKt {
    public static String getLibboxMessage(Throwable throwable) {
        String message = throwable.getMessage();
        if (message != null) {
            if (oy0.h(message)) {
                message = null;
            }
            if (message != null) {
                return message;
            }
        }
        return throwable.toString();
    }
}
