/*
 * Picks a message for a Throwable: getMessage() when it is non-null and not blank,
 * otherwise toString(), which for a standard Throwable includes the class name.
 */
package com.lantatra.sing_box.core;

import kotlin.text.StringsKt;

public final class SingBoxErrorKt {
    public static String getLibboxMessage(Throwable throwable) {
        String message = throwable.getMessage();
        if (message != null) {
            if (StringsKt.isBlank(message)) {
                message = null;
            }
            if (message != null) {
                return message;
            }
        }
        return throwable.toString();
    }
}
