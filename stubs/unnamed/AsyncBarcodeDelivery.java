/*
 * Stand-in for mobile_scanner's suspend lambda that hands a frame's barcode maps to the result
 * callback on the scope's dispatcher, sized as the frame, and then releases the frame.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AsyncBarcodeDelivery implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final FrameProxy frame;
    private final ScanListener listener;
    private final BarcodeScanSession session;
    private final ArrayList results;
    private final AtomicBoolean finished;

    public AsyncBarcodeDelivery(FrameProxy frame, ScanListener listener, BarcodeScanSession session,
            ArrayList results, AtomicBoolean finished, Continuation<?> completion) {
        this.frame = frame;
        this.listener = listener;
        this.session = session;
        this.results = results;
        this.finished = finished;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        try {
            session.resultCallback.invoke(results, null, listener.width, listener.height);
        } finally {
            BarcodeScanSession.finishFrame(finished, frame, listener);
        }
        return Unit.INSTANCE;
    }
}
