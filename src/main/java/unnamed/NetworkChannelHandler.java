/*
 * Answers Flutter method-channel calls for the main activity, with the mode chosen at construction
 * picking one of two command sets. Mode 0 takes and releases a Wi-Fi multicast lock stored on the
 * activity, so both calls share that one field. Any other mode serves device and settings queries:
 * quick ones reply on the calling thread, while app lists, icons, captive-portal apps and APK
 * installs pass the MethodChannel.Result to a ChannelTask on a new thread, which sends the reply.
 * Unknown method names get notImplemented.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import dev.airport.airport_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Chosen once by the caller; 0 selects the multicast-lock commands and every other value the
     * device commands.
     */
    public final int mode;
    public final MainActivity activity;

    public NetworkChannelHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Object value;
        // Starts true so that an already held lock, and the disabling path of bindDirect, reply
        // true without further work.
        boolean success = true;
        Object browser = null;
        Network network = null;
        switch (this.mode) {
            case 0: {
                String method = methodCall.method;
                MainActivity mainActivity = this.activity;
                if (Intrinsics.areEqual(method, "acquireMulticastLock")) {
                    WifiManager.MulticastLock multicastLock = mainActivity.multicastLock;
                    // A lock that is already held is kept and reported as true; a new one is made
                    // only when none is stored or the stored one is no longer held.
                    if (multicastLock == null || !multicastLock.isHeld()) {
                        Object systemService = mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
                        // No Wi-Fi service means no lock can be taken, so the reply is false.
                        if (wifiManager == null) {
                            success = false;
                        } else {
                            WifiManager.MulticastLock lock = wifiManager.createMulticastLock("clashnova-lan");
                            // Without reference counting, a single release frees the lock however
                            // many times acquire ran.
                            lock.setReferenceCounted(false);
                            lock.acquire();
                            // Stored on the activity so releaseMulticastLock and later acquire
                            // calls find the same lock.
                            mainActivity.multicastLock = lock;
                            success = lock.isHeld();
                        }
                    }
                    result.success(Boolean.valueOf(success));
                    return;
                } else if (Intrinsics.areEqual(method, "releaseMulticastLock")) {
                    WifiManager.MulticastLock multicastLock2 = mainActivity.multicastLock;
                    // Only a held lock is released; the field is cleared either way so the next
                    // acquire builds a fresh one.
                    if (multicastLock2 != null && multicastLock2.isHeld()) {
                        multicastLock2.release();
                    }
                    mainActivity.multicastLock = null;
                    result.success(null);
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
            }
            default: {
                String method = methodCall.method;
                MainActivity mainActivity = this.activity;
                // Guarded because a Java switch on a null String throws NullPointerException
                // instead of reaching default.
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                switch (method) {
                    case "openInstallSettings": {
                        // Opens the per-package install-unknown-apps settings screen, addressed by
                        // a package: URI built from this app's package name.
                        mainActivity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + mainActivity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        result.success(null);
                        return;
                    }
                    case "abis": {
                        result.success(ArraysKt.toList(Build.SUPPORTED_ABIS));
                        return;
                    }
                    case "appIcon":
                        // Both app queries run AppInfoLoader off the platform thread; ChannelTask
                        // holds the result, so this method returns without replying.
                        new Thread(new ChannelTask(new AppInfoLoader(mainActivity, methodCall, 1), mainActivity, result, 12)).start();
                        return;
                    case "apps":
                        new Thread(new ChannelTask(new AppInfoLoader(mainActivity, methodCall, 0), mainActivity, result, 12)).start();
                        return;
                    case "openVpnSettings":
                        mainActivity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
                        result.success(null);
                        return;
                    case "alwaysOnVpn": {
                        try {
                            // True only when the secure setting always_on_vpn_app names exactly
                            // this package; a missing setting gives false, and a thrown error is
                            // caught as a failed Result.
                            value = Intrinsics.areEqual(Settings.Secure.getString(mainActivity.getContentResolver(), "always_on_vpn_app"), mainActivity.getPackageName());
                        } catch (Throwable th) {
                            value = ResultKt.createFailure(th);
                        }
                        Object fallback = Boolean.FALSE;
                        // A failed lookup falls back to Boolean.FALSE, so the reply is always a
                        // Boolean.
                        if (!(value instanceof Result.Failure)) {
                            fallback = value;
                        }
                        result.success((Boolean) fallback);
                        return;
                    }
                    case "bindDirect": {
                        Object argument = methodCall.argument("enable");
                        // Only an actual Boolean true enables; a missing argument, null or the
                        // string "true" all take the unbinding branch.
                        boolean enable = Intrinsics.areEqual(argument, Boolean.TRUE);
                        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (enable) {
                            Network[] allNetworks = connectivityManager.getAllNetworks();
                            // Takes the first network with the internet capability that is not a VPN;
                            // later matches are ignored and a network with no capabilities is skipped.
                            for (Network candidate : allNetworks) {
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(candidate);
                                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    network = candidate;
                                    break;
                                }
                            }
                            // With no matching network nothing is bound and the reply is false;
                            // otherwise the reply is bindProcessToNetwork's own result.
                            if (network != null) {
                                success = connectivityManager.bindProcessToNetwork(network);
                            } else {
                                success = false;
                            }
                        } else {
                            // Passing null removes any process binding; success is still true here, so
                            // disabling always replies true.
                            connectivityManager.bindProcessToNetwork(null);
                        }
                        result.success(Boolean.valueOf(success));
                        return;
                    }
                    case "installApk": {
                        String path = (String) methodCall.argument("path");
                        // A missing or empty path is rejected with error code install and message
                        // missing before any thread starts.
                        if (path == null || path.length() == 0) {
                            result.error("install", "missing", null);
                            return;
                        } else {
                            new Thread(new ChannelTask(path, mainActivity, result, 11)).start();
                            return;
                        }
                    }
                    case "canInstall":
                        result.success(Boolean.valueOf(mainActivity.getPackageManager().canRequestPackageInstalls()));
                        return;
                    case "captivePortalApps":
                        // Same threaded pattern as the app queries, with a TaggedLambda bound to
                        // the activity as the work.
                        new Thread(new ChannelTask(new TaggedLambda(9, mainActivity), mainActivity, result, 12)).start();
                        return;
                    case "defaultBrowser": {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"));
                        // Asks the package manager which default activity handles a VIEW intent
                        // for an http URL.
                        ResolveInfo resolveInfo = mainActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        ActivityInfo activityInfo = resolveInfo != null ? resolveInfo.activityInfo : null;
                        if (activityInfo == null) {
                            value = null;
                        } else {
                            value = activityInfo.packageName;
                        }
                        // A null or empty name, the name android, or this app's own package all
                        // reply null; for example a resolution to android sends null, not the
                        // string android.
                        if (value != null && ((String) value).length() != 0) {
                            if (!((String) value).equals("android") && !((String) value).equals(mainActivity.getPackageName())) {
                                browser = value;
                            }
                        }
                        result.success(browser);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
        }
    }
}
