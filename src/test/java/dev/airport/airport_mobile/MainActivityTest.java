/*
 * Starts the app as the launcher would and calls its channels the way Dart does: the multicast
 * lock channel and the device channel (background answers included).
 */
package dev.airport.airport_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lantatra.sing_box.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DEVICE = MainActivity.DEVICE_CHANNEL;
    private Host host;
    private MainActivity activity;

    @Before
    public void start() {
        // Each test gets a new Host, and the channel calls act on that Host's activity.
        host = new Host();
        activity = host.activity;
    }

    /** The answer's value, or "error code message" / "notImplemented". */
    private Object call(String channel, String method, Object args) {
        Host.Reply reply = host.call(channel, method, args);
        // Non-success replies collapse to their string form, so assertions compare text such as
        // "error install missing" or "notImplemented".
        return reply.kind.equals("success") ? reply.value : reply.toString();
    }

    @Test
    public void multicastChannelTakesAndFreesOneLock() throws Exception {
        String channel = MainActivity.MULTICAST_CHANNEL;
        assertEquals(true, call(channel, "acquireMulticastLock", null));
        android.net.wifi.WifiManager.MulticastLock lock = activity.multicastLock;
        assertTrue(lock.isHeld());
        // A second acquire still answers true and keeps the same lock object, so two acquires hold
        // a single lock.
        assertEquals(true, call(channel, "acquireMulticastLock", null));
        assertSame(lock, activity.multicastLock);
        // One release frees the lock and clears the field, even after two acquires.
        assertNull(call(channel, "releaseMulticastLock", null));
        assertFalse(lock.isHeld());
        assertNull(activity.multicastLock);
        // abis belongs to the device channel; the multicast channel does not know it.
        assertEquals("notImplemented", call(channel, "abis", null));
    }

    @Test
    public void deviceChannelAnswersEachMethod() throws Exception {
        assertEquals(Arrays.asList(Build.SUPPORTED_ABIS), call(DEVICE, "abis", null));
        assertNull(call(DEVICE, "openVpnSettings", null));
        // getNextStartedActivity removes the intent it returns, so each check below sees only the
        // next screen opened.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(call(DEVICE, "openInstallSettings", null));
        assertEquals(Uri.parse("package:" + activity.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());
        // The answer is true only once Settings.Secure's always_on_vpn_app names this package.
        assertEquals(false, call(DEVICE, "alwaysOnVpn", null));
        Settings.Secure.putString(activity.getContentResolver(), "always_on_vpn_app", activity.getPackageName());
        assertEquals(true, call(DEVICE, "alwaysOnVpn", null));

        // bindDirect skips the VPN and binds to the Wi-Fi network; disabling unbinds.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the shadow's preset networks so only the two added below exist.
        shadowOf(cm).clearAllNetworks();
        Network vpn = ShadowNetwork.newInstance(1);
        Network wifi = ShadowNetwork.newInstance(2);
        for (Network network : new Network[] {vpn, wifi}) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Both networks have INTERNET and differ only in transport, so binding to wifi shows
            // the VPN network is passed over.
            shadowOf(caps).addTransportType(network == vpn ? NetworkCapabilities.TRANSPORT_VPN : NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
            shadowOf(cm).setNetworkCapabilities(network, caps);
        }
        assertEquals(true, call(DEVICE, "bindDirect", Map.of("enable", true)));
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        assertEquals(true, call(DEVICE, "bindDirect", Map.of("enable", false)));
        assertNull(cm.getBoundNetworkForProcess());

        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // canInstall reports the package manager's setting, false until the shadow allows install
        // requests.
        assertEquals(false, call(DEVICE, "canInstall", null));
        pm.setCanRequestPackageInstalls(true);
        assertEquals(true, call(DEVICE, "canInstall", null));

        assertNull(call(DEVICE, "defaultBrowser", null));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")), resolveInfo("org.browser"));
        assertEquals("org.browser", call(DEVICE, "defaultBrowser", null));

        PackageInfo other = new PackageInfo();
        other.packageName = "org.other";
        pm.installPackage(other);
        List<?> apps = (List<?>) call(DEVICE, "apps", null);
        // Each entry of apps is a map keyed by "packageName", among others.
        assertTrue(apps.stream().anyMatch(app -> "org.other".equals(((Map<?, ?>) app).get("packageName"))));
        pm.setApplicationIcon("org.other", new ColorDrawable(Color.RED));
        assertTrue(call(DEVICE, "appIcon", Map.of("packageName", "org.other")) instanceof byte[]);
        // An uninstalled package gets null rather than an error.
        assertNull(call(DEVICE, "appIcon", Map.of("packageName", "org.missing")));

        pm.addResolveInfoForIntent(new Intent(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN), resolveInfo("org.portal"));
        // The list holds the package names of the activities that handle the captive-portal
        // sign-in intent.
        assertEquals(List.of("org.portal"), call(DEVICE, "captivePortalApps", null));

        // Methods the channel does not know answer notImplemented.
        assertEquals("notImplemented", call(DEVICE, "reboot", null));
    }

    @Test
    public void installApkInstallsAnApkOnly() throws Exception {
        File apk = new File(activity.getCacheDir(), "update.apk");
        // A zip whose only entry is an empty AndroidManifest.xml is enough for this install call
        // to succeed.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        assertEquals(true, call(DEVICE, "installApk", Map.of("path", apk.getPath())));
        File text = new File(activity.getCacheDir(), "notes.txt");
        Files.writeString(text.toPath(), "not an apk");
        // An install failure comes back as error code "install" with the installer's message.
        assertEquals("error install INSTALL_FAILED_INVALID_APK: Failed to parse base.apk: no AndroidManifest.xml",
                call(DEVICE, "installApk", Map.of("path", text.getPath())));
        // A missing file gives the file-open failure's message under the same code.
        assertEquals("error install /no/such.apk (No such file or directory)", call(DEVICE, "installApk", Map.of("path", "/no/such.apk")));
        // With no arguments the message is "missing".
        assertEquals("error install missing", call(DEVICE, "installApk", null));
    }

    /**
     * Builds the ResolveInfo the tests register, with only the package name and an activity named
     * <package>.Main set.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
