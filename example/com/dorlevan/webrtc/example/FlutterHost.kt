package com.dorlevan.webrtc.example

import android.os.Looper
import com.dorlevan.webrtc.WebrtcPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What a method call was answered with: a value, or an error code ("notImplemented" for none). */
class Answer {
    @Volatile var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
}

/**
 * Does the Flutter engine's part for one app, as its plugin registrant and FlutterActivity do:
 * creates WebrtcPlugin, attaches it to an engine and to the launch activity, invokes methods on
 * "dorlevan.com/webrtc" and listens to the plugin's event channels, printing what comes back.
 */
class FlutterHost(private val name: String) {
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val plugin = WebrtcPlugin()
    val events = CopyOnWriteArrayList<Map<*, *>>()
    private val textureRegistry = TextureRegistry()
    private var binding = attachEngine()
    private val waited = mutableMapOf<String, Int>()

    init {
        plugin.onAttachedToActivity { activity }
    }

    private fun attachEngine(): FlutterPlugin.FlutterPluginBinding {
        val binding = FlutterPlugin.FlutterPluginBinding(BinaryMessenger(), textureRegistry)
        plugin.onAttachedToEngine(binding)
        listen(binding, "dorlevan.com/webrtc/events")
        return binding
    }

    /** A new engine takes over, as when the app's Flutter engine is created again. */
    fun reattachEngine() {
        plugin.onDetachedFromEngine(binding)
        binding = attachEngine()
    }

    private fun listen(binding: FlutterPlugin.FlutterPluginBinding, channel: String) {
        binding.binaryMessenger.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) = record(channel, event as Map<*, *>)

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                record(channel, mapOf("event" to "error", "code" to errorCode, "message" to errorMessage))
        })
    }

    private fun record(channel: String, event: Map<*, *>) {
        println("$name event $channel ${show(event)}")
        events.add(event)
    }

    fun invoke(method: String, arguments: Map<String, Any?> = emptyMap(), timeoutMillis: Long = 20000): Answer {
        val answer = Answer()
        binding.binaryMessenger.invokeMethod("dorlevan.com/webrtc", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer.value = result
                answer.done = true
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer.code = errorCode
                answer.message = errorMessage
                answer.done = true
            }

            override fun notImplemented() = error("notImplemented", null, null)
        })
        if (!idleUntil(timeoutMillis) { answer.done }) println("$name $method: timed out")
        else println("$name $method -> ${answer.code?.let { "error $it: ${answer.message}" } ?: show(answer.value)}")
        (answer.value as? Map<*, *>)?.get("textureId")?.let { listen(binding, "dorlevan.com/webrtc/texture$it") }
        return answer
    }

    /** Idles the main looper until one more event of that name than already waited for came. */
    fun waitFor(event: String, timeoutMillis: Long = 20000): Map<*, *>? {
        val seen = waited[event] ?: 0
        if (!idleUntil(timeoutMillis) { events.count { it["event"] == event } > seen }) {
            println("$name wait $event: timed out")
            return null
        }
        waited[event] = seen + 1
        return events.filter { it["event"] == event }[seen]
    }

    /** Ends what still runs, as Android does when the app's process goes. */
    fun close() {
        activity.service?.destroy()
        activity.service = null
    }

    companion object {
        fun idleUntil(timeoutMillis: Long, condition: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return true
                if (System.currentTimeMillis() > deadline) return false
                Thread.sleep(10)
            }
        }

        private fun show(value: Any?): String = when (value) {
            is ByteArray -> String(value)
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            else -> value.toString()
        }
    }
}
