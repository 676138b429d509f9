/*
 * Exercises several unrelated pieces, each test building its own objects with no state shared
 * between tests. The pieces are: a one-shot output delivery and its equality, a blocking coroutine
 * bridge that runs its body on the calling thread, two sentinel continuations, an encoder registry
 * where the newest registration replaces an override, a byte iterator, and a lazily built service
 * state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;

public class UnnamedPiecesTest {
    @Test
    public void startedOutputCompletesOnce() {
        List<Object> seen = new ArrayList<>();
        OutputListener listener = seen::add;
        // The arguments match those of fresh below, so the equality check compares objects that
        // differ only in having delivered a result.
        StartedOutput output = new StartedOutput(false, 7, 1000, 2, 3, listener);
        output.deliverResult(7, "image");
        try {
            // A second delivery must throw. The expected message shows output 2 and frame 7 from
            // construction, and 8 from this call.
            output.deliverResult(8, "again");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Output 2 at FrameNumber(value=7) for 8 was completed multiple times!", e.getMessage());
        }
        // Only the first result reached the listener, so the failed second call delivered nothing.
        assertEquals(Arrays.asList("image"), seen);
        StartedOutput fresh = new StartedOutput(false, 7, 1000, 2, 3, listener);
        // Equality and hash code are expected to ignore whether a result was delivered.
        assertEquals(fresh, output);
        assertEquals(fresh.hashCode(), output.hashCode());
    }

    @Test
    public void runBlockingWaitsOnTheCallingThread() {
        Thread caller = Thread.currentThread();
        Thread[] ran = new Thread[1];
        // The body records its thread so the test can check that runBlocking ran it on the
        // caller's thread.
        Object value = CoroutineBridge.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            ran[0] = Thread.currentThread();
            // Suspends, and is resumed from another thread through the blocked thread's loop.
            Continuation<Object> resume = IntrinsicsKt.intercepted((Continuation<Object>) continuation);
            new Thread(() -> resume.resumeWith("done")).start();
            // Returning the suspended marker makes runBlocking wait until the other thread resumes
            // it, and "done" becomes its return value.
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        });
        assertSame(caller, ran[0]);
        assertEquals("done", value);
        try {
            // An exception thrown by the body is expected to reach the caller with the same type
            // and message.
            CoroutineBridge.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
                throw new IllegalArgumentException("boom");
            });
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("boom", e.getMessage());
        }
    }

    @Test
    public void sentinelContinuations() {
        try {
            // COMPLETED must refuse both getContext and resumeWith with IllegalStateException.
            SentinelContinuation.COMPLETED.getContext();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            SentinelContinuation.COMPLETED.resumeWith("x");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertSame(EmptyCoroutineContext.INSTANCE, SentinelContinuation.EMPTY.getContext());
        // EMPTY must accept both a failure and a plain value without throwing.
        SentinelContinuation.EMPTY.resumeWith(ResultKt.createFailure(new RuntimeException()));
        SentinelContinuation.EMPTY.resumeWith("ignored");
    }

    @Test
    public void newestEncoderWinsAndSingletonsRefuse() {
        EncoderRegistry registry = new EncoderRegistry(0);
        ValueEncoder first = (value, context) -> { };
        ValueEncoder second = (value, context) -> { };
        // The override is planted first to show that registering an encoder for the same type
        // removes it.
        registry.overrides.put(String.class, "override");
        // registerEncoder returns the registry itself so calls chain, and the second registration
        // replaces the first.
        assertSame(registry, registry.registerEncoder(String.class, first).registerEncoder(String.class, second));
        assertSame(second, registry.encoders.get(String.class));
        assertFalse(registry.overrides.containsKey(String.class));

        ValueEncoder[] singletons = {PcRecordEncoders.INSTANCE, PcSummaryEncoders.INSTANCE,
                SeRecordEncoders.INSTANCE, SeSummaryEncoders.INSTANCE, EncoderRegistry.DEFAULT_FALLBACK_ENCODER,
                CodecRegistrar.INSTANCE};
        for (ValueEncoder encoder : singletons) {
            try {
                // Every singleton given an Integer must throw, naming the full type name in its
                // message.
                encoder.encode(42, null);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Couldn't find encoder for type java.lang.Integer", e.getMessage());
            }
        }
    }

    @Test
    public void byteIteratorYieldsEachByteOnce() {
        // The values 5 and -1 check that a negative byte comes back as -1, not 255, through both
        // nextByte and the boxed next.
        ByteSourceIterator iterator = new ByteSourceIterator(new ByteSource(new byte[] {5, -1}));
        assertTrue(iterator.hasNext());
        assertEquals(5, iterator.nextByte());
        assertEquals(Byte.valueOf((byte) -1), iterator.next());
        assertFalse(iterator.hasNext());
        try {
            // Past the last byte, nextByte throws NoSuchElementException.
            iterator.nextByte();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void serviceStateIsBuiltOnceOnDemand() {
        Engine engine = new Engine();
        EngineConfig config = new EngineConfig();
        ServiceHolder holder = new ServiceHolder(engine, config);
        // The lazy delegate must still be uninitialized before the first getState call.
        assertFalse(holder.currentState$delegate.isInitialized());
        ServiceState state = holder.getState();
        assertSame(engine, state.engine);
        assertSame(config, state.config);
        // Repeat calls return the instance built the first time.
        assertSame(state, holder.getState());
        // TaggedLambda with 4 on the holder is expected to build a new state, not return the
        // cached one.
        assertNotSame(state, new TaggedLambda(4, holder).invoke());
    }
}
