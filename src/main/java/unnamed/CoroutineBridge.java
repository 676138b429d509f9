/*
 * Runs a suspending block to completion on the calling thread and returns its result or throws its
 * failure. It builds a context with an event loop and a dispatcher, starts a BlockingJob, then
 * drains the loop and parks until the job finishes.
 */
package unnamed;

import java.util.concurrent.locks.LockSupport;

public abstract class CoroutineBridge {
    public static final Object runBlocking(ExecutionContext context, SuspendBlock block) {
        EventQueueLoop eventLoop;
        ExecutionContext combined;
        try {
            Thread currentThread = Thread.currentThread();
            Interceptor interceptor = (Interceptor) context.get(InterceptorKey.INSTANCE);
            EmptyContext empty = EmptyContext.INSTANCE;
            // Without an interceptor, the loop from LoopHolder.currentLoop() is added to the
            // context; with one, the context is kept and the loop is read from
            // LoopHolder.threadLoop, which the null check below allows to be absent.
            if (interceptor == null) {
                eventLoop = LoopHolder.currentLoop();
                combined = ContextFactory.combine(empty, context.plus(eventLoop), true);
                BackgroundDispatcher dispatcher = Dispatch.DEFAULT;
                // Dispatch.DEFAULT is added only when the combined context still carries no
                // interceptor.
                if (combined != dispatcher && combined.get(InterceptorKey.INSTANCE) == null) {
                    combined = combined.plus(dispatcher);
                }
            } else {
                eventLoop = (EventQueueLoop) LoopHolder.threadLoop.get();
                combined = ContextFactory.combine(empty, context, true);
                BackgroundDispatcher dispatcher2 = Dispatch.DEFAULT;
                if (combined != dispatcher2 && combined.get(InterceptorKey.INSTANCE) == null) {
                    combined = combined.plus(dispatcher2);
                }
            }
            BlockingJob job = new BlockingJob(combined, currentThread, eventLoop);
            job.start(StartMode.DEFAULT, job, block);
            EventQueueLoop loop = job.eventLoop;
            if (loop != null) {
                int marker = EventQueueLoop.initMarker;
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
                    int marker2 = EventQueueLoop.initMarker;
                    loop.decrementUseCount(false);
                }
            }
            Object state = StateBoxes.unbox(job.getState());
            FailedCompletion failure = state instanceof FailedCompletion ? (FailedCompletion) state : null;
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
