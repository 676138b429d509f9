/*
 * Checks the plugin's method-channel calls by sending them through Host and reading each Reply's
 * kind, code and value. Side effects are checked through ServiceSettings, the app's
 * SharedPreferences and package manager, the notification manager, and Robolectric shadows of the
 * activity, the VPN service and the status-bar tiles. Most tests start from initialized(), because
 * calls made before initialize answer NOT_INITIALIZED. Permission requests are sent without
 * waiting, so a test can open a second request while the first is pending, then deliver the
 * system's answer or detach the engine and read the first reply.
 */
package com.lantatra.sing_box;

import static android.app.StatusBarManager.TILE_ADD_REQUEST_ERROR_APP_NOT_IN_FOREGROUND;
import static android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED;
import static android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED;
import static android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.lantatra.sing_box.core.LibboxRuntime;
import com.lantatra.sing_box.core.NotificationOptions;
import com.lantatra.sing_box.core.ServiceSettings;
import com.lantatra.sing_box.service.SingBoxTileService;
import com.lantatra.sing_box.service.SingBoxVpnService;

import io.nekohasekai.libbox.Libbox;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import robolectric.tile.ShadowStatusBarTiles;

@RunWith(RobolectricTestRunner.class)
public class MethodsTest {
    @Test
    public void initializeStoresOptionsAndCanBeRetried() {
        Host host = new Host();
        // A non-numeric logMaxLines makes initialize fail with INTERNAL. The next call still
        // answers NOT_INITIALIZED, so a failed initialize leaves nothing half set up and can
        // simply be called again.
        assertEquals("INTERNAL", host.call("initialize", Map.of("logMaxLines", "many")).code);
        assertEquals("NOT_INITIALIZED", host.call("storageRead", Map.of("key", "k")).code);

        // The blank channel name, the numeric content and the string stop flag are not usable
        // values. The expected options below replace them with "VPN", "Connected" and defaults,
        // while the channel id, the title and the false traffic flag are kept.
        Map<String, Object> android = Map.of("notificationChannelId", "airport", "notificationChannelName", " ",
                "notificationTitle", "Airport", "notificationContent", 5, "showStopAction", "no", "showTrafficInNotification", false);
        assertEquals("success", host.call("initialize", Map.of("logMaxLines", 0, "debug", true, "android", android)).kind);
        ServiceSettings settings = new ServiceSettings(host.app);
        // Zero is not stored as a line limit; the settings fall back to the default.
        assertEquals(ServiceSettings.DEFAULT_LOG_MAX_LINES, settings.getLogMaxLines());
        assertTrue(settings.getDebug());
        assertEquals(new NotificationOptions("airport", "VPN", "Airport", "Connected", null, false, true, "Stop", null),
                settings.getNotificationOptions());
        // The channel is created during initialize under the fallback name, at low importance.
        NotificationChannel channel = host.app.getSystemService(NotificationManager.class).getNotificationChannel("airport");
        assertEquals("VPN", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertTrue(LibboxRuntime.INSTANCE.isSetup());

        // A Long is accepted as a number just like an Integer.
        host.call("initialize", Map.of("logMaxLines", 200L));
        assertEquals(200, settings.getLogMaxLines());
        // A negative limit is ignored and the previous 200 stays. Debug stays true when it is left
        // out, but leaving out the android block brings the channel id back to "sing_box_vpn".
        host.call("initialize", Map.of("logMaxLines", -5));
        assertEquals(200, settings.getLogMaxLines());
        assertTrue(settings.getDebug());
        assertEquals("sing_box_vpn", settings.getNotificationOptions().getChannelId());

        // The tile listener: with the tile on, each state change asks the system to bind the tile.
        host.call("setServiceOptions", Map.of("quickSettingsTile", true));
        // The shadow's list is cleared here so that only the requests made by this start and stop
        // are counted.
        ShadowStatusBarTiles.listening.clear();
        // A null prepare result means the VPN needs no consent, so start can go ahead without a
        // consent screen.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("success null", host.call("start", Map.of("config", "{}")).toString());
        host.await("connected", () -> "connected".equals(host.call("getStatus", null).value));
        host.call("stop", null);
        host.await("disconnected", () -> "disconnected".equals(host.call("getStatus", null).value));
        assertTrue(ShadowStatusBarTiles.listening.size() >= 4);
        // Every recorded request must name this plugin's tile service.
        assertTrue(ShadowStatusBarTiles.listening.stream().allMatch(tile(host)::equals));
    }

    @Test
    public void vpnPermission() {
        Host host = initialized();
        // host.consent = false makes the consent screen decline, and the request then resolves to
        // false rather than to an error.
        assertEquals(false, host.call("hasVpnPermission", null).value);
        host.consent = false;
        assertEquals("success false", host.call("requestVpnPermission", null).toString());

        // With consent still off, the reply stays empty while the consent screen is open. A second
        // request made meanwhile fails with INTERNAL, so only one request can be pending. Once
        // consent is on, pump(20) lets the main looper deliver the pending answer.
        Host.Reply waiting = host.send("sing_box", "requestVpnPermission", null);
        assertNull(waiting.kind);
        assertEquals("INTERNAL", host.call("requestVpnPermission", null).code);
        host.consent = true;
        host.pump(20);
        assertEquals("success true", waiting.toString());
        assertEquals(true, host.call("hasVpnPermission", null).value);
        // Once permission is held, the request answers true at once and opens no consent screen.
        assertEquals(true, host.call("requestVpnPermission", null).value);
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void notificationPermission() {
        Host host = initialized();
        assertEquals(false, host.call("hasNotificationPermission", null).value);
        // The request opens the system dialog for POST_NOTIFICATIONS and stays unanswered until
        // answerPermissionDialog delivers the user's choice.
        Host.Reply waiting = host.send("sing_box", "requestNotificationPermission", null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("INTERNAL", host.call("requestNotificationPermission", null).code);
        answerPermissionDialog(host, false);
        assertEquals("success false", waiting.toString());

        waiting = host.send("sing_box", "requestNotificationPermission", null);
        // A grant resolves the waiting request to true, and later requests answer true without a
        // dialog.
        answerPermissionDialog(host, true);
        assertEquals("success true", waiting.toString());
        assertEquals(true, host.call("hasNotificationPermission", null).value);
        assertEquals(true, host.call("requestNotificationPermission", null).value);
    }

    @Test
    public void finalDetachAnswersWaitingRequestsAndLeavesNoActivity() {
        Host host = initialized();
        Host.Reply vpn = host.send("sing_box", "requestVpnPermission", null);
        Host.Reply notification = host.send("sing_box", "requestNotificationPermission", null);
        // Detaching the engine from its activity answers both pending requests with false, so no
        // caller is left waiting.
        host.activity.getFlutterEngine().detachFromActivity();
        assertEquals("success false", vpn.toString());
        assertEquals("success false", notification.toString());

        // Without an activity, both permission requests fail with NO_ACTIVITY. openVpnSettings
        // still works: it starts from the application context and therefore sets
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals("NO_ACTIVITY", host.call("requestVpnPermission", null).code);
        assertEquals("NO_ACTIVITY", host.call("requestNotificationPermission", null).code);
        shadowOf(host.activity).clearNextStartedActivities();
        assertEquals("success null", host.call("openVpnSettings", null).toString());
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_VPN_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The tile request answers "unsupported" without an activity, and no label is stored.
        assertEquals("unsupported", host.call("requestAddQuickSettingsTile", Map.of("label", "VPN")).value);
        assertNull(new ServiceSettings(host.app).getTileLabel());
    }

    @Test
    public void openVpnSettingsFromTheActivity() {
        Host host = initialized();
        // With an activity attached, the settings screen is started from the activity, without the
        // new-task flag.
        assertEquals("success null", host.call("openVpnSettings", null).toString());
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_VPN_SETTINGS, settings.getAction());
        assertEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void serviceOptionsAreStoredAndApplied() {
        Host host = initialized();
        ServiceSettings settings = new ServiceSettings(host.app);
        // Options are stored, and quickSettingsTile also enables the tile service component in the
        // package manager.
        host.call("setServiceOptions", Map.of("startOnBoot", true, "recoverOnNetworkChange", false, "quickSettingsTile", true));
        assertTrue(settings.getStartOnBoot());
        assertTrue(settings.getQuickSettingsTile());
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager().getComponentEnabledSetting(tile(host)));
        assertEquals(Service.START_NOT_STICKY, startCommand(host));

        // "no" is not a boolean, so startOnBoot keeps its stored true. The service's start mode
        // becomes sticky with this second set of options.
        assertEquals("success null", host.call("setServiceOptions",
                Map.of("startOnBoot", "no", "recoverOnNetworkChange", true, "quickSettingsTile", false)).toString());
        assertTrue(settings.getStartOnBoot());
        assertFalse(settings.getQuickSettingsTile());
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, host.app.getPackageManager().getComponentEnabledSetting(tile(host)));
        assertEquals(Service.START_STICKY, startCommand(host));
        // A non-map argument is still answered with success.
        assertEquals("success null", host.call("setServiceOptions", "not a map").toString());
    }

    @Test
    public void requestAddQuickSettingsTile() {
        Host host = initialized();
        ServiceSettings settings = new ServiceSettings(host.app);
        // The shadow's answer codes map to "added", "alreadyAdded", "declined" and "unsupported".
        // An added tile stores its label, sets the tile option and enables the component.
        ShadowStatusBarTiles.answer = TILE_ADD_REQUEST_RESULT_TILE_ADDED;
        assertEquals("added", host.call("requestAddQuickSettingsTile", Map.of("label", "Airport VPN")).value);
        assertEquals(tile(host), ShadowStatusBarTiles.addedComponent);
        assertEquals("Airport VPN", ShadowStatusBarTiles.addedLabel);
        assertEquals("Airport VPN", settings.getTileLabel());
        assertTrue(settings.getQuickSettingsTile());
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager().getComponentEnabledSetting(tile(host)));

        ShadowStatusBarTiles.answer = TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED;
        // After a blank label, the shadow's recorded label is still the earlier "Airport VPN".
        assertEquals("alreadyAdded", host.call("requestAddQuickSettingsTile", Map.of("label", " ")).value);
        assertEquals("Airport VPN", ShadowStatusBarTiles.addedLabel);
        ShadowStatusBarTiles.answer = TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED;
        assertEquals("declined", host.call("requestAddQuickSettingsTile", null).value);
        ShadowStatusBarTiles.answer = TILE_ADD_REQUEST_ERROR_APP_NOT_IN_FOREGROUND;
        assertEquals("unsupported", host.call("requestAddQuickSettingsTile", null).value);
    }

    @Test
    public void storageVersionAndUnknownMethods() {
        Host host = initialized();
        // Values go to the "sing_box" SharedPreferences under the given key.
        assertEquals("success null", host.call("storageWrite", Map.of("key", "token", "value", "abc")).toString());
        assertEquals("abc", host.call("storageRead", Map.of("key", "token")).value);
        assertEquals("abc", host.app.getSharedPreferences("sing_box", 0).getString("token", null));
        // A null value needs a HashMap, since Map.of rejects nulls; writing null removes the key,
        // and reading it afterwards gives success with null.
        Map<String, Object> remove = new HashMap<>();
        remove.put("key", "token");
        remove.put("value", null);
        host.call("storageWrite", remove);
        assertFalse(host.app.getSharedPreferences("sing_box", 0).contains("token"));
        assertEquals("success null", host.call("storageRead", Map.of("key", "token")).toString());
        // A missing key argument, or a null argument map, fails with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", host.call("storageRead", null).code);
        assertEquals("INVALID_ARGUMENT", host.call("storageWrite", Map.of("value", "x")).code);

        assertEquals(Libbox.version(), host.call("getSingBoxVersion", null).value);
        // A method the plugin does not know gets a notImplemented reply.
        assertEquals("notImplemented", host.call("getWidget", null).kind);
    }

    private static Host initialized() {
        Host host = new Host();
        // Null arguments make initialize use its defaults.
        host.call("initialize", null);
        return host;
    }

    private static ComponentName tile(Host host) {
        // The tile service component that setServiceOptions enables and
        // requestAddQuickSettingsTile asks the system to add.
        return new ComponentName(host.app, SingBoxTileService.class);
    }

    /** The system's permission dialog ends: the user's choice comes back to the activity as the system sends it. */
    private static void answerPermissionDialog(Host host, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        if (grant) shadowOf(host.app).grantPermissions(asked.requestedPermissions);
        // These extras are the platform's keys for a permission-request result, carrying one
        // result per requested permission.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? PERMISSION_GRANTED : PERMISSION_DENIED});
        // The "@android:requestPermissions:" who-string sends the result down the activity's
        // permission-result path, as a real dialog would.
        shadowOf(host.activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
    }

    /** The system delivers a start command (the stop action, so no VPN starts) to a new service. */
    private static int startCommand(Host host) {
        // A new service is created for each call, so the mode it returns reflects the settings
        // stored at that moment. destroy() releases it before the next call.
        ServiceController<SingBoxVpnService> controller = Robolectric.buildService(SingBoxVpnService.class).create();
        int mode = controller.get().onStartCommand(new Intent(host.app.getPackageName() + ".sing_box.STOP"), 0, 1);
        controller.destroy();
        return mode;
    }
}
