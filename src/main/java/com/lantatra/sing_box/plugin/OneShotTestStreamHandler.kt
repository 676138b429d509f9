/*
 * Runs a single test over a Flutter event channel, either directly or through the running service,
 * and reports one result or error before ending the stream. onListen starts the test on the IO
 * dispatcher, and subclasses return a cancel function that onCancel runs off the main thread.
 * finish and fail each close the stream after one event.
 */
package com.lantatra.sing_box.plugin

import android.content.Context
import android.util.Log

import com.lantatra.sing_box.core.LibboxRuntime
import com.lantatra.sing_box.core.ServiceState
import com.lantatra.sing_box.core.getLibboxMessage

import io.flutter.plugin.common.EventChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class OneShotTestStreamHandler(
    private val context: Context,
    private val scope: CoroutineScope,
) : EventChannel.StreamHandler {
    val sink = MainSink()
    private var cancel: (() -> Unit)? = null

    abstract fun startDirect(args: Map<*, *>): () -> Unit

    abstract fun startThroughService(args: Map<*, *>): () -> Unit

    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink,
    ) {
        sink.attach(events)
        // Arguments that are not a map become an empty map rather than failing.
        val args = arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        scope.launch(Dispatchers.IO) {
            try {
                LibboxRuntime.INSTANCE.ensureSetup(context)
                val cancelTest = if (ServiceState.INSTANCE.isRunning()) {
                    startThroughService(args)
                } else {
                    startDirect(args)
                }
                // Without a listener the test is stopped right away. The lock keeps onCancel from
                // running between the check and the store.
                val stored = synchronized(this@OneShotTestStreamHandler) {
                    sink.isActive.also { if (it) cancel = cancelTest }
                }
                if (!stored) {
                    runCatching { cancelTest() }
                }
            } catch (throwable: Exception) {
                // Any exception, including one from ensureSetup, is logged and sent as a
                // COMMAND_FAILED error.
                Log.w("sing_box", "test stream", throwable)
                fail(throwable.getLibboxMessage())
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        sink.detach()
        // Taking and clearing the stored cancel function first stops a second onCancel from
        // invoking it again.
        val pending = synchronized(this) {
            cancel.also { cancel = null }
        }
        pending?.let { scope.launch(Dispatchers.IO) { runCatching { it() } } }
    }

    fun finish(result: Map<String, Any>) {
        sink.success(result)
        sink.endOfStream()
    }

    fun fail(message: String?) {
        sink.error("COMMAND_FAILED", message ?: "test failed")
        sink.endOfStream()
    }
}
