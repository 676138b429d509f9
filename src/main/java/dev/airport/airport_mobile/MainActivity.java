/*
 * The app's launcher activity. When its Flutter engine is configured it registers the sing_box
 * plug-in and puts a NetworkChannelHandler on each of its own two channels: mode 0 for the Wi-Fi
 * multicast lock, mode 1 for device and settings queries. The lock they share is held here.
 */
package dev.airport.airport_mobile;

import android.net.wifi.WifiManager;

import com.lantatra.sing_box.SingBoxPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import unnamed.NetworkChannelHandler;

public class MainActivity extends FlutterActivity {
    public static final String MULTICAST_CHANNEL = "airport_mobile/multicast";
    public static final String DEVICE_CHANNEL = "airport_mobile/device";

    /** The lock taken by acquireMulticastLock, null when none is held. */
    public WifiManager.MulticastLock multicastLock;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new SingBoxPlugin());
        new MethodChannel(flutterEngine.getDartExecutor(), MULTICAST_CHANNEL)
                .setMethodCallHandler(new NetworkChannelHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor(), DEVICE_CHANNEL)
                .setMethodCallHandler(new NetworkChannelHandler(this, 1));
    }
}
