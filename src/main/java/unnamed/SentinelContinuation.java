/*
 * Two shared Continuation sentinels chosen by mode. COMPLETED, mode 0, throws
 * IllegalStateException from getContext and resumeWith and names that state in toString; EMPTY,
 * any other mode, reports EmptyContext and ignores every resume.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class SentinelContinuation implements Continuation {
    public static final SentinelContinuation COMPLETED = new SentinelContinuation(0);
    public static final SentinelContinuation EMPTY = new SentinelContinuation(1);
    public final int mode;

    public SentinelContinuation(int mode) {
        this.mode = mode;
    }

    @Override // kotlin.coroutines.Continuation
    public final CoroutineContext getContext() {
        switch (this.mode) {
            case 0:
                throw new IllegalStateException("This continuation is already complete");
            default:
                return EmptyCoroutineContext.INSTANCE;
        }
    }

    @Override // kotlin.coroutines.Continuation
    public final void resumeWith(Object obj) {
        switch (this.mode) {
            case 0:
                throw new IllegalStateException("This continuation is already complete");
            // EMPTY accepts and discards any result, success or failure alike.
            default:
                return;
        }
    }

    @Override
    public String toString() {
        switch (this.mode) {
            case 0:
                return "This continuation is already complete";
            default:
                // EMPTY keeps Object's default class-and-hash text.
                return super.toString();
        }
    }
}
