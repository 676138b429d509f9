/*
 * Feeds single frames to BarcodeResultHandler through a BarcodeScanSession whose callbacks record
 * delivered codes and error messages. It also counts how often the close callback runs. Barcodes
 * come from a dynamic proxy of BarcodeSource, so the test picks each code's raw value and box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.junit.Test;

public class BarcodeResultHandlerTest {
    private final List<String> delivered = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Incremented by the close callback each handler gets; the test expects one per frame.
     */
    private int closed;

    /**
     * The proxy answers getRawValue and getBoundingBox. Other int methods return 0 and the rest
     * return null. A null raw value makes getRawValue throw, standing for a code that can't be
     * read.
     */
    private static Barcode code(String raw, Rect box) {
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[] {BarcodeSource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRawValue":
                            if (raw == null) {
                                throw new IllegalStateException("unreadable code");
                            }
                            return raw;
                        case "getBoundingBox":
                            return box;
                        default:
                            return method.getReturnType() == int.class ? 0 : null;
                    }
                });
        return new Barcode(source);
    }

    private void frame(BarcodeScanSession session, InputImage image, Barcode... codes) {
        // Every frame gets a new handler, a new AtomicBoolean and a ScanListener(64, 48).
        new BarcodeResultHandler(session, new ScanListener(64, 48), image, new AtomicBoolean(), () -> closed++)
                .invoke(Arrays.asList(codes));
    }

    @Test
    public void handlesEachFrameAndAlwaysReleasesIt() throws Exception {
        // ML Kit's factories log through an MlKitContext that needs a running app, so the image
        // is made through its private constructor.
        Constructor<InputImage> make = InputImage.class.getDeclaredConstructor(
                ByteBuffer.class, int.class, int.class, int.class, int.class);
        make.setAccessible(true);
        // An NV21 buffer holds 64 × 48 luma bytes plus half as many chroma bytes: 64 * 48 * 3 / 2
        // = 4608.
        InputImage image = make.newInstance(ByteBuffer.allocate(64 * 48 * 3 / 2), 64, 48, 0, InputImage.IMAGE_FORMAT_NV21);
        BarcodeScanSession session = new BarcodeScanSession((maps, bytes, width, height) -> {
            for (Map<String, Object> map : maps) {
                delivered.add(map.get("rawValue") + "@" + width + "x" + height);
            }
            return Unit.INSTANCE;
        }, message -> {
            errors.add(message);
            return Unit.INSTANCE;
        });
        session.detectionSpeed = DetectionMode.NO_DUPLICATES;
        // With rotation 90 the delivered size is 48x64, width and height swapped from the 64x48
        // image.
        session.camera = () -> new CameraDetailsImpl(90);

        frame(session, image, code("A", new Rect(40, 30, 50, 40)));
        // Under NO_DUPLICATES the repeated "A" delivers nothing more.
        frame(session, image, code("A", new Rect(40, 30, 50, 40)));
        assertEquals(Arrays.asList("A@48x64"), delivered);

        // With the window covering the first half on each axis, B's box near the origin is
        // delivered and C's box further out is dropped.
        session.scanWindow = Arrays.asList(0.0, 0.0, 0.5, 0.5);
        frame(session, image, code("B", new Rect(1, 1, 10, 10)), code("C", new Rect(40, 30, 50, 40)));
        assertEquals(Arrays.asList("A@48x64", "B@48x64"), delivered);

        // The exception thrown by getRawValue reaches the error callback as its message, and this
        // failed frame is still closed: four frames, four closes.
        frame(session, image, code(null, null));
        assertEquals(Arrays.asList("unreadable code"), errors);
        assertEquals(4, closed);
    }
}
