/*
 * Runs a network-quality test and streams it to Flutter, either in-process through a Libbox
 * NetworkQualityTest on its own thread or through a standalone command client talking to the
 * running service. Both start methods override OneShotTestStreamHandler hooks and read the same
 * arguments map with the same defaults. They share one callback handler that sends progress maps
 * through the sink, hands the converted result to finish and sends errors to fail. Each returns a
 * cancel function that either cancels the test or closes the service session.
 */
package com.lantatra.sing_box.plugin;

import android.content.Context;

import com.lantatra.sing_box.core.SingBoxErrorKt;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.NetworkQualityProgress;
import io.nekohasekai.libbox.NetworkQualityResult;
import io.nekohasekai.libbox.NetworkQualityTest;
import io.nekohasekai.libbox.NetworkQualityTestHandler;
import io.nekohasekai.libbox.NetworkQualityTestSession;

import java.util.Map;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import kotlin.text.StringsKt;

/**
 * Network-quality test, run directly or through the running service.
 */
public final class NetworkQualityStreamHandler extends OneShotTestStreamHandler {

    public NetworkQualityStreamHandler(Context context, CoroutineScope scope) {
        super(context, scope);
    }

    /**
     * A non-string or blank configUrl falls back to the built-in default URL; for example "   " or
     * 5 both yield the default.
     */
    private String configUrl(Map<?, ?> arguments) {
        Object raw = arguments.get("configUrl");
        String s = raw instanceof String ? (String) raw : null;
        String cleaned = s != null ? (StringsKt.isBlank(s) ? null : s) : null;
        return cleaned != null ? cleaned : "https://mensura.cdn-apple.com/api/v1/gm/config";
    }

    /**
     * intValue truncates, so 12.7 gives 12; 0, -3, 0.5 (truncated to 0) or a missing value all
     * give the 20-second default.
     */
    private int maxRuntime(Map<?, ?> arguments) {
        Object raw = arguments.get("maxRuntimeSeconds");
        Number n = raw instanceof Number ? (Number) raw : null;
        Integer valid = n != null ? (n.intValue() > 0 ? Integer.valueOf(n.intValue()) : null) : null;
        return valid != null ? valid.intValue() : 20;
    }

    private NetworkQualityTestHandler handler() {
        return new NetworkQualityTestHandler() {
            @Override
            public void onProgress(NetworkQualityProgress progress) {
                // A null progress update is skipped, not reported.
                if (progress != null) {
                    getSink().success(Converters.INSTANCE.networkQualityProgress(progress));
                }
            }

            @Override
            public void onResult(NetworkQualityResult result) {
                // A null result is turned into fail("no result"), so the caller receives an error
                // instead of a null result.
                if (result != null) {
                    finish(Converters.INSTANCE.networkQualityResult(result));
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
        NetworkQualityTest test = Libbox.newNetworkQualityTest();
        // The test runs on a new thread so startDirect returns the cancel action without waiting
        // for test.start.
        new Thread(() -> runDirectTest(this, test, arguments), "sing-box-network-quality").start();
        return () -> cancelTest(test);
    }

    private static Unit cancelTest(NetworkQualityTest test) {
        test.cancel();
        return Unit.INSTANCE;
    }

    // Thread body of the direct test; failures are reported through fail().
    private static void runDirectTest(NetworkQualityStreamHandler host, NetworkQualityTest test, Map arguments) {
        // Throwable is caught so any failure, including an Error from Libbox, reaches fail as a
        // message instead of ending the thread uncaught.
        try {
            // serial and http3 are true only for Boolean.TRUE; a missing key, a string or any
            // other value gives false.
            test.start(
                    host.configUrl(arguments),
                    Boolean.TRUE.equals(arguments.get("serial")),
                    host.maxRuntime(arguments),
                    Boolean.TRUE.equals(arguments.get("http3")),
                    host.handler());
        } catch (Throwable throwable) {
            host.fail(SingBoxErrorKt.getLibboxMessage(throwable));
        }
    }

    @Override
    public Function0<Unit> startThroughService(Map<?, ?> arguments) {
        CommandClient client = Libbox.newStandaloneCommandClient();
        String url = configUrl(arguments);
        Object outboundObj = arguments.get("outboundTag");
        String outbound = outboundObj instanceof String ? (String) outboundObj : null;
        // A missing or non-string outboundTag is passed on as an empty string.
        if (outbound == null) outbound = "";
        boolean serial = Boolean.TRUE.equals(arguments.get("serial"));
        int maxRuntime = maxRuntime(arguments);
        boolean http3 = Boolean.TRUE.equals(arguments.get("http3"));
        // This runs on the caller's thread, so an exception from startNetworkQualityTest
        // propagates out of startThroughService instead of going to fail.
        NetworkQualityTestSession session =
                client.startNetworkQualityTest(url, outbound, serial, maxRuntime, http3, handler());
        return () -> closeSession(session);
    }

    private static Unit closeSession(NetworkQualityTestSession session) {
        session.close();
        return Unit.INSTANCE;
    }
}
