/*
 * Plays the Android system and the Dart side around the app for the tests and the example: starts
 * MainActivity, sends channel calls and waits for their answers while it runs the main looper,
 * starts the services that the app asked for, and answers the VPN consent screen as a user would.
 */
package com.lantatra.sing_box;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import dev.airport.airport_mobile.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
    public final Map<ComponentName, ServiceController<?>> services = new HashMap<>();
    /** Whether the user agrees on the VPN consent screen. */
    public boolean consent = true;
    /** Whether the system starts the services that the app asks for at once (false: they wait). */
    public boolean startServices = true;

    /** One answer to a method call, or one event of a stream. */
    public static final class Reply {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public String toString() {
            return kind.equals("success") ? "success " + value : kind.equals("error") ? "error " + code + " " + message : kind;
        }
    }

    /** Sends a call without running the system, so a request that waits stays waiting. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object value) {
                reply.value = value;
                reply.kind = "success";
            }

            public void error(String code, String message, Object details) {
                reply.code = code;
                reply.message = message;
                reply.kind = "error";
            }

            public void notImplemented() {
                reply.kind = "notImplemented";
            }
        });
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = send(channel, method, arguments);
        for (long end = System.currentTimeMillis() + 20000; reply.kind == null && System.currentTimeMillis() < end; ) pump(10);
        if (reply.kind == null) throw new AssertionError(method + " was not answered");
        return reply;
    }

    public Reply call(String method, Object arguments) {
        return call("sing_box", method, arguments);
    }

    /** Listens to an event channel; the list fills with the events as they arrive. */
    public List<Reply> listen(String channel, Object arguments) {
        List<Reply> events = new ArrayList<>();
        messenger.listen(channel, arguments, new EventChannel.EventSink() {
            public void success(Object event) {
                add("success", event, null, null);
            }

            public void error(String code, String message, Object details) {
                add("error", null, code, message);
            }

            public void endOfStream() {
                add("end", null, null, null);
            }

            private void add(String kind, Object value, String code, String message) {
                Reply reply = new Reply();
                reply.kind = kind;
                reply.value = value;
                reply.code = code;
                reply.message = message;
                synchronized (events) {
                    events.add(reply);
                }
            }
        });
        return events;
    }

    private long clock = System.currentTimeMillis();

    /** Runs the system for about the given time. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // The main looper's clock keeps pace with real time, so delayed posts run when due.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            if (startServices) startRequestedServices();
            answerConsent();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the condition holds, running the system meanwhile. */
    public void await(String what, java.util.function.BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); pump(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    private void startRequestedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<?> controller = services.get(intent.getComponent());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<?> controller = services.remove(intent.getComponent());
            if (controller != null) controller.destroy();
        }
        for (Map.Entry<ComponentName, ServiceController<?>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey()).destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void answerConsent() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        Intent consentScreen = VpnService.prepare(app);
        if (request == null || consentScreen == null || request.intent != consentScreen) return;
        shadow.getNextStartedActivityForResult();
        if (consent) ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(request.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
}
