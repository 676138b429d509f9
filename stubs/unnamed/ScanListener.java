/*
 * Stand-in for the per-frame object mobile_scanner passes along while it handles a frame (its role
 * in the original is not known). Here it carries the analysed frame's size, against which the scan
 * window's fractions are scaled.
 */
package unnamed;

public final class ScanListener {
    public final int width;
    public final int height;

    public ScanListener(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
