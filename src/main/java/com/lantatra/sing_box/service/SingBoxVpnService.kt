/*
 * Runs the sing-box core as an Android VPN foreground service and keeps the shared ServiceState
 * status in step with it. A start request goes from onStartCommand to requestStart on the main
 * thread, which shows the notification, sets the status to Starting and runs doStart on IO under
 * the lifecycle mutex; doStart loads the last saved configuration into a new or reused
 * CommandServer. A stop goes through requestStop, which moves from Stopping to Stopped, closes the
 * core under the same mutex, and then either runs a queued start or stops the service. The core
 * calls back through CommandServerHandler, and openTun builds the TUN interface from its
 * TunOptions. The main-thread flags pendingStart and startInProgress, the companion's pendingStop
 * flag and the shared coroutine scope coordinate these paths.
 */
package com.lantatra.sing_box.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.ProxyInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lantatra.sing_box.core.AppInfo
import com.lantatra.sing_box.core.CoreNotifications
import com.lantatra.sing_box.core.LibboxRuntime
import com.lantatra.sing_box.core.Paths
import com.lantatra.sing_box.core.ServiceSettings
import com.lantatra.sing_box.core.ServiceState
import com.lantatra.sing_box.core.ServiceStatus
import com.lantatra.sing_box.core.SingBoxError
import com.lantatra.sing_box.core.getLibboxMessage
import com.lantatra.sing_box.core.toList
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SingBoxVpnService : VpnService(), CommandServerHandler {
    /**
     * Serializes doStart, reload and the teardown in requestStop, so a command server is never
     * being created and closed at the same time.
     */
    private val lifecycle = Mutex()
    /**
     * Conflated, so only the newest idle state waits; a burst of idle broadcasts reaches the
     * consumer loop in onCreate as one value.
     */
    private val idleUpdates = Channel<Boolean>(Channel.CONFLATED)

    /**
     * These are assigned in onCreate, and any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var platform: PlatformInterfaceImpl
    private lateinit var notification: ServiceNotification
    private lateinit var settings: ServiceSettings
    /**
     * Written on IO coroutines and read on the main thread and in the idle loop; null means no
     * core exists.
     */
    @Volatile
    private var commandServer: CommandServer? = null
    /**
     * Keeps registerReceivers and unregisterReceivers idempotent.
     */
    private var receiverRegistered = false
    /**
     * Replaced by openTun and closed by closeTun or onDestroy; volatile because those run on
     * different threads.
     */
    @Volatile
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Set by openTun when it installs an HTTP proxy, and reported back to the core by
     * getSystemProxyStatus.
     */
    @Volatile
    private var systemProxyAvailable = false
    /**
     * Set when a start arrives while the status is Stopping. The end of requestStop consumes it by
     * calling requestStart, and user-initiated stops clear it. Main thread only.
     */
    private var pendingStart = false
    /**
     * True from requestStart until its doStart coroutine finishes. A Starting status without this
     * flag makes requestStart launch a new start instead of returning.
     */
    private var startInProgress = false

    // ---- BroadcastReceiver ---------------------------------------------------

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // The stop action string carries the package name; the stop counts as
                // user-initiated, so it clears the saved running flag.
                actionStop(context) -> requestStop(errorMessage = null, userInitiated = true)
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> updateIdleMode()
            }
        }
    }

    private fun registerReceivers() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(actionStop(this@SingBoxVpnService))
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        // Not exported, so other apps cannot send the stop action, while system broadcasts such as
        // the idle change still arrive.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private fun unregisterReceivers() {
        if (!receiverRegistered) return
        // unregisterReceiver throws when the receiver is not registered, so that failure is
        // ignored.
        runCatching { unregisterReceiver(receiver) }
        receiverRegistered = false
    }

    // ---- service lifecycle ---------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        // Published for getInstance callers; onDestroy clears it only while it still points at
        // this instance.
        instance = this
        settings = ServiceSettings(this)
        platform = PlatformInterfaceImpl(this)
        notification = ServiceNotification(this, scope)
        registerReceivers()
        // Pause or wake the core when the device enters or leaves idle mode.
        scope.launch(Dispatchers.IO) {
            for (idle in idleUpdates) {
                // The server is read on every update, and an update arriving while no core exists
                // is dropped; runCatching keeps the loop alive if pause or wake fails.
                commandServer?.let { server -> runCatching { if (idle) server.pause() else server.wake() } }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == actionStop(this)) {
            requestStop(errorMessage = null, userInitiated = true)
        } else {
            requestStart()
        }
        // A fresh ServiceSettings reads the current value. With START_STICKY the system may
        // re-create the service with a null intent, which takes the requestStart branch.
        return if (ServiceSettings(this).recoverOnNetworkChange) START_STICKY else START_NOT_STICKY
    }

    override fun onRevoke() {
        // Not user-initiated, so a queued start survives and the saved running flag is kept.
        requestStop("android: VPN permission revoked", userInitiated = false)
    }

    override fun onDestroy() {
        unregisterReceivers()
        // Closing the channel ends the for loop in the coroutine started by onCreate.
        idleUpdates.close()
        if (instance === this) instance = null

        val server = commandServer
        // Tear down whatever is left unless the service is already fully stopped.
        if (server != null || ServiceState.INSTANCE.status != ServiceStatus.Stopped) {
            // The fields are cleared synchronously and the coroutine works on captured copies. The
            // scope lives in the companion, so this teardown can finish after super.onDestroy
            // returns.
            commandServer = null
            val fd = tunFd
            tunFd = null
            scope.launch(Dispatchers.IO) {
                runCatching { fd?.close() }
                DefaultNetworkMonitor.INSTANCE.stop()
                if (server != null) {
                    runCatching { server.closeService() }
                    runCatching { server.close() }
                }
                ServiceState.INSTANCE.update { it.copy(status = ServiceStatus.Stopped, startedAt = null) }
            }
        }
        super.onDestroy()
    }

    /** Shows the foreground notification and starts the core. Main-thread only. */
    private fun requestStart() {
        // The foreground notification goes up before any other check, because a service started
        // with startForegroundService must enter the foreground soon after.
        notification.update(settings.notificationOptions)
        try {
            notification.show()
        } catch (error: Exception) {
            Log.e(TAG, "startForeground", error)
            // A failure marks the state Stopped and stops the service only when no core exists and
            // no start is running; otherwise the active core is left untouched.
            if (commandServer == null && !startInProgress) {
                ServiceState.INSTANCE.update {
                    it.copy(
                        status = ServiceStatus.Stopped,
                        startedAt = null,
                        error = "android: cannot start foreground service: ${error.getLibboxMessage()}",
                    )
                }
                stopSelf()
            }
            return
        }

        // A stop was requested before this start command arrived: the notification had to be
        // shown anyway, so tear down here instead of starting the core.
        if (pendingStop) {
            pendingStop = false
            // With a core or a start already active, the flag is only cleared and the normal
            // status check below decides.
            if (commandServer == null && !startInProgress) {
                notification.close()
                stopSelf()
                return
            }
        }

        // Started returns, and Starting returns only while a start is really in flight. Stopping
        // queues this start for the end of requestStop, and Stopped falls through to begin a new
        // start.
        when (ServiceState.INSTANCE.status) {
            ServiceStatus.Started -> return
            ServiceStatus.Starting -> if (startInProgress) return
            ServiceStatus.Stopping -> { pendingStart = true; return }
            ServiceStatus.Stopped -> {}
        }
        // Set on the main thread before the launch, so a second requestStart on the same thread
        // already sees it.
        startInProgress = true
        ServiceState.INSTANCE.update { it.copy(status = ServiceStatus.Starting, startedAt = null) }
        scope.launch(Dispatchers.IO) {
            // Records that the VPN should be running before the attempt itself, so the flag is set
            // even if the start then fails.
            settings.setWasRunning(true)
            try {
                lifecycle.withLock {
                    doStart()
                }
            } finally {
                // Reset on Main because startInProgress is main-thread state; the finally resets
                // it after failures too.
                withContext(Dispatchers.Main) { startInProgress = false }
            }
        }
    }

    private suspend fun doStart() {
        try {
            LibboxRuntime.INSTANCE.ensureSetup(this)
            val options = Paths.INSTANCE.readLastConfig(this)
                ?: throw IllegalStateException("android: no configuration, start the VPN from the app first")
            // prepare returns a consent intent while the user has not granted VPN permission, and
            // null once it is granted.
            if (prepare(this) != null) {
                throw IllegalStateException("android: missing VPN permission")
            }
            // Each isStarting check lets doStart return early once a stop has moved the status to
            // Stopping. requestStop's teardown waits on the same mutex, so it cleans up whatever
            // doStart had created by then.
            if (!isStarting()) return
            DefaultNetworkMonitor.INSTANCE.start(this)

            // An existing server is reused; a new one is started first and then stored.
            val server = commandServer ?: Libbox.newCommandServer(this, platform).also {
                it.start()
                commandServer = it
            }
            if (!isStarting()) return
            server.startOrReloadService(options, OverrideOptions())
            if (!isStarting()) return
            if (server.needWIFIState()) {
                Log.w(TAG, "configuration uses WIFI rules: reading the SSID needs location permission")
            }

            withContext(Dispatchers.Main) {
                // Checked again on Main, because a stop may have arrived after the last isStarting
                // check.
                if (ServiceState.INSTANCE.status == ServiceStatus.Starting) {
                    val startDate = System.currentTimeMillis()
                    ServiceState.INSTANCE.update {
                        it.copy(
                            status = ServiceStatus.Started,
                            startedAt = startDate,
                            error = null,
                            generation = it.generation + 1,
                        )
                    }
                    notification.refresh()
                    notification.startTrafficUpdates()
                    // Runs once the core exists, so a device that is already idle pauses the core
                    // right away.
                    updateIdleMode()
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "start service", error)
            val message = error.getLibboxMessage()
            withContext(Dispatchers.Main) {
                // The failure becomes an error stop only while the status is still Starting; if a
                // stop is already under way the error is only logged.
                if (ServiceState.INSTANCE.status == ServiceStatus.Starting) {
                    requestStop(errorMessage = message, userInitiated = false)
                }
            }
        }
    }

    /**
     * Status-aware stop: a request while a stop is already in flight is ignored.
     */
    internal fun requestStop(errorMessage: String? = null, userInitiated: Boolean) {
        // A user stop cancels a queued restart, while a stop from an error or a revoke keeps it.
        if (userInitiated) pendingStart = false
        when (ServiceState.INSTANCE.status) {
            ServiceStatus.Stopping -> return
            ServiceStatus.Stopped -> {
                // Already stopped: the service stops itself only if no core is left.
                if (commandServer == null) stopSelf()
                return
            }
            ServiceStatus.Starting, ServiceStatus.Started -> {}
        }
        // The message is kept through Stopping and Stopped; a null message on a user stop clears
        // any earlier error.
        ServiceState.INSTANCE.update { it.copy(status = ServiceStatus.Stopping, error = errorMessage) }
        notification.close()
        val server = commandServer
        scope.launch(Dispatchers.IO) {
            if (userInitiated) settings.setWasRunning(false)
            // Runs before waiting for the lifecycle mutex, so the captured core is asked to close
            // even while doStart still holds the lock.
            server?.let { runCatching { it.closeService() } }
            lifecycle.withLock {
                closeTun()
                DefaultNetworkMonitor.INSTANCE.stop()
                // Read again under the lock, because doStart may have created a server after the
                // capture above; that server is closed and cleared here.
                commandServer?.let { toStop ->
                    runCatching { toStop.closeService() }.onFailure { error ->
                        Log.w(TAG, "close service", error)
                    }
                    runCatching { toStop.close() }
                    commandServer = null
                }
            }
            withContext(Dispatchers.Main) {
                ServiceState.INSTANCE.update {
                    it.copy(status = ServiceStatus.Stopped, startedAt = null, error = errorMessage)
                }
                // A start queued during Stopping runs now instead of the service stopping itself.
                if (pendingStart) {
                    pendingStart = false
                    requestStart()
                } else {
                    stopSelf()
                }
            }
        }
    }

    internal suspend fun reload() {
        // Checked once before the lock as a quick failure, and again inside it because a stop may
        // have finished while this call waited.
        if (!ServiceState.INSTANCE.isRunning) throw SingBoxError.notRunning()
        lifecycle.withLock {
            val server = commandServer
            if (!ServiceState.INSTANCE.isRunning || server == null) throw SingBoxError.notRunning()
            val options = Paths.INSTANCE.readLastConfig(this@SingBoxVpnService)
                ?: throw SingBoxError("START_FAILED", "android: no configuration")
            try {
                server.startOrReloadService(options, OverrideOptions())
            } catch (error: Exception) {
                val message = error.getLibboxMessage()
                // A failed reload stops the whole service with the core's message, then rethrows
                // it to the caller as START_FAILED.
                withContext(Dispatchers.Main) { requestStop(errorMessage = message, userInitiated = false) }
                throw SingBoxError("START_FAILED", message)
            }
            withContext(Dispatchers.Main) {
                // The generation only increases if the service is still Started after the reload.
                ServiceState.INSTANCE.update { current ->
                    if (current.status == ServiceStatus.Started) {
                        current.copy(error = null, generation = current.generation + 1)
                    } else current
                }
            }
        }
    }

    private fun closeTun() {
        // The field is cleared before the close, and close failures are ignored, so calling this
        // twice is harmless.
        val fd = tunFd
        tunFd = null
        runCatching { fd?.close() }
    }

    private fun updateIdleMode() {
        // Nothing is sent without a power manager or a core. trySend on the conflated channel
        // never suspends, and after onDestroy closes the channel it just returns a failed result.
        val powerManager = getSystemService(PowerManager::class.java) ?: return
        if (commandServer == null) return
        idleUpdates.trySend(powerManager.isDeviceIdleMode)
    }

    // ---- CommandServerHandler ------------------------------------------------

    override fun serviceStop() {
        // The core calls this from its own thread; requestStop touches main-thread state, so it is
        // posted to Main.
        scope.launch(Dispatchers.Main) { requestStop(errorMessage = null, userInitiated = true) }
    }

    override fun serviceReload() {
        // Blocks the core's calling thread until reload finishes, and reload's SingBoxError
        // propagates to that caller.
        runBlocking(Dispatchers.IO) { reload() }
    }

    /**
     * Both available and enabled mirror whether openTun installed an HTTP proxy.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        status.available = systemProxyAvailable
        status.enabled = systemProxyAvailable
        return status
    }

    /**
     * Ignored; the proxy follows only the TUN options passed to openTun.
     */
    override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit

    override fun writeDebugMessage(message: String?) {
        Log.d("sing-box", message.orEmpty())
    }

    override fun triggerNativeCrash() {
        Log.w(TAG, "ignoring triggerNativeCrash request")
    }

    override fun connectSSHAgent(): Int = -1

    // ---- internal API --------------------------------------------------------

    private fun isStarting(): Boolean = ServiceState.INSTANCE.status == ServiceStatus.Starting

    internal fun getSystemProxyAvailable(): Boolean = systemProxyAvailable

    internal fun setSystemProxyAvailable(value: Boolean) {
        systemProxyAvailable = value
    }

    /**
     * isLockdownEnabled exists from API 29 on, and older versions report false.
     */
    internal fun isLockdown(): Boolean =
        Build.VERSION.SDK_INT >= 29 && isLockdownEnabled

    internal fun cancelCoreNotification(tag: String, id: Int) {
        NotificationManagerCompat.from(this).cancel(tag, id)
    }

    internal fun showCoreNotification(notification: Notification) {
        // The core notification is handed as a map to CoreNotifications and is also posted as an
        // Android notification below.
        CoreNotifications.INSTANCE.publish(
            mapOf(
                "identifier" to notification.identifier,
                "typeName" to notification.typeName,
                "typeId" to notification.typeID,
                "title" to notification.title,
                "subtitle" to notification.subtitle,
                "body" to notification.body,
                "openUrl" to notification.openURL,
            ),
        )
        // Each typeID gets its own channel, and creating a channel that already exists leaves it
        // in place, so this can run for every notification.
        val channelId = "sing_box_core_${notification.typeID}"
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                channelId,
                notification.typeName?.takeIf { it.isNotBlank() } ?: "sing-box",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )

        val options = settings.notificationOptions
        val builder = NotificationCompat.Builder(this, channelId)
            .setShowWhen(false)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setOnlyAlertOnce(true)
            .setSmallIcon(AppInfo.iconResource(this, options.icon))
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)

        notification.subtitle?.takeIf { it.isNotBlank() }?.let(builder::setSubText)
        val openURL = notification.openURL
        val openPendingIntent = if (!openURL.isNullOrBlank()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(openURL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 2 keeps this intent apart from the configure intent, which uses request
            // code 1 in openTun.
            PendingIntent.getActivity(this, 2, intent, AppInfo.immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            AppInfo.launchPendingIntent(this)
        }
        openPendingIntent?.let(builder::setContentIntent)

        runCatching {
            // Posted with the identifier as tag and typeID as id, the same pair
            // cancelCoreNotification takes.
            NotificationManagerCompat.from(this).notify(notification.identifier, notification.typeID, builder.build())
        }.onFailure { error -> Log.w(TAG, "show notification: ${error.message}") }
    }

    // ---- TUN -----------------------------------------------------------------

    internal fun openTun(options: TunOptions): Int {
        // Checked again here because consent can be revoked between doStart and the core asking
        // for a TUN.
        if (prepare(this) != null) {
            throw IllegalStateException("android: missing VPN permission")
        }
        val builder = Builder()
            .setSession(settings.notificationOptions.sessionName ?: AppInfo.label(this))
            .setMtu(options.mtu)
            .also { builder -> AppInfo.launchPendingIntent(this, 1)?.let(builder::setConfigureIntent) }
        // setMetered and setUnderlyingNetworks are applied only from API 29 on.
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setMetered(false)
            // Pin the VPN to the current default underlying network.
            DefaultNetworkMonitor.INSTANCE.defaultNetwork?.let { underlying ->
                builder.setUnderlyingNetworks(arrayOf(underlying))
            }
        }

        // Each iterator is drained once into a list; the lists also tell addRoutesTiramisu which
        // address families exist.
        val inet4 = options.inet4Address.toPrefixes()
        val inet6 = options.inet6Address.toPrefixes()
        (inet4 + inet6).forEach { prefix ->
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        if (options.autoRoute) {
            // DNS servers are added only when the DNS mode is not "disabled", and a failure
            // reading them means none are added.
            if (options.dnsMode?.value != "disabled") {
                runCatching { options.dnsServerAddress.toList() }.getOrDefault(emptyList()).forEach { server ->
                    builder.addDnsServer(server)
                }
            }
            // API 33 adds routes as IpPrefix and supports excludeRoute; older versions only add
            // the range lists below.
            if (Build.VERSION.SDK_INT >= 33) {
                addRoutesTiramisu(builder, options, inet4Present = inet4.isNotEmpty(), inet6Present = inet6.isNotEmpty())
            } else {
                // Before API 33 routes are added as plain address/prefix pairs.
                (options.inet4RouteRange.toPrefixes() + options.inet6RouteRange.toPrefixes()).forEach { prefix ->
                    builder.addRoute(prefix.address(), prefix.prefix())
                }
            }

            // exclude_package is ignored when include_package is set.
            val includePackages = options.includePackage.toList()
            val excludePackages = options.excludePackage.toList()
            var includePackagesVisible = 0
            // Each package is checked for visibility first and counted only if
            // addAllowedApplication accepts it.
            includePackages.forEach { packageName ->
                if (!isPackageVisible(packageName)) {
                    Log.w(TAG, "include_package: $packageName is not installed or not visible$VISIBILITY_HINT")
                    return@forEach
                }
                try {
                    builder.addAllowedApplication(packageName)
                    includePackagesVisible++
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "include_package: $packageName is not installed or not visible$VISIBILITY_HINT")
                }
            }
            // With no allowed application the VPN would cover every app, so a list whose apps are
            // all missing is an error. For example, two listed packages that are both absent throw
            // here.
            if (includePackages.isNotEmpty() && includePackagesVisible == 0) {
                throw IllegalStateException(
                    "android: none of the include_package apps is installed or visible to the app " +
                        "(${includePackages.joinToString()})$VISIBILITY_HINT",
                )
            }
            if (includePackages.isEmpty()) {
                excludePackages.forEach { packageName ->
                    if (!isPackageVisible(packageName)) {
                        Log.w(TAG, "exclude_package: $packageName is not installed or not visible$VISIBILITY_HINT")
                        return@forEach
                    }
                    try {
                        builder.addDisallowedApplication(packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w(TAG, "exclude_package: $packageName is not installed or not visible$VISIBILITY_HINT")
                    }
                }
            }
        }

        // Reset on every open, so a TUN without an HTTP proxy reports the proxy as unavailable.
        systemProxyAvailable = false
        // setHttpProxy is applied only from API 29 on.
        if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= 29) {
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    options.httpProxyServer,
                    options.httpProxyServerPort,
                    options.httpProxyBypassDomain.toList(),
                ),
            )
            systemProxyAvailable = true
        }

        // establish returns null when the app is not prepared for VPN.
        val fd = builder.establish()
            ?: throw IllegalStateException("android: the application is not prepared or is revoked")
        // The new descriptor is stored before the old one is closed. The returned int is the raw
        // fd, which still belongs to the ParcelFileDescriptor until closeTun.
        val previous = tunFd
        tunFd = fd
        runCatching { previous?.close() }
        return fd.fd
    }

    private fun addRoutesTiramisu(
        builder: Builder,
        options: TunOptions,
        inet4Present: Boolean,
        inet6Present: Boolean,
    ) {
        // Without explicit routes, fall back to a default route for each family that has an address.
        val inet4Routes = options.inet4RouteAddress.toPrefixes()
        if (inet4Routes.isEmpty()) {
            if (inet4Present) builder.addRoute("0.0.0.0", 0)
        } else {
            inet4Routes.forEach { builder.addRoute(it.toIpPrefix()) }
        }
        val inet6Routes = options.inet6RouteAddress.toPrefixes()
        if (inet6Routes.isEmpty()) {
            if (inet6Present) builder.addRoute("::", 0)
        } else {
            inet6Routes.forEach { builder.addRoute(it.toIpPrefix()) }
        }

        (options.inet4RouteExcludeAddress.toPrefixes() + options.inet6RouteExcludeAddress.toPrefixes()).forEach { prefix ->
            builder.excludeRoute(prefix.toIpPrefix())
        }
    }

    /**
     * getByName on an address literal parses it without a DNS lookup.
     */
    private fun RoutePrefix.toIpPrefix(): IpPrefix =
        IpPrefix(InetAddress.getByName(address()), prefix())

    private fun RoutePrefixIterator?.toPrefixes(): List<RoutePrefix> {
        // A null iterator yields an empty list, which the route logic treats as no entries.
        if (this == null) return emptyList()
        val prefixes = ArrayList<RoutePrefix>()
        while (hasNext()) {
            prefixes.add(next())
        }
        return prefixes
    }

    /**
     * getApplicationInfo throws when the package is missing or hidden by package visibility, and
     * both cases give false.
     */
    private fun isPackageVisible(packageName: String): Boolean =
        runCatching { packageManager.getApplicationInfo(packageName, 0) }.isSuccess

    companion object {
        const val ACTION_START = "com.lantatra.sing_box.action.START"
        private const val TAG = "sing_box"
        private const val VISIBILITY_HINT = "; on Android 11+ declare QUERY_ALL_PACKAGES or a <queries> entry for it in the app manifest"
        @Volatile
        private var instance: SingBoxVpnService? = null
        @Volatile
        private var pendingStop = false

        internal fun getInstance(): SingBoxVpnService? = instance
        internal fun start(context: Context) {
            val intent = Intent(context, SingBoxVpnService::class.java)
                .setAction(ACTION_START)
            // The application context starts the service, which then calls startForeground in
            // requestStart.
            context.applicationContext.startForegroundService(intent)
        }

        /**
         * Marks the service as stopped and drops the auto-restore flag.
         */
        internal fun requestPendingStop(context: Context) {
            // The next start command sees this flag and stops right after posting the
            // foreground notification instead of starting the core.
            pendingStop = true
            // Clearing the saved running flag keeps the VPN from being restored automatically.
            ServiceSettings(context).setWasRunning(false)
            ServiceState.INSTANCE.update { it.copy(status = ServiceStatus.Stopped, startedAt = null) }
        }

        /**
         * Cancels a pending stop set by [requestPendingStop].
         */
        internal fun cancelPendingStop() {
            pendingStop = false
        }

        /** Broadcast action that stops this service. */
        internal fun actionStop(context: Context): String = context.packageName + ".sing_box.STOP"

        /**
         * SupervisorJob keeps one failed coroutine from cancelling the others, and nothing here
         * cancels this scope, so teardown launched from onDestroy still runs.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
