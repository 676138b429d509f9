/*
 * Handles one frame's barcode list from a scan session: optionally drops frames repeating the last
 * codes, filters by the scan window, then delivers maps of the barcodes with the image size. Every
 * path that ends on this thread calls finishFrame with the frame flag, image proxy and listener,
 * so the frame is released after success, an empty result or an exception.
 */
package unnamed;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class BarcodeResultHandler implements Function1 {
    public final BarcodeScanSession scanner;
    public final ScanListener listener;
    public final InputImage correctedImage;
    public final AtomicBoolean frameFinished;
    public final FrameProxy imageProxy;

    public BarcodeResultHandler(BarcodeScanSession scanner, ScanListener listener, InputImage correctedImage, AtomicBoolean frameFinished, FrameProxy imageProxy) {
        this.scanner = scanner;
        this.listener = listener;
        this.correctedImage = correctedImage;
        this.frameFinished = frameFinished;
        this.imageProxy = imageProxy;
    }

    @Override
    public final Object invoke(Object obj) {
        BarcodeScanSession session = this.scanner;
        List barcodes = (List) obj;
        try {
            // In NO_DUPLICATES mode the non-null raw values, sorted, are compared
            // with the last stored list.
            if (session.detectionSpeed == DetectionMode.NO_DUPLICATES) {
                ArrayList rawValues = new ArrayList<>();
                Iterator iterator = barcodes.iterator();
                while (iterator.hasNext()) {
                    String rawValue = ((Barcode) iterator.next()).getRawValue();
                    if (rawValue != null) {
                        rawValues.add(rawValue);
                    }
                }
                List normalizedValues = CollectionsKt.sorted(rawValues);
                // Same barcodes as the previous frame: skip delivery.
                if (normalizedValues.equals(session.lastBarcodes)) {
                    BarcodeScanSession.finishFrame(this.frameFinished, this.imageProxy, this.listener);
                    return Unit.INSTANCE;
                }
                // An empty list is not stored, so a blank frame keeps the memory: frames [A], [],
                // [A] deliver A only once.
                if (!normalizedValues.isEmpty()) {
                    session.lastBarcodes = normalizedValues;
                }
            }
            ArrayList results = new ArrayList<>();
            for (Barcode barcode : (List<Barcode>) barcodes) {
                List scanWindow = session.scanWindow;
                // Without a scan window every barcode is kept; with one, only those isInsideWindow
                // accepts.
                if (scanWindow == null) {
                    results.add(BarcodeMapper.toMap(barcode));
                    continue;
                }
                if (BarcodeScanSession.isInsideWindow(scanWindow, barcode, this.listener)) {
                    results.add(BarcodeMapper.toMap(barcode));
                }
            }
            if (results.isEmpty()) {
                BarcodeScanSession.finishFrame(this.frameFinished, this.imageProxy, this.listener);
                return Unit.INSTANCE;
            }
            CameraHandle camera = session.camera;
            CameraDetails details;
            int rotation;
            // A missing camera or missing camera info counts as rotation 0.
            if (camera != null && (details = camera.getInfo()) != null) {
                rotation = ((CameraDetailsImpl) details).getSensorRotation();
            } else {
                rotation = 0;
            }
            // At 90 or 270 degrees width and height are swapped for delivery: a 640 by 480 image
            // is reported as 480 by 640.
            boolean upright = rotation % 180 == 0;
            // The async path hands the proxy, listener and flag to AsyncBarcodeDelivery and does
            // not call finishFrame here.
            if (session.deliverAsync) {
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new AsyncBarcodeDelivery(this.imageProxy, this.listener, session, results, this.frameFinished, null));
                return Unit.INSTANCE;
            }
            InputImage image = this.correctedImage;
            try {
                session.resultCallback.invoke(results, null, upright ? image.getWidth() : image.getHeight(),
                        upright ? image.getHeight() : image.getWidth());
            } finally {
                BarcodeScanSession.finishFrame(this.frameFinished, this.imageProxy, this.listener);
            }
            return Unit.INSTANCE;
        } catch (Exception e) {
            BarcodeScanSession.finishFrame(this.frameFinished, this.imageProxy, this.listener);
            // Errors go to the session's error callback as the localized message, or as toString
            // when that message is null.
            String localizedMessage = e.getLocalizedMessage();
            session.errorCallback.invoke(localizedMessage == null ? e.toString() : localizedMessage);
        }
        return Unit.INSTANCE;
    }
}
