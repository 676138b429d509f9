/*
 * Stand-in for CameraX's Camera (getCameraInfo there).
 */
package unnamed;

public interface CameraHandle {
    CameraDetails getInfo();
}
