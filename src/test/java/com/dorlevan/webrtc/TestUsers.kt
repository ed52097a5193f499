package com.dorlevan.webrtc

import android.content.Intent
import com.dorlevan.background_call.BackgroundCallService
import com.dorlevan.background_call.ServiceMessage
import com.dorlevan.webrtc.errors.WebRTCError
import com.dorlevan.webrtc.example.FlutterHost
import com.dorlevan.webrtc.example.HostActivity
import io.nats.NatsServerRunner
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection

/** One NATS server on a free loopback port for the whole test run. */
object TestNats {
    private val server = NatsServerRunner.builder().customArgs(arrayOf("-a", "127.0.0.1")).build()
        .also { server -> Runtime.getRuntime().addShutdownHook(Thread { server.close() }) }
    val url = "nats://127.0.0.1:${server.port}"
}

/**
 * The other user of a call, on a second phone: its own BackgroundCallService, started and sent its
 * start message as the plugin does, with its callbacks recorded.
 */
class OtherUser(userId: String, channelId: String, audioOnly: Boolean = false) : FlutterObserver {
    val events = CopyOnWriteArrayList<String>()
    lateinit var service: BackgroundCallService
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    init {
        start(userId, channelId, audioOnly)
    }

    /** Starts the service (the one still there, once a call has ended) and a call on it. */
    fun start(userId: String, channelId: String, audioOnly: Boolean = false): String {
        val intent = Intent(activity, BackgroundCallService::class.java)
        activity.startService(intent)
        FlutterHost.idleUntil(5000) { activity.service != null }
        val binder = activity.service!!.get().onBind(intent) as BackgroundCallService.BackgroundCallServiceBinder
        service = binder.getService(activity, this)
        return send("start", "", TestNats.url, userId, channelId, "[]", "20000", "$audioOnly")
    }

    fun send(type: String, vararg args: String): String = runBlocking {
        val ret = Channel<String>()
        service.channel.send(ServiceMessage(type, args.toList(), ret))
        ret.receive()
    }

    fun close() {
        runCatching { send("stop", "1") }
        activity.service?.destroy()
    }

    fun waitFor(event: String) = assertTrue(event, FlutterHost.idleUntil(20000) { event in events })

    override fun onSuccess() { events += "onSuccess" }
    override fun onClose(closedBy: Long) { events += "onClose $closedBy" }
    override fun onError(error: WebRTCError) { events += "onError ${error.code}" }
    override fun onCustomMessage(name: String, data: ByteArray?) { events += "onMessage $name ${data?.let { String(it) }}" }
    override fun onAddRemoteStream(stream: MediaStreamTrack) { events += "onAddRemoteStream ${stream.kind()}" }
    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) { events += "$signalingState" }
    override fun onDisconnect() { events += "onDisconnect" }
}
