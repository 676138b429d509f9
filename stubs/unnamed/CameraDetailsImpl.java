/*
 * Stand-in for camera2's CameraInfo implementation: the sensor's rotation, in degrees, relative to
 * the device's natural orientation (getSensorRotationDegrees there).
 */
package unnamed;

public final class CameraDetailsImpl implements CameraDetails {
    private final int sensorRotation;

    public CameraDetailsImpl(int sensorRotation) {
        this.sensorRotation = sensorRotation;
    }

    public int getSensorRotation() {
        return sensorRotation;
    }
}
