/*
 * Stand-in for CameraX's ImageProxy: one analysed camera frame, released by close.
 */
package unnamed;

public interface FrameProxy extends AutoCloseable {
    @Override
    void close();
}
