/*
 * Stand-in for kotlinx.coroutines' BlockingCoroutine (private to the library): the coroutine that
 * runBlocking starts and waits for, holding the blocked thread and the event loop it drains.
 */
package unnamed;

import java.util.concurrent.locks.LockSupport;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.EventLoop;

public final class BlockingJob extends AbstractCoroutine<Object> {
    public final Thread blockedThread;
    public final EventLoop eventLoop;

    public BlockingJob(CoroutineContext parentContext, Thread blockedThread, EventLoop eventLoop) {
        super(parentContext, true, true);
        this.blockedThread = blockedThread;
        this.eventLoop = eventLoop;
    }

    @Override
    protected boolean isScopedCoroutine() {
        return true;
    }

    // Wakes the waiting thread when the job finishes on another one.
    @Override
    protected void afterCompletion(Object state) {
        if (Thread.currentThread() != blockedThread) {
            LockSupport.unpark(blockedThread);
        }
    }

    public boolean cancelWith(Throwable cause) {
        return cancelCoroutine(cause);
    }

    // The job's raw state: a boxed value, or a CompletedExceptionally after a failure.
    public Object getState() {
        return getState$kotlinx_coroutines_core();
    }
}
