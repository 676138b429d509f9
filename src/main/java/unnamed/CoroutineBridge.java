/*
 * Runs a suspending block to completion on the calling thread and returns its result or throws its
 * failure. It builds a context with an event loop and a dispatcher, starts a BlockingJob, then
 * drains the loop and parks until the job finishes.
 */
package unnamed;

import java.util.concurrent.locks.LockSupport;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.EventLoop;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.ThreadLocalEventLoop;

public abstract class CoroutineBridge {
    public static final Object runBlocking(CoroutineContext context, Function2 block) {
        EventLoop eventLoop;
        CoroutineContext combined;
        try {
            Thread currentThread = Thread.currentThread();
            ContinuationInterceptor interceptor = (ContinuationInterceptor) context.get(ContinuationInterceptor.Key);
            EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
            // Without an interceptor, the thread's loop (made if missing) is added to the
            // context; with one, the context is kept and the loop is only looked
            // up on ThreadLocalEventLoop, which the null check below allows to be absent.
            if (interceptor == null) {
                eventLoop = ThreadLocalEventLoop.INSTANCE.getEventLoop$kotlinx_coroutines_core();
                combined = CoroutineContextKt.newCoroutineContext(empty, context.plus(eventLoop));
                CoroutineDispatcher dispatcher = Dispatchers.getDefault();
                // Dispatchers.Default is added only when the combined context still carries no
                // interceptor.
                if (combined != dispatcher && combined.get(ContinuationInterceptor.Key) == null) {
                    combined = combined.plus(dispatcher);
                }
            } else {
                eventLoop = ThreadLocalEventLoop.INSTANCE.currentOrNull$kotlinx_coroutines_core();
                combined = CoroutineContextKt.newCoroutineContext(empty, context);
                CoroutineDispatcher dispatcher2 = Dispatchers.getDefault();
                if (combined != dispatcher2 && combined.get(ContinuationInterceptor.Key) == null) {
                    combined = combined.plus(dispatcher2);
                }
            }
            BlockingJob job = new BlockingJob(combined, currentThread, eventLoop);
            job.start(CoroutineStart.DEFAULT, job, block);
            EventLoop loop = job.eventLoop;
            if (loop != null) {
                // The use count is raised before draining and lowered in the finally block, so it
                // stays balanced even when the wait throws.
                loop.incrementUseCount(false);
            }
            // Runs queued events on this thread and parks until the job completes.
            try {
                while (true) {
                    // processNextEvent returns how long to park; with no loop the thread parks
                    // with no time limit until unparked.
                    long timeout = loop != null ? loop.processNextEvent() : Long.MAX_VALUE;
                    if (job.isCompleted()) {
                        break;
                    }
                    LockSupport.parkNanos(job, timeout);
                    // An interrupt cancels the job but does not end the wait; the loop still runs
                    // until the job reports completion.
                    if (Thread.interrupted()) {
                        job.cancelWith(new InterruptedException());
                    }
                }
            } finally {
                if (loop != null) {
                    loop.decrementUseCount(false);
                }
            }
            Object state = JobSupportKt.unboxState(job.getState());
            CompletedExceptionally failure = state instanceof CompletedExceptionally ? (CompletedExceptionally) state : null;
            // A failed completion is thrown as its cause; any other state, after unboxing, is the
            // return value.
            if (failure != null) {
                throw failure.cause;
            }
            return state;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
