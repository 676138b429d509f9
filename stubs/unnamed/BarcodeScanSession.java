/*
 * Stand-in for mobile_scanner's MobileScanner: the settings and callbacks a frame's barcode result
 * is handled with, and the helpers that release a frame and test a code against the scan window.
 */
package unnamed;

import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class BarcodeScanSession {
    public DetectionMode detectionSpeed;
    public List lastBarcodes;
    // Left, top, right and bottom as fractions of the frame, or null to keep every code.
    public List scanWindow;
    public CameraHandle camera;
    public boolean deliverAsync;
    // Barcode maps, image bytes (null here), width and height.
    public final Function4<List<Map<String, Object>>, byte[], Integer, Integer, Unit> resultCallback;
    public final Function1<String, Unit> errorCallback;

    public BarcodeScanSession(Function4<List<Map<String, Object>>, byte[], Integer, Integer, Unit> resultCallback,
            Function1<String, Unit> errorCallback) {
        this.resultCallback = resultCallback;
        this.errorCallback = errorCallback;
    }

    // Releases the frame once, however many paths call this; the flag records that it was done.
    public static void finishFrame(AtomicBoolean finished, FrameProxy frame, ScanListener listener) {
        if (finished.compareAndSet(false, true)) {
            frame.close();
        }
    }

    // True when the code's bounding box lies inside the window scaled to the frame's size.
    public static boolean isInsideWindow(List scanWindow, Barcode barcode, ScanListener listener) {
        Rect box = barcode.getBoundingBox();
        if (box == null) {
            return false;
        }
        Rect window = new Rect(
                Math.round(((Number) scanWindow.get(0)).floatValue() * listener.width),
                Math.round(((Number) scanWindow.get(1)).floatValue() * listener.height),
                Math.round(((Number) scanWindow.get(2)).floatValue() * listener.width),
                Math.round(((Number) scanWindow.get(3)).floatValue() * listener.height));
        return window.contains(box);
    }
}
