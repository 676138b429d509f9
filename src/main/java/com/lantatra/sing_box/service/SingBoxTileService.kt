/*
 * Adds a Quick Settings tile that shows the ServiceState status and starts or stops the VPN
 * service. The companion object controls whether the tile component is enabled. Its install() adds
 * a process-wide ServiceState listener that asks the system to bind the tile on every status
 * change. While the tile is bound, the instance listener refreshes its state, label and icon. A
 * click on a locked device waits for unlock. Starting needs VPN permission and a saved last config
 * file, and otherwise the app is opened.
 */
package com.lantatra.sing_box.service

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import com.lantatra.sing_box.core.AppInfo
import com.lantatra.sing_box.core.Paths
import com.lantatra.sing_box.core.ServiceSettings
import com.lantatra.sing_box.core.ServiceState
import com.lantatra.sing_box.core.ServiceStatus
import java.util.concurrent.atomic.AtomicBoolean

class SingBoxTileService : TileService() {
    companion object {
        private const val TAG = "sing_box"
        /**
         * Makes install() add its global listener at most once per process.
         */
        private val installed = AtomicBoolean(false)

        internal fun component(context: Context) = ComponentName(context, SingBoxTileService::class.java)

        internal fun install(context: Context) {
            if (!installed.compareAndSet(false, true)) return
            val appContext = context.applicationContext
            // The listener holds the application context, not the caller's context.
            ServiceState.INSTANCE.addListener { _ ->
                if (isEnabled(appContext)) requestUpdate(appContext)
            }
        }

        /**
         * Only an explicit enabled setting counts, so the default manifest state returns false.
         */
        internal fun isEnabled(context: Context): Boolean =
            context.packageManager.getComponentEnabledSetting(component(context)) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED

        internal fun setEnabled(
            context: Context,
            enabled: Boolean,
        ) {
            val state =
                if (enabled) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
            // DONT_KILL_APP keeps the app process running while the component state changes.
            context.packageManager.setComponentEnabledSetting(
                component(context),
                state,
                PackageManager.DONT_KILL_APP,
            )
            if (enabled) requestUpdate(context)
        }

        internal fun requestUpdate(context: Context) {
            // Failures from requestListeningState are ignored.
            runCatching {
                TileService.requestListeningState(context.applicationContext, component(context))
            }
        }
    }

    /**
     * Registered only between onStartListening and onStopListening, so updates reach the tile only
     * while it is listening.
     */
    private val listener = ServiceState.Listener {
        refresh()
    }

    override fun onStartListening() {
        super.onStartListening()
        ServiceState.INSTANCE.addListener(listener)
        refresh()
    }

    override fun onStopListening() {
        ServiceState.INSTANCE.removeListener(listener)
        super.onStopListening()
    }

    override fun onClick() {
        // A missing KeyguardManager is treated as unlocked.
        val locked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
        if (locked) {
            @Suppress("DEPRECATION")
            unlockAndRun { toggle() }
            return
        }
        toggle()
    }

    private fun toggle() {
        when (ServiceState.INSTANCE.status) {
            ServiceStatus.Stopped -> {
                val hasPermission =
                    runCatching { VpnService.prepare(this) == null }.getOrDefault(false)
                if (hasPermission && Paths.INSTANCE.lastConfigFile(this).isFile) {
                    try {
                        SingBoxVpnService.start(this)
                    } catch (e: Exception) {
                        Log.w(TAG, "tile start", e)
                        openApp()
                    }
                } else {
                    openApp()
                    // Returns without refreshing, because the state has not changed.
                    return
                }
            }
            ServiceStatus.Starting,
            ServiceStatus.Started,
            -> {
                // Starting also counts as running, so a click during startup stops the service.
                // Nothing happens if no instance exists.
                SingBoxVpnService.getInstance()?.requestStop(userInitiated = true)
            }
            ServiceStatus.Stopping -> Unit
        }
        refresh()
    }

    private fun openApp() {
        // From API 34 on, the PendingIntent overload of startActivityAndCollapse is used, with
        // request code 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            AppInfo.launchPendingIntent(this, 3)?.let(::startActivityAndCollapse)
            return
        }
        @Suppress("DEPRECATION")
        AppInfo.launchIntent(this)?.let(::startActivityAndCollapse)
    }

    private fun refresh() {
        val tile = qsTile ?: return
        val settings = ServiceSettings(this)
        // Starting and Stopping both show as unavailable, so the tile reads as busy during the
        // change.
        tile.state =
            when (ServiceState.INSTANCE.status) {
                ServiceStatus.Stopped -> Tile.STATE_INACTIVE
                ServiceStatus.Starting,
                ServiceStatus.Stopping,
                -> Tile.STATE_UNAVAILABLE
                ServiceStatus.Started -> Tile.STATE_ACTIVE
            }
        tile.label = settings.tileLabel ?: AppInfo.label(this)
        // If the icon fails to load, the previous icon stays on the tile.
        runCatching {
            tile.icon =
                Icon.createWithResource(
                    this,
                    AppInfo.iconResource(this, settings.notificationOptions.icon),
                )
        }
        tile.updateTile()
    }
}
