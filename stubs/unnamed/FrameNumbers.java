/*
 * Stand-in for camera-pipe's FrameNumber value class: its text form (toString-impl there).
 */
package unnamed;

public final class FrameNumbers {
    private FrameNumbers() {
    }

    public static String describe(long value) {
        return "FrameNumber(value=" + value + ")";
    }
}
