/*
 * Keeps one libbox command-client subscription alive for as long as it is started. A coroutine
 * loop on Dispatchers.IO waits until the runtime is set up and the service is not stopped, then
 * builds a client with a fresh Handler, connects, parks, tears down and retries after a second.
 * Service-state changes and handler disconnects share one conflated signal channel, so the loop
 * wakes early instead of only on its one-second timeouts. An epoch counter guarded by lock tags
 * each client, and start, stop, the loop and the handler compare against it so that callbacks and
 * teardown from a replaced or stopped client are ignored.
 */
package com.lantatra.sing_box.core

import android.util.Log
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.coroutineContext

/**
 * A libbox command-server subscription (logs, status, outbound groups, ...)
 * that keeps reconnecting while the service runs. A [ServiceState.Listener]
 * wakes the session whenever the service state changes.
 *
 * Subclasses pick the [command] they like and override [onConnected],
 * [onDisconnected], [onStopped] and the `onXxx` payload callbacks.
 */
abstract class CommandSession(
    private val command: Int,
    private val reconnectOnReload: Boolean = false,
) {

    /**
     * Conflated, so many wake-ups between two waits collapse into one, and trySend never blocks
     * the listener or handler thread.
     */
    private val signal = Channel<Unit>(Channel.CONFLATED)
    private val lock = Any()

    /**
     * Null means stopped; the loop checks this inside lock before building a client, so a stop
     * that races the build prevents a new one.
     */
    private var job: Job? = null

    private var client: CommandClient? = null
    private var epoch = 0L // bumped inside [lock] for every add/remove client

    private val stateListener = ServiceState.Listener {
        signal.trySend(Unit)
    }

    // ---- lifecycle ----

    /** Starts the session; does nothing while it is already started. */
    fun start(scope: CoroutineScope) {
        synchronized(lock) {
            // Calling start while a loop is running changes nothing; after stop it launches a
            // fresh loop.
            if (job != null) return
            ServiceState.INSTANCE.addListener(stateListener)
            val launched = scope.launch(Dispatchers.IO) { run() }
            // Runs whenever the coroutine ends, whether it returns, is cancelled by stop or is
            // cancelled with its scope, unless a later start has already replaced this job.
            launched.invokeOnCompletion {
                if (synchronized(lock) { job != null && job !== launched }) return@invokeOnCompletion
                ServiceState.INSTANCE.removeListener(stateListener)
                onStopped()
            }
            job = launched
        }
    }

    fun stop() {
        val toDisconnect: CommandClient?
        synchronized(lock) {
            ServiceState.INSTANCE.removeListener(stateListener)
            job?.cancel()
            job = null
            // Bumping the epoch invalidates the current Handler and makes the loop's teardown
            // treat itself as stale, so onDisconnected is not called after stop.
            epoch++
            toDisconnect = client
            client = null
        }
        onStopped()
        if (toDisconnect != null) {
            // Disconnect runs on its own thread so stop never waits on libbox; failures are
            // swallowed.
            Thread({ runCatching { toDisconnect.disconnect() } }, "sing-box-disconnect").start()
        }
    }

    // ---- hooks ----

    open fun onClashMode(mode: String) {}

    open fun onClearLogs() {}

    open fun onConnected() {}

    open fun onLogs(messageList: LogIterator) {}

    open fun onStatus(status: StatusMessage) {}

    open fun onGroups(groups: OutboundGroupIterator) {}

    open fun onOutbounds(outbounds: OutboundGroupItemIterator) {}

    open fun onInitializeClashMode(modeList: List<String>, currentMode: String) {}

    open fun onDefaultLogLevel(level: Int) {}

    open fun onConnectionEvents(events: ConnectionEvents) {}

    /** Called after an established connection has been torn down. */
    open fun onDisconnected() {}

    /** Called when the session is stopped or its coroutine completes. */
    open fun onStopped() {}

    // ---- run ----

    private suspend fun run() {
        while (true) {
            // The loop only suspends inside its waits, so cancellation has to be checked
            // explicitly at the top of each pass.
            if (!coroutineContext.isActive) return

            val state = ServiceState.INSTANCE.current
            // No client is built while libbox is not set up or the service is stopped; the loop
            // just polls once a second or on a signal.
            if (!LibboxRuntime.INSTANCE.isSetup() || state.status == ServiceStatus.Stopped) {
                // Wait for a state signal or the retry timeout, then re-check.
                withTimeoutOrNull(RETRY_MS) { signal.receive() }
                continue
            }

            // ---- build a client with a fresh handler ----

            val disconnected = Channel<Unit>(Channel.CONFLATED)
            val myEpoch: Long
            val myClient: CommandClient
            synchronized(lock) {
                if (job == null) return
                // Each client gets a new epoch: the first gets 1, its teardown bumps to 2, the
                // next client gets 3.
                myEpoch = ++epoch
                val options = CommandClientOptions()
                options.addCommand(command)
                options.statusInterval = STATUS_INTERVAL_NS
                myClient = Libbox.newCommandClient(Handler(myEpoch, disconnected), options)
                client = myClient
            }

            // Stays true only if connect returned normally; a failed connect skips parking and
            // onDisconnected.
            var connected = true
            try {
                myClient.connect()
            } catch (e: Exception) {
                connected = false
                Log.v(TAG, "command $command: connect failed: ${e.message}")
            }

            if (connected) {
                // Park until: cancelled, no longer active, the service stopped,
                // this client disconnected, or -- when reconnectOnReload -- the
                // service generation changed since the connect.
                val seenGen = ServiceState.INSTANCE.current.generation
                while (coroutineContext.isActive && isCurrent(myEpoch)) {
                    val st = ServiceState.INSTANCE.current
                    if (st.status == ServiceStatus.Stopped) break
                    if (reconnectOnReload && st.generation != seenGen) break
                    // Non-blocking poll of this client's own channel, which Handler.disconnected
                    // fills.
                    if (disconnected.tryReceive().isSuccess) break
                    withTimeoutOrNull(RETRY_MS) { signal.receive() }
                }
            }

            // ---- teardown ----

            val stale = synchronized(lock) {
                // Only the loop still owning the current epoch clears client and bumps the epoch;
                // if stop already did, this teardown is stale.
                if (myEpoch == epoch) {
                    epoch++
                    client = null
                    false
                } else true
            }
            runCatching { myClient.disconnect() }
            // onDisconnected fires only for a connection this loop still owned and that actually
            // connected.
            if (!stale && connected) onDisconnected()

            if (!coroutineContext.isActive) return
            // Waits a second between attempts even after an orderly disconnect.
            delay(RETRY_MS)
        }
    }

    private fun isCurrent(myEpoch: Long): Boolean {
        // True only for the current client's epoch while a job is set.
        synchronized(lock) { return myEpoch == epoch && job != null }
    }

    // ---- CommandClientHandler ----

    inner class Handler(
        private val myEpoch: Long, private val disconnected: Channel<Unit>,
    ) : CommandClientHandler {
        /**
         * Drops callbacks from stale clients and logs, rather than rethrows, exceptions from
         * subclass hooks.
         */
        private inline fun run(block: () -> Unit) {
            if (isCurrent(myEpoch)) {
                runCatching(block).onFailure {
                    Log.w(TAG, "command $command handler", it)
                }
            }
        }

        override fun clearLogs() = run { onClearLogs() }
        override fun connected() = run { onConnected() }
        override fun disconnected(message: String?) {
            // Unlike the other callbacks it wakes both the client's own channel and the shared
            // signal so the park loop notices at once.
            if (!isCurrent(myEpoch)) return
            Log.v(TAG, "command $command: disconnected: $message")
            disconnected.trySend(Unit)
            signal.trySend(Unit) // wake the run loop
        }

        override fun initializeClashMode(
            modeList: StringIterator?,
            currentMode: String?
        ) = run { onInitializeClashMode(modeList.toList(), currentMode ?: "") }

        override fun setDefaultLogLevel(level: Int) = run { onDefaultLogLevel(level) }
        override fun updateClashMode(newMode: String?) = run { onClashMode(newMode ?: "") }
        override fun writeConnectionEvents(events: ConnectionEvents?) =
            run { events?.let { onConnectionEvents(it) } }
        override fun writeGroups(message: OutboundGroupIterator?) =
            run { message?.let { onGroups(it) } }
        override fun writeLogs(messageList: LogIterator?) =
            run { messageList?.let { onLogs(it) } }
        override fun writeOutbounds(message: OutboundGroupItemIterator?) =
            run { message?.let { onOutbounds(it) } }
        override fun writeStatus(message: StatusMessage?) =
            run { message?.let { onStatus(it) } }
    }

    companion object {
        private const val TAG = "sing_box"
        const val RETRY_MS = 1_000L
        /**
         * One second in nanoseconds, matching RETRY_MS.
         */
        const val STATUS_INTERVAL_NS = 1_000_000_000L
    }
}
