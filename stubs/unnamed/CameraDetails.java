/*
 * Stand-in for CameraX's CameraInfo; the code reads it through CameraDetailsImpl.
 */
package unnamed;

public interface CameraDetails {
}
