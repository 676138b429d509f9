/*
 * Bridges a Flutter app to the sing-box core on Android. Calls on the "sing_box" method channel go
 * to config checks, VPN service start, stop and reload, command-client actions, permission and
 * tile requests, and key-value storage, while ten event channels named "sing_box/<name>" stream
 * live data. Suspending work goes through respond, which launches on a main-thread supervisor
 * scope, moves blocking libbox and file work to the IO dispatcher, and turns failures into error
 * codes. initialize must succeed before any other call except getPlatformVersion. Permission
 * requests park one pending Result per kind until an activity callback or the final detach answers
 * it.
 */
package com.lantatra.sing_box

import android.Manifest
import android.app.Activity
import android.app.StatusBarManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lantatra.sing_box.core.AppInfo
import com.lantatra.sing_box.core.KeyValueStorage
import com.lantatra.sing_box.core.LibboxRuntime
import com.lantatra.sing_box.core.NotificationOptions
import com.lantatra.sing_box.core.Paths
import com.lantatra.sing_box.core.ServiceSettings
import com.lantatra.sing_box.core.ServiceState
import com.lantatra.sing_box.core.ServiceStatus
import com.lantatra.sing_box.core.SingBoxError
import com.lantatra.sing_box.core.getLibboxMessage
import com.lantatra.sing_box.plugin.ClashModeStreamHandler
import com.lantatra.sing_box.plugin.ConnectionsStreamHandler
import com.lantatra.sing_box.plugin.GroupsStreamHandler
import com.lantatra.sing_box.plugin.LogsStreamHandler
import com.lantatra.sing_box.plugin.NetworkQualityStreamHandler
import com.lantatra.sing_box.plugin.NotificationsStreamHandler
import com.lantatra.sing_box.plugin.OutboundsStreamHandler
import com.lantatra.sing_box.plugin.StatsStreamHandler
import com.lantatra.sing_box.plugin.StatusStreamHandler
import com.lantatra.sing_box.plugin.StunStreamHandler
import com.lantatra.sing_box.service.ServiceNotification
import com.lantatra.sing_box.service.SingBoxTileService
import com.lantatra.sing_box.service.SingBoxVpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as the method handler and, while an activity is attached, as its
 * activity-result and permission-result listener, so permission outcomes come back through this
 * same object.
 */
class SingBoxPlugin :
    FlutterPlugin,
    ActivityAware,
    MethodCallHandler,
    ActivityResultListener,
    RequestPermissionsResultListener {

    private lateinit var channel: MethodChannel
    /**
     * The application context, not an activity, so starting an activity from it needs
     * FLAG_ACTIVITY_NEW_TASK, as openVpnSettings does.
     */
    private lateinit var context: Context
    /**
     * Kept so onDetachedFromEngine can remove every stream handler it installed.
     */
    private val eventChannels = mutableListOf<EventChannel>()
    /**
     * SupervisorJob keeps one failed call from cancelling the others, and Dispatchers.Main means
     * every Result reply is sent from the main thread; the scope is cancelled in
     * onDetachedFromEngine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Null whenever no activity is attached, and then permission dialogs, the tile request and
     * activity-based settings launches fall back or fail with NO_ACTIVITY.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * At most one pending request per permission kind; a second request while one is set is
     * rejected, and the field is cleared before the stored Result is answered so it is never
     * answered twice.
     */
    private var vpnPermissionResult: Result? = null
    private var notificationPermissionResult: Result? = null

    /**
     * Set once [initialize] has run. Until then every method except
     * initialize and getPlatformVersion answers `NOT_INITIALIZED`.
     */
    private var initialized = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sing_box")
        channel.setMethodCallHandler(this)

        // The streaming handlers share the plugin scope, so their coroutines end when the engine
        // detaches; the status and notifications handlers are built without it.
        val eventStreams = mapOf(
            "status" to StatusStreamHandler(),
            "stats" to StatsStreamHandler(scope),
            "logs" to LogsStreamHandler(scope),
            "groups" to GroupsStreamHandler(scope),
            "outbounds" to OutboundsStreamHandler(scope),
            "clash_mode" to ClashModeStreamHandler(scope),
            "connections" to ConnectionsStreamHandler(scope),
            "notifications" to NotificationsStreamHandler(),
            "network_quality" to NetworkQualityStreamHandler(context, scope),
            "stun" to StunStreamHandler(context, scope),
        )
        // Each map key becomes a channel name under the method channel's name, e.g. "stats"
        // becomes "sing_box/stats".
        eventStreams.forEach { (name, handler) ->
            EventChannel(flutterPluginBinding.binaryMessenger, "sing_box/$name").apply {
                setStreamHandler(handler)
            }.also { eventChannels += it }
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // The gate answers directly instead of going through respond, so an uninitialized call
        // fails at once without launching a coroutine.
        if (call.method != "getPlatformVersion" && call.method != "initialize" && !initialized) {
            result.error("NOT_INITIALIZED", SingBoxError.notInitialized().message, null)
            return
        }

        when (call.method) {
            "initialize" -> respond(result) { initialize(call) }

            "getStatus" -> result.success(ServiceState.INSTANCE.status.wire)

            // Start time while Started, null otherwise.
            "getStartedAt" -> {
                // The state is read once so the status test and startedAt come from the same
                // snapshot, not from two reads that could straddle a state change.
                val snapshot = ServiceState.INSTANCE.current
                result.success(
                    if (snapshot.status == ServiceStatus.Started) snapshot.startedAt
                    else null
                )
            }

            "start" -> respond(result) {
                // A missing "config" throws invalidArgument inside respond, which reports that
                // error's own code.
                val configContent = call.requireString("config")
                // A missing or non-Boolean flag leaves the memory limit enabled.
                val disableMemoryLimit =
                    call.argument<Boolean>("disableMemoryLimit") ?: false
                start(configContent, disableMemoryLimit)
            }

            "stop" -> respond(result) { stop() }

            "reload" -> respond(result) {
                // Optional here: null reloads the running service without checking or saving a new
                // config.
                val configContent = call.argument<String>("config")
                reload(configContent)
            }

            "checkConfig" -> respond(result) {
                checkConfig(call.requireString("config"))
            }

            "formatConfig" -> respond(result) {
                formatConfig(call.requireString("config"))
            }

            "getSingBoxVersion" -> respond(result) {
                // Asking libbox for its version goes through the IO dispatcher so the main thread
                // never blocks on the native library.
                runOnIoDispatcher { Libbox.version() }
            }

            "getLastConfig" -> respond(result) {
                // The file read runs off the main thread, and its value is returned to Flutter
                // unchanged.
                runOnIoDispatcher { Paths.INSTANCE.readLastConfig(context) }
            }

            "selectOutbound" -> commandClient(result) { client ->
                client.selectOutbound(
                    call.requireString("groupTag"),
                    call.requireString("outboundTag"),
                )
            }

            "urlTest" -> commandClient(result) { client ->
                client.urlTest(call.requireString("tag"))
            }

            "setClashMode" -> commandClient(result) { client ->
                client.setClashMode(call.requireString("mode"))
            }

            "setGroupExpand" -> commandClient(result) { client ->
                client.setGroupExpand(
                    call.requireString("groupTag"),
                    call.argument<Boolean>("expand") ?: false,
                )
            }

            "closeConnection" -> commandClient(result) { client ->
                client.closeConnection(call.requireString("id"))
            }

            "closeAllConnections" -> commandClient(result) { client ->
                client.closeConnections()
            }

            "clearLogs" -> commandClient(result) { client ->
                client.clearLogs()
            }

            "hasVpnPermission" -> result.success(hasVpnPermission())

            "requestVpnPermission" -> requestVpnPermission(result)

            "hasNotificationPermission" -> result.success(hasNotificationPermission())

            "requestNotificationPermission" -> requestNotificationPermission(result)

            "openVpnSettings" -> respond(result) { openVpnSettings() }

            "setServiceOptions" -> respond(result) {
                // The whole argument map is the options; if the arguments are not a map, the empty
                // map changes nothing and the call still succeeds with null.
                @Suppress("UNCHECKED_CAST")
                setServiceOptions(call.arguments as? Map<String, Any?> ?: emptyMap())
            }

            "requestAddQuickSettingsTile" ->
                requestAddQuickSettingsTile(call.argument("label"), result)

            "storageRead" -> respond(result) {
                val key = call.requireString("key")
                // A fresh KeyValueStorage is built per call; only the read itself runs on the IO
                // dispatcher.
                runOnIoDispatcher { KeyValueStorage(context).read(key) }
            }

            "storageWrite" -> respond(result) {
                val key = call.requireString("key")
                val value = call.argument<String>("value")
                // The write runs on IO, and the trailing null makes Flutter receive a null
                // success.
                runOnIoDispatcher {
                    KeyValueStorage(context).write(key, value)
                    null
                }
            }

            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")

            else -> result.notImplemented()
        }
    }

    // ---- Method implementations ----

    private suspend fun initialize(call: MethodCall): Map<String, Any?> {
        val settings = ServiceSettings(context)
        call.argument<Number>("logMaxLines")?.toInt()?.let {
            // Accepting any Number copes with the channel sending either Int or Long; values of 0
            // or less, e.g. -5, leave the stored logMaxLines unchanged.
            if (it > 0) settings.logMaxLines = it
        }
        call.argument<Boolean>("debug")?.let { settings.debug = it }

        val options = NotificationOptions.fromMap(
            call.argument<Map<String, Any?>>("android")
        )
        // The options are stored in settings before the notification channel is created from them,
        // and the tile request later reads the icon from this stored copy.
        settings.notificationOptions = options
        ServiceNotification.createChannel(context, options)

        // Runtime setup runs on IO; if it or the tile install throws, respond reports the error
        // and initialized stays false, so initialize can be called again.
        runOnIoDispatcher { LibboxRuntime.INSTANCE.ensureSetup(context) }
        SingBoxTileService.install(context)
        // Set before the version lookup, so a failure in Libbox.version() reports an error even
        // though the plugin is already marked initialized.
        initialized = true

        val version = runOnIoDispatcher { Libbox.version() }
        return mapOf(
            "singBoxVersion" to version,
            "status" to ServiceState.INSTANCE.status.wire,
            "workingDirectory" to Paths.INSTANCE.workingDir(context).path,
        )
    }

    /**
     * ensureSetup sits outside the try, so setup failures keep their own error, while any
     * exception from the libbox check becomes INVALID_CONFIG with libbox's message.
     */
    private suspend fun checkConfig(configContent: String) {
        runOnIoDispatcher {
            LibboxRuntime.INSTANCE.ensureSetup(context)
            try {
                Libbox.checkConfig(configContent)
            } catch (e: Exception) {
                throw SingBoxError("INVALID_CONFIG", e.getLibboxMessage())
            }
        }
    }

    private suspend fun formatConfig(configContent: String): String =
        runOnIoDispatcher {
            LibboxRuntime.INSTANCE.ensureSetup(context)
            try {
                // The libbox result is wrapped, and .value is the formatted text sent back to
                // Flutter.
                Libbox.formatConfig(configContent).value
            } catch (e: Exception) {
                throw SingBoxError("INVALID_CONFIG", e.getLibboxMessage())
            }
        }

    /**
     * VpnService.prepare returns null once the user has granted VPN consent; any exception it
     * throws counts as not granted.
     */
    private fun hasVpnPermission(): Boolean =
        runCatching { VpnService.prepare(context) == null }.getOrDefault(false)

    private suspend fun start(configContent: String, disableMemoryLimit: Boolean) {
        // Validate the config before checking the VPN permission.
        checkConfig(configContent)

        // Because this comes after checkConfig, an invalid config reports INVALID_CONFIG even when
        // permission is missing.
        if (!hasVpnPermission()) throw SingBoxError.permissionDenied()

        val settings = ServiceSettings(context)
        // The memory-limit flag and the config are saved on IO before the state branch, so they
        // stay stored even if the start below fails.
        runOnIoDispatcher {
            settings.disableMemoryLimit = disableMemoryLimit
            Paths.INSTANCE.writeLastConfig(context, configContent)
        }

        val running = SingBoxVpnService.getInstance()
        // Started or Starting reloads the running instance; Stopping or Stopped starts the
        // service.
        when (ServiceState.INSTANCE.status) {
            ServiceStatus.Started, ServiceStatus.Starting -> {
                // Starting with no instance yet means a start is already in progress, so the call
                // returns quietly; Started with no instance throws notRunning.
                if (running == null && ServiceState.INSTANCE.status == ServiceStatus.Starting) return
                (running ?: throw SingBoxError.notRunning()).reload()
            }

            ServiceStatus.Stopping, ServiceStatus.Stopped -> {
                // True only for Stopped: the pending stop is dropped and the state moves to
                // Starting first; for Stopping the service is started with no state change.
                val cancelledPendingStop = ServiceState.INSTANCE.status == ServiceStatus.Stopped
                if (cancelledPendingStop) {
                    // Drop any pending stop and report Starting before the
                    // service is started.
                    SingBoxVpnService.cancelPendingStop()
                    ServiceState.INSTANCE.update { it.copy(ServiceStatus.Starting, null) }
                }
                try {
                    // If starting the service throws, the message is prefixed with "android:
                    // cannot start the VPN service:" and reported as START_FAILED.
                    SingBoxVpnService.start(context)
                } catch (e: Exception) {
                    val message =
                        "android: cannot start the VPN service: ${e.getLibboxMessage()}"
                    if (cancelledPendingStop) {
                        // Undo the Starting state set above, keeping the error.
                        ServiceState.INSTANCE.update { it.copy(ServiceStatus.Stopped, null, message) }
                    }
                    throw SingBoxError("START_FAILED", message)
                }
            }
        }
    }

    /**
     * A live instance is told to stop as a user action; with no instance and a state that is not
     * Stopped, a stop request is left for the service to pick up. When already Stopped this does
     * nothing.
     */
    private fun stop() {
        val running = SingBoxVpnService.getInstance()
        if (running != null) {
            running.requestStop(userInitiated = true)
        } else if (ServiceState.INSTANCE.status != ServiceStatus.Stopped) {
            // No service instance in this process: leave a pending stop request.
            SingBoxVpnService.requestPendingStop(context)
        }
    }

    private suspend fun reload(configContent: String?) {
        // Checks the running state first, so a reload while stopped fails with notRunning before
        // any config check.
        if (!ServiceState.INSTANCE.isRunning) throw SingBoxError.notRunning()
        if (configContent != null) {
            // The config is validated before it is written, so an invalid config never replaces
            // the saved one.
            checkConfig(configContent)
            runOnIoDispatcher { Paths.INSTANCE.writeLastConfig(context, configContent) }
        }
        // isRunning can be true while no instance exists in this process, and that case also
        // throws notRunning.
        val running = SingBoxVpnService.getInstance() ?: throw SingBoxError.notRunning()
        running.reload()
    }

    /**
     * Only keys whose value is a Boolean are applied; missing or wrongly typed keys keep their
     * stored settings.
     */
    private fun setServiceOptions(options: Map<String, Any?>) {
        val settings = ServiceSettings(context)
        (options["startOnBoot"] as? Boolean)?.let { settings.startOnBoot = it }
        (options["recoverOnNetworkChange"] as? Boolean)?.let {
            settings.recoverOnNetworkChange = it
        }
        (options["quickSettingsTile"] as? Boolean)?.let {
            settings.quickSettingsTile = it
            // Enables or disables the tile service component.
            SingBoxTileService.setEnabled(context, it)
        }
    }

    /**
     * Asks the system to add the quick settings tile (Android 13+, activity
     * required). A non-blank `label` is stored as the tile title; otherwise the
     * stored one or the app name is used. Answers "added", "alreadyAdded",
     * "declined" or "unsupported".
     */
    private fun requestAddQuickSettingsTile(label: String?, result: Result) {
        val hostActivity = getActivity()
        // Below API 33, or with no activity, the call answers "unsupported" without touching
        // settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hostActivity == null) {
            result.success("unsupported")
            return
        }
        // The tile setting, the label and the enabled component are saved before the system
        // prompt, so they stay on even if the request is declined or fails.
        val settings = ServiceSettings(context)
        settings.quickSettingsTile = true
        if (!label.isNullOrBlank()) settings.tileLabel = label
        SingBoxTileService.setEnabled(context, true)

        val statusBarManager = hostActivity.getSystemService(StatusBarManager::class.java)
        if (statusBarManager == null) {
            result.success("unsupported")
            return
        }

        // The tile icon comes from the notification icon stored at initialize, resolved through
        // AppInfo.
        val icon = Icon.createWithResource(
            context,
            AppInfo.iconResource(context, settings.notificationOptions.icon),
        )
        try {
            // The system callback runs on the main executor and answers the Result exactly once;
            // an exception from the request itself is logged and answered as "unsupported".
            statusBarManager.requestAddTileService(
                SingBoxTileService.component(context),
                settings.tileLabel ?: AppInfo.label(context),
                icon,
                ContextCompat.getMainExecutor(context),
            ) { addResult ->
                result.success(
                    when (addResult) {
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "added"
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "alreadyAdded"
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "declined"
                        else -> "unsupported"
                    }
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "requestAddTileService", e)
            result.success("unsupported")
        }
    }

    /**
     * Opens the system VPN settings from the activity when one is attached, otherwise from the
     * application context as a new task.
     */
    private fun openVpnSettings() {
        val intent = Intent(android.provider.Settings.ACTION_VPN_SETTINGS)
        val hostActivity = getActivity()
        if (hostActivity != null) {
            hostActivity.startActivity(intent)
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Asks for the `POST_NOTIFICATIONS` runtime permission (Android 13+). On
     * API < 33 the call succeeds immediately.
     */
    private fun requestNotificationPermission(result: Result) {
        // Below API 33 hasNotificationPermission is always true, so this returns before any
        // activity or pending-request check.
        if (hasNotificationPermission()) {
            result.success(true)
            return
        }
        val hostActivity = getActivity()
        if (hostActivity == null) {
            result.error("NO_ACTIVITY", SingBoxError.noActivity().message, null)
            return
        }
        if (notificationPermissionResult != null) {
            result.error(
                "INTERNAL",
                "A notification permission request is already in progress",
                null,
            )
            return
        }
        // Stored before the system dialog opens, so onRequestPermissionsResult can find it.
        notificationPermissionResult = result
        ActivityCompat.requestPermissions(
            hostActivity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_NOTIFICATIONS,
        )
    }

    /**
     * Below API 33 notifications need no runtime permission, so this is true without any check.
     */
    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    private fun requestVpnPermission(result: Result) {
        // A failing prepare is answered as INTERNAL with the exception's message; a null intent
        // means consent is already granted.
        val intent = try {
            VpnService.prepare(context)
        } catch (e: Exception) {
            result.error("INTERNAL", e.getLibboxMessage(), null)
            return
        }
        if (intent == null) {
            result.success(true)
            return
        }
        val hostActivity = getActivity()
        if (hostActivity == null) {
            result.error("NO_ACTIVITY", SingBoxError.noActivity().message, null)
            return
        }
        if (vpnPermissionResult != null) {
            result.error("INTERNAL", "A VPN permission request is already in progress", null)
            return
        }
        // Stored before the consent activity starts so onActivityResult can answer it; a failed
        // launch clears it again so later requests are not blocked.
        vpnPermissionResult = result
        @Suppress("DEPRECATION")
        try {
            hostActivity.startActivityForResult(intent, REQUEST_VPN)
        } catch (e: Exception) {
            vpnPermissionResult = null
            result.error("INTERNAL", e.getLibboxMessage(), null)
        }
    }

    // ---- Permission results ----

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for other request codes so other listeners can handle them; a matching
        // code with no pending Result is still consumed.
        if (requestCode != REQUEST_VPN) return false
        val pending = vpnPermissionResult ?: return true
        vpnPermissionResult = null
        // RESULT_OK counts as granted, and otherwise permission is checked again, so consent that
        // already holds still answers true.
        pending.success(resultCode == Activity.RESULT_OK || hasVpnPermission())
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != REQUEST_NOTIFICATIONS) return false
        val pending = notificationPermissionResult ?: return true
        notificationPermissionResult = null
        // grantResults is ignored; the answer is a fresh permission check, so it is correct
        // however the dialog ended.
        pending.success(hasNotificationPermission())
        return true
    }

    // ---- Helpers ----

    private suspend fun <T> runOnIoDispatcher(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    /**
     * Runs [block] and forwards its result (or a typed [SingBoxError]) to
     * [result]; other exceptions are reported as `INTERNAL`.
     */
    private fun respond(result: Result, block: suspend () -> Any?) {
        // Each call runs in its own coroutine on the plugin scope, and the Result is answered
        // once: success with block's value (null for Unit, which the channel codec cannot send), a
        // SingBoxError with its own code and message, or any other exception logged and reported
        // as INTERNAL.
        scope.launch {
            try {
                result.success(block().takeIf { it != Unit })
            } catch (e: SingBoxError) {
                result.error(e.code, e.message, null)
            } catch (e: Exception) {
                Log.e(TAG, "method call failed", e)
                result.error("INTERNAL", e.getLibboxMessage(), null)
            }
        }
    }

    /**
     * Checks the running state, then builds a new standalone CommandClient on IO for every call;
     * any exception while creating it or running block becomes COMMAND_FAILED, and success returns
     * null to Flutter.
     */
    private fun commandClient(result: Result, block: (CommandClient) -> Unit) {
        respond(result) {
            if (!ServiceState.INSTANCE.isRunning) throw SingBoxError.notRunning()
            runOnIoDispatcher {
                try {
                    block(Libbox.newStandaloneCommandClient())
                } catch (e: Exception) {
                    throw SingBoxError("COMMAND_FAILED", e.getLibboxMessage())
                }
            }
            null
        }
    }

    /**
     * A missing argument or one that is not a String throws invalidArgument naming the argument,
     * e.g. Missing argument "tag".
     */
    private fun MethodCall.requireString(name: String): String =
        argument<String>(name) ?: throw SingBoxError.invalidArgument("Missing argument \"$name\"")

    // ---- ActivityAware ----

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Adding both listeners here lets VPN consent and notification permission results reach
        // this plugin; detachActivity removes them.
        activityBinding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * A configuration change only unhooks the activity and keeps any pending permission Result, so
     * it can still be answered after the activity reattaches.
     */
    override fun onDetachedFromActivityForConfigChanges() = detachActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    /**
     * On a final detach no callback can arrive anymore, so pending requests are answered now with
     * the current permission state instead of being left unanswered.
     */
    override fun onDetachedFromActivity() {
        detachActivity()
        vpnPermissionResult?.success(hasVpnPermission())
        vpnPermissionResult = null
        notificationPermissionResult?.success(hasNotificationPermission())
        notificationPermissionResult = null
    }

    private fun getActivity(): Activity? = activityBinding?.activity

    private fun detachActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }

    /**
     * Drops the method and stream handlers and cancels the shared scope, which also ends the
     * stream handlers' coroutines.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannels.forEach { it.setStreamHandler(null) }
        eventChannels.clear()
        scope.cancel()
    }

    private companion object {
        const val TAG = "sing_box"
        /**
         * The two request codes are distinct, so each result callback can tell its own request
         * from the other and from other plugins.
         */
        const val REQUEST_VPN = 23297
        const val REQUEST_NOTIFICATIONS = 23298
    }
}
