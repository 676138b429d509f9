/*
 * A checked exception whose code is one of the string constants and whose message is for people to
 * read. The static factories build the common cases with fixed messages; invalidArgument takes
 * the caller's message. Callers can branch on getCode instead of parsing the text.
 */
package com.lantatra.sing_box.core;

/**
 * A structured sing_box error. Carries a stable textual [code] plus a human-readable message.
 */
public final class SingBoxError extends Exception {

    /*
     * The stable error vocabulary.
     */
    public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    public static final String INVALID_ARGUMENT = "INVALID_ARGUMENT";
    public static final String SERVICE_NOT_RUNNING = "SERVICE_NOT_RUNNING";
    public static final String NO_ACTIVITY = "NO_ACTIVITY";
    public static final String NOT_INITIALIZED = "NOT_INITIALIZED";
    /**
     * COMMAND_FAILED, INVALID_CONFIG, START_FAILED, UNSUPPORTED and INTERNAL have no factory, so
     * errors with these codes come from the public constructor with the caller's own message.
     */
    public static final String COMMAND_FAILED = "COMMAND_FAILED";
    public static final String INVALID_CONFIG = "INVALID_CONFIG";
    public static final String START_FAILED = "START_FAILED";
    public static final String UNSUPPORTED = "UNSUPPORTED";
    public static final String INTERNAL = "INTERNAL";

    public static SingBoxError permissionDenied() {
        return new SingBoxError(SingBoxError.PERMISSION_DENIED, "VPN permission has not been granted");
    }

    public static SingBoxError invalidArgument(String message) {
        return new SingBoxError(SingBoxError.INVALID_ARGUMENT, message);
    }

    public static SingBoxError notRunning() {
        return new SingBoxError(SingBoxError.SERVICE_NOT_RUNNING, "sing-box service is not running");
    }

    public static SingBoxError noActivity() {
        return new SingBoxError(SingBoxError.NO_ACTIVITY, "This operation requires an attached Activity");
    }

    public static SingBoxError notInitialized() {
        return new SingBoxError(SingBoxError.NOT_INITIALIZED, "sing_box: initialize() has not been called");
    }

    private final String code;

    /**
     * code is stored as given and not checked against the constants. No cause is attached, so the
     * exception carries only code and message.
     */
    public SingBoxError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
