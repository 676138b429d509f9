/*
 * Runs a STUN test and streams it to Flutter, either in-process with a Libbox STUNTest on a
 * dedicated thread or through a standalone command client talking to the running service. Both
 * paths take the server from the arguments and share one handler. That handler sends progress
 * through the sink, routes the converted result to finish and sends errors to fail. Each path
 * returns a cancel function that cancels the test or closes the session.
 */
package com.lantatra.sing_box.plugin;

import android.content.Context;

import com.lantatra.sing_box.core.SingBoxErrorKt;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.STUNTest;
import io.nekohasekai.libbox.STUNTestHandler;
import io.nekohasekai.libbox.STUNTestProgress;
import io.nekohasekai.libbox.STUNTestResult;
import io.nekohasekai.libbox.STUNTestSession;

import java.util.Map;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import kotlin.text.StringsKt;

/** STUN test, run directly or through the running service. */
public final class StunStreamHandler extends OneShotTestStreamHandler {

    public StunStreamHandler(Context context, CoroutineScope scope) {
        super(context, scope);
    }

    /**
     * A non-string or blank server falls back to the built-in host:port default; for example "" or
     * 42 both yield the default.
     */
    private String server(Map<?, ?> arguments) {
        Object raw = arguments.get("server");
        String s = raw instanceof String ? (String) raw : null;
        String cleaned = s != null ? (StringsKt.isBlank(s) ? null : s) : null;
        return cleaned != null ? cleaned : "stun.voipgate.com:3478";
    }

    private STUNTestHandler handler() {
        return new STUNTestHandler() {
            @Override
            public void onProgress(STUNTestProgress progress) {
                // A null progress update is skipped, not reported.
                if (progress != null) {
                    getSink().success(Converters.INSTANCE.stunProgress(progress));
                }
            }

            @Override
            public void onResult(STUNTestResult result) {
                // A null result becomes fail("no result"), so the caller receives an error instead
                // of a null map.
                if (result != null) {
                    finish(Converters.INSTANCE.stunResult(result));
                } else {
                    fail("no result");
                }
            }

            @Override
            public void onError(String message) {
                fail(message);
            }
        };
    }

    @Override
    public Function0<Unit> startDirect(Map<?, ?> arguments) {
        STUNTest test = Libbox.newSTUNTest();
        // The test runs on a new thread so startDirect returns the cancel action immediately.
        new Thread(() -> runDirectTest(this, test, arguments), "sing-box-stun").start();
        return () -> cancelTest(test);
    }

    private static Unit cancelTest(STUNTest test) {
        test.cancel();
        return Unit.INSTANCE;
    }

    // Thread body of the direct test; failures are reported through fail().
    private static void runDirectTest(StunStreamHandler host, STUNTest test, Map arguments) {
        // Throwable is caught so any failure from test.start reaches fail as a message instead of
        // ending the thread uncaught.
        try {
            test.start(host.server(arguments), host.handler());
        } catch (Throwable throwable) {
            host.fail(SingBoxErrorKt.getLibboxMessage(throwable));
        }
    }

    @Override
    public Function0<Unit> startThroughService(Map<?, ?> arguments) {
        CommandClient client = Libbox.newStandaloneCommandClient();
        String server = server(arguments);
        Object outboundObj = arguments.get("outboundTag");
        String outbound = outboundObj instanceof String ? (String) outboundObj : null;
        // A missing or non-string outboundTag is passed on as an empty string.
        if (outbound == null) outbound = "";
        // This runs on the caller's thread, so an exception from startSTUNTest propagates out of
        // startThroughService instead of going to fail.
        STUNTestSession session = client.startSTUNTest(server, outbound, handler());
        return () -> closeSession(session);
    }

    private static Unit closeSession(STUNTestSession session) {
        session.close();
        return Unit.INSTANCE;
    }
}
