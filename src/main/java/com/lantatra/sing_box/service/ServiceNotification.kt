/*
 * Keeps the VPN service's foreground notification up to date and can add a live traffic line to
 * it. show() marks the object open and puts the service in the foreground. It uses a
 * NotificationCompat.Builder that is built lazily and cached until update() or refresh() clears
 * it. startTrafficUpdates() registers a screen on/off receiver and opens a status CommandSession
 * whose callbacks rewrite the content text and post again under NOTIFICATION_ID. The volatile
 * closed flag, set by close(), stops late status callbacks and screen-on events from posting after
 * the notification is removed.
 */
package com.lantatra.sing_box.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lantatra.sing_box.core.AppInfo
import com.lantatra.sing_box.core.CommandSession
import com.lantatra.sing_box.core.NotificationOptions
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage
import kotlinx.coroutines.CoroutineScope

class ServiceNotification(
    private val service: SingBoxVpnService,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val TAG = "sing_box"
        const val NOTIFICATION_ID = 23308

        /**
         * Creates the channel at low importance with no badge. update() calls this again on every
         * options change because the builder always posts to options.channelId.
         */
        fun createChannel(context: Context, options: NotificationOptions) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val channel =
                NotificationChannel(
                    options.channelId,
                    options.channelName,
                    NotificationManager.IMPORTANCE_LOW,
                )
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
    }

    private val manager = NotificationManagerCompat.from(service)
    /**
     * Defaults are used until update() is called.
     */
    private var options = NotificationOptions()
    /**
     * A null value means the next builder() call rebuilds from the current options and lockdown
     * state.
     */
    private var builder: NotificationCompat.Builder? = null
    private var trafficSession: CommandSession? = null
    private var screenReceiverRegistered = false

    /**
     * Starts true so no traffic update or refresh posts before show(). It is read by the status
     * callback and the screen receiver as well as by the service's own calls.
     */
    @Volatile
    private var closed = true

    /**
     * Returns the cached builder or builds a new one. The title falls back to the app label, and
     * the stop action is added only when options allow it and the service is not in lockdown.
     */
    private fun builder(): NotificationCompat.Builder {
        val current = builder
        if (current != null) return current
        val title = options.title ?: AppInfo.label(service)
        val created =
            NotificationCompat.Builder(service, options.channelId)
                .setShowWhen(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setSmallIcon(AppInfo.iconResource(service, options.icon))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        AppInfo.launchPendingIntent(service)?.let(created::setContentIntent)
        if (options.showStopAction && !service.isLockdown()) {
            val stopIntent =
                Intent(SingBoxVpnService.actionStop(service))
                    .setPackage(service.packageName)
            // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild reuses the same
            // PendingIntent slot instead of creating a new one.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    service,
                    0,
                    stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or AppInfo.immutableFlag,
                )
            val action =
                NotificationCompat.Action.Builder(
                    null,
                    options.stopActionTitle,
                    pendingIntent,
                ).build()
            created.addAction(action)
        }
        builder = created
        return created
    }

    // Traffic updates only run while the screen is on.
    private val screenReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        disconnectTraffic()
                    }
                    Intent.ACTION_SCREEN_ON -> {
                        // After close(), a screen-on event does not reopen the session.
                        if (!closed) connectTraffic()
                    }
                }
            }
        }

    private fun connectTraffic() {
        // Guards against running two sessions at once when screen-on arrives while one is already
        // open.
        if (trafficSession != null) return
        val session =
            object : CommandSession(1) {
                override fun onStatus(message: StatusMessage) {
                    // Drops status messages that arrive after close().
                    if (closed) return
                    val traffic =
                        "↑ ${Libbox.formatBytes(message.uplink)}/s  " +
                            "↓ ${Libbox.formatBytes(message.downlink)}/s"
                    // Produces text such as options.content, then " · ", then the up and down
                    // rates, each formatted by Libbox.formatBytes and followed by "/s".
                    val content = "${options.content} · $traffic"
                    // A failed post is logged and ignored, and the session keeps delivering
                    // updates.
                    runCatching {
                        builder().setContentText(content)
                        manager.notify(NOTIFICATION_ID, builder().build())
                    }.onFailure { error ->
                        Log.v(TAG, "update notification: ${error.message}")
                    }
                }
            }
        session.start(scope)
        trafficSession = session
    }

    private fun disconnectTraffic() {
        trafficSession?.stop()
        trafficSession = null
    }

    fun show() {
        // Cleared before posting so refresh() and traffic callbacks are allowed from this point
        // on.
        closed = false
        service.startForeground(
            NOTIFICATION_ID,
            builder().setContentText(options.content).build(),
        )
    }

    fun startTrafficUpdates() {
        // Returns early when traffic display is off, a session already exists, or the user has
        // blocked notifications.
        if (!options.showTraffic || trafficSession != null || !manager.areNotificationsEnabled()) {
            return
        }
        // The receiver is registered at most once until close() unregisters it and resets the
        // flag.
        if (!screenReceiverRegistered) {
            ContextCompat.registerReceiver(
                service,
                screenReceiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            screenReceiverRegistered = true
        }
        // If PowerManager is unavailable, the screen is treated as on.
        val interactive = service.getSystemService(PowerManager::class.java)?.isInteractive != false
        if (interactive) connectTraffic()
    }

    fun refresh() {
        if (closed) return
        // Dropping the cache picks up changed options and lockdown state. Resetting the text to
        // options.content removes the traffic line until the next status message.
        builder = null
        runCatching {
            manager.notify(
                NOTIFICATION_ID,
                builder().setContentText(options.content).build(),
            )
        }.onFailure { error ->
            Log.v(TAG, "update notification: ${error.message}")
        }
    }

    fun update(options: NotificationOptions) {
        this.options = options
        // Nothing is posted here. The new options appear only on the next show(), refresh() or
        // traffic update.
        builder = null
        createChannel(service, options)
    }

    fun close() {
        // Set first so callbacks still in flight return early while the session is being stopped.
        closed = true
        disconnectTraffic()
        if (screenReceiverRegistered) {
            runCatching { service.unregisterReceiver(screenReceiver) }
            screenReceiverRegistered = false
        }
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }
}
