/*
 * Runs each method of WebrtcPlugin through FlutterHost "a" over the method channel. An OtherUser,
 * usually "b", acts as the other phone, and both sides meet on the shared TestNats server. Every
 * test instance gets its own random channel id. Before each test the static running flag is reset;
 * afterwards every other user and then the host are closed. Most work finishes asynchronously on
 * the main looper or background threads. Assertions therefore wait through waitFor or idleUntil
 * rather than checking right after an invoke.
 */
package com.dorlevan.webrtc

import android.os.Looper
import com.dorlevan.background_call.BackgroundCallService
import com.dorlevan.webrtc.example.FlutterHost
import com.dorlevan.webrtc.example.HostActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.webrtc.PeerConnection
import signaling.GoToNativeSignalingInterface

/** Each job through WebrtcPlugin as the example host joins it; the other user is "b". */
@RunWith(RobolectricTestRunner::class)
class WebrtcPluginTest {
    /**
     * A fresh id per test, so a call never meets what an earlier test left on the shared server.
     */
    private val channelId = UUID.randomUUID().toString()
    /**
     * Each OtherUser made through otherUser is kept here so close() ends its service.
     */
    private val others = mutableListOf<OtherUser>()
    private lateinit var host: FlutterHost

    @Before
    fun attach() {
        // The running flag is static and outlives the previous test's instance, so it is cleared
        // before a new host is built.
        BackgroundCallService.setRunning(false)
        host = FlutterHost("a")
    }

    @After
    fun close() {
        others.forEach { it.close() }
        host.close()
    }

    /**
     * Mirrors the Dart call: an empty token, the timeout as an Int and audioOnly as the string
     * "true" or "false". timeoutMillis only bounds how long invoke idles for the answer.
     */
    private fun start(endpoint: String = TestNats.url, audioOnly: String = "false", timeoutMillis: Long = 20000) =
        host.invoke("start", mapOf("token" to "", "endpoint" to endpoint, "userId" to "a", "channelId" to channelId,
            "configuration" to "[]", "timeout" to 20000, "audioOnly" to audioOnly), timeoutMillis)

    private fun otherUser(userId: String, channelId: String, audioOnly: Boolean = false) =
        OtherUser(userId, channelId, audioOnly).also { others += it }

    /** The plugin's user starts first, then the other user joins and the call connects. */
    private fun call(audioOnly: Boolean = false): OtherUser {
        // The host's start must answer true before the other user joins the same channel.
        assertEquals(true, start(audioOnly = "$audioOnly").value)
        return otherUser("b", channelId, audioOnly).also {
            assertNotNull(host.waitFor("onSuccess"))
            it.waitFor("onSuccess")
            if (!audioOnly) {
                // For video calls the host must also see a remote track event of type VIDEO, and
                // the other user its video track.
                assertTrue(FlutterHost.idleUntil(20000) { host.events.any { e -> e["type"] == "VIDEO" } })
                it.waitFor("onAddRemoteStream video")
            }
        }
    }

    private fun localRenderer(): Int {
        // FlutterHost.invoke also starts listening on the texture channel for this id, so the
        // renderer's events get recorded.
        val textureId = (host.invoke("createVideoRenderer").value as Map<*, *>)["textureId"] as Int
        assertNull(host.invoke("setSrcObjectVideoRenderer", mapOf("textureId" to textureId, "isLocal" to true)).code)
        return textureId
    }

    /**
     * Throws when the service or its local stream is absent, which fails the calling test.
     */
    private val localStream get() = host.activity.service!!.get().localStream!!

    @Test
    fun startAnswersTrueOnceSignalingIsConnected() {
        assertEquals(true, start().value)
        assertTrue(BackgroundCallService.isRunning())
    }

    /**
     * Nothing listens on loopback port 1, so the connection fails and the IOException text reaches
     * the answered error.
     */
    @Test
    fun startWithNoServerAtTheEndpointAnswersTheError() {
        val answer = start(endpoint = "nats://127.0.0.1:1")
        assertEquals("BackgroundService", answer.code)
        assertTrue(answer.message, answer.message!!.contains("IOException"))
    }

    /**
     * A non-NATS scheme is answered as an error, is also sent as an "error" event with
     * INVALID_ENDPOINT, and the service is destroyed.
     */
    @Test
    fun anEndpointThatIsNoNatsUrlAnswersStartAndStopsTheCallWithTheSignalingError() {
        val answer = start(endpoint = "http://127.0.0.1")
        assertEquals("BackgroundService", answer.code)
        assertTrue(answer.message, answer.message!!.contains("[INVALID_ENDPOINT]"))
        val error = host.waitFor("error")!!
        assertEquals("INVALID_ENDPOINT", error["code"])
        assertEquals("Signaling endpoint is not usable", error["message"])
        assertTrue(FlutterHost.idleUntil(5000) { host.activity.service == null })
    }

    @Test
    fun secondUserConnectsTheCallWithBothUsersTracks() {
        val other = call()
        assertTrue(host.events.any { it["event"] == "onAddRemoteStream" && it["type"] == "AUDIO" })
        assertTrue("onAddRemoteStream audio" in other.events)
        assertTrue(host.events.any { it["event"] == "onSignalingChange" && it["state"] == "STABLE" })
    }

    @Test
    fun stopEndsTheServiceAndClosesTheCallForTheOtherUser() {
        val other = call()
        // closedBy 1 passes through unchanged and reaches the other user as "onClose 1".
        assertEquals(true, host.invoke("stop", mapOf("closedBy" to 1)).value)
        other.waitFor("onClose 1")
        assertTrue(FlutterHost.idleUntil(5000) { host.activity.service == null })
        assertFalse(BackgroundCallService.isRunning())
    }

    @Test
    fun stopWithNoServiceAnswersNotRunningAndWithNoActivityTooAnswersOnce() {
        // With no service the host's stop is refused. A plugin that was never attached to an
        // activity answers NO_ACTIVITY_YET, and only once even after the looper idles.
        assertEquals("SERVICE_NOT_RUNNING", host.invoke("stop", mapOf("closedBy" to 1)).code)
        val answers = mutableListOf<String>()
        WebrtcPlugin().onMethodCall(MethodCall("stop", mapOf("closedBy" to 1)), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += "$result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += errorCode }
            override fun notImplemented() {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("NO_ACTIVITY_YET"), answers)
    }

    @Test
    fun stopWithoutClosedByAnswersTheErrorAndStillEndsTheService() {
        start()
        // Without closedBy the answer carries a NumberFormatException message, yet the service is
        // still torn down.
        assertTrue(host.invoke("stop").message!!.contains("NumberFormatException"))
        assertTrue(FlutterHost.idleUntil(5000) { host.activity.service == null })
    }

    @Test
    fun startWhileTheRemoteCloseEndsTheCallAnswersTheError() {
        start()
        // Closing the service directly, as a remote close would, makes the next start answer the
        // general error.
        host.activity.service!!.get().close(1, null)
        assertEquals("General error to start the service, try again", start().message)
    }

    @Test
    fun aServiceWhoseCallWasStoppedTakesTheNextCall() {
        // The other user's first call, on an unrelated channel, is stopped (answer ""). Its
        // still-existing service then starts a call on the host's channel and connects.
        val other = otherUser("b", UUID.randomUUID().toString())
        assertEquals("", other.send("stop", "1"))
        assertEquals(true, start().value)
        assertEquals("", other.start("b", channelId))
        other.waitFor("onAddRemoteStream video")
    }

    @Test
    fun theOtherUsersStopReachesDartAsOnClose() {
        call().send("stop", "1")
        assertEquals(1, host.waitFor("onClose")!!["closedBy"])
    }

    @Test
    fun iceFailureClosesTheCallWithClosedBy2() {
        call()
        // A separate PeerConnectionObserver on the host's service is fed an ICE failure; the call
        // closes with closedBy 2.
        PeerConnectionObserver("failed", host.activity.service!!.get())
            .onIceConnectionChange(PeerConnection.IceConnectionState.FAILED)
        assertEquals(2, host.waitFor("onClose")!!["closedBy"])
    }

    @Test
    fun sendReachesTheOtherUserBothWays() {
        val other = call()
        // Bytes go out from the host. Then a name without data arrives with data null, and data
        // without a name arrives as the same bytes. A send with no arguments is refused with
        // BAD_ARGUMENT.
        assertEquals(true, host.invoke("send", mapOf("name" to "hi", "data" to "from a".toByteArray())).value)
        other.waitFor("onMessage hi from a")
        other.service.send("ping", null) { }
        val message = host.waitFor("onMessage")!!
        assertEquals("ping", message["name"])
        assertNull(message["data"])
        other.service.send(null, "bytes".toByteArray()) { }
        assertArrayEquals("bytes".toByteArray(), host.waitFor("onMessage")!!["data"] as ByteArray)
        assertEquals("BAD_ARGUMENT", host.invoke("send").code)
    }

    @Test
    fun setTokenNeedsARunningServiceAndAToken() {
        // Order matters: without a service the code is SERVICE_NOT_RUNNING, and only once started
        // is a missing token reported as BAD_ARGUMENT.
        assertEquals("SERVICE_NOT_RUNNING", host.invoke("setToken", mapOf("token" to "t")).code)
        start()
        assertEquals("BAD_ARGUMENT", host.invoke("setToken").code)
        val answer = host.invoke("setToken", mapOf("token" to "t"))
        assertTrue(answer.done && answer.code == null)
    }

    @Test
    fun localCameraRendersIntoTheTextureWithItsEvents() {
        call()
        val textureId = localRenderer()
        assertEquals(textureId, host.waitFor("didFirstFrameRendered")!!["id"])
        val size = host.waitFor("didTextureChangeVideoSize")!!
        // Sizes arrive as Doubles. 480x640 at rotation 270 matches the 640x480 capture request
        // turned a quarter.
        assertEquals(480.0 to 640.0, size["width"] to size["height"])
        assertEquals(270, host.waitFor("didTextureChangeRotation")!!["rotation"])
        // isLocal false succeeds after a call, since a remote stream exists. An unknown texture id
        // answers FlutterRTCVideoRendererNotFound.
        assertNull(host.invoke("setSrcObjectVideoRenderer", mapOf("textureId" to textureId, "isLocal" to false)).code)
        assertEquals("FlutterRTCVideoRendererNotFound",
            host.invoke("setSrcObjectVideoRenderer", mapOf("textureId" to textureId + 1, "isLocal" to true)).code)
    }

    @Test
    fun disposeVideoRendererForgetsTheTexture() {
        val textureId = (host.invoke("createVideoRenderer").value as Map<*, *>)["textureId"]
        assertNull(host.invoke("disposeVideoRenderer", mapOf("textureId" to textureId)).code)
        // The first dispose forgets the texture, so the second finds nothing.
        assertEquals("WebRTCSdkVideoRendererNotFound", host.invoke("disposeVideoRenderer", mapOf("textureId" to textureId)).code)
    }

    @Test
    fun videoRendererCanRecoverOnlyWithLocalAndRemoteStreams() {
        // False before any call; true once the call has local and remote streams.
        assertEquals(false, host.invoke("canRecoverVideoRenderer").value)
        call()
        assertEquals(true, host.invoke("canRecoverVideoRenderer").value)
    }

    @Test
    fun videoAndAudioStatusEnableTheLocalTracks() {
        call()
        assertEquals(true, host.invoke("setVideoStatus", mapOf("enabled" to false)).value)
        assertEquals(true, host.invoke("setAudioStatus", mapOf("enabled" to false)).value)
        // Both local tracks are disabled; re-enabling video turns its track back on.
        assertFalse(localStream.videoTracks[0].enabled() || localStream.audioTracks[0].enabled())
        host.invoke("setVideoStatus", mapOf("enabled" to true))
        assertTrue(localStream.videoTracks[0].enabled())
    }

    @Test
    fun switchToVideoCallGivesTheOtherUserAVideoTrack() {
        val other = call(audioOnly = true)
        // The audio-only call starts with no local video, and the other user has no video track
        // yet.
        assertTrue(localStream.videoTracks.isEmpty() && "onAddRemoteStream video" !in other.events)
        assertEquals(true, host.invoke("switchToVideoCall").value)
        other.waitFor("onAddRemoteStream video")
        assertEquals(1, localStream.videoTracks.size)
    }

    @Test
    fun switchCameraTurnsToTheBackCamera() {
        call()
        localRenderer()
        assertEquals(270, host.waitFor("didTextureChangeRotation")!!["rotation"])
        assertEquals(true, host.invoke("switchCamera").value)
        // The rotation goes from 270 to 90 after the switch, which the test takes as the turn to
        // the back camera.
        assertEquals(90, host.waitFor("didTextureChangeRotation")!!["rotation"])
    }

    @Test
    fun foregroundNotificationOpensTheLaunchActivity() {
        start()
        val notification = shadowOf(host.activity.service!!.get()).lastForegroundNotification
        // The foreground notification uses the plugin's channel and opens the launcher activity
        // that HostActivity.onCreate registers.
        assertEquals(BackgroundCallService.BACKGROUND_CALL_NOTIFICATION_CHANNEL_ID, notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HostActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun reattachedEngineBindsTheRunningServiceAgain() {
        val other = call()
        // Counts log lines, so the test can show that reattaching connects to the service once
        // more without sending a new start message.
        val connections = { ShadowLog.getLogsForTag("WebrtcPlugin").count { it.msg == "Connecting to service" } }
        val starts = { ShadowLog.getLogsForTag(BackgroundCallService.TAG).count { it.msg.endsWith("type:start") } }
        val (before, startsBefore) = connections() to starts()
        host.reattachEngine()
        assertTrue(FlutterHost.idleUntil(5000) { connections() == before + 1 })
        other.service.send("after", null) { }
        // A message sent after reattaching reaches the new engine's event channel.
        assertEquals("after", host.waitFor("onMessage")!!["name"])
        assertEquals(startsBefore, starts())
    }

    @Test
    fun onCollidingOffersTheImpoliteSideIgnoresTheOfferAndThePoliteSideAnswers() {
        val impolite = otherUser("x", UUID.randomUUID().toString())
        val polite = otherUser("y", UUID.randomUUID().toString())
        // Each side records what it tells signaling; both first produce an offer, and the test
        // relays these by hand.
        val toImpolite = Relay().also { impolite.service.startClient(it, null) }
        val toPolite = Relay().also { polite.service.startClient(it, null) }
        assertTrue(FlutterHost.idleUntil(5000) { toImpolite.descriptions.size == 1 && toPolite.descriptions.size == 1 })
        // The offers cross. The second argument is false for the side the test calls impolite and
        // true for the polite side.
        impolite.service.setRemoteDescription(toPolite.descriptions[0], false)
        polite.service.setRemoteDescription(toImpolite.descriptions[0], true)
        assertTrue(FlutterHost.idleUntil(5000) { toPolite.descriptions.size == 2 })
        // Only the polite side answers, with a description starting "answer|*|". The impolite side
        // then applies that answer and gets the remote video.
        assertTrue(toPolite.descriptions[1].startsWith("answer|*|"))
        impolite.service.setRemoteDescription(toPolite.descriptions[1], false)
        impolite.waitFor("onAddRemoteStream video")
        // The impolite side never entered HAVE_REMOTE_OFFER and never sent an answer; the polite
        // side did enter it.
        assertTrue("HAVE_REMOTE_OFFER" !in impolite.events && toImpolite.descriptions.none { it.startsWith("answer") })
        assertTrue("HAVE_REMOTE_OFFER" in polite.events)
    }

    /** What the signaling library is told by one side. */
    private class Relay : GoToNativeSignalingInterface {
        /**
         * Only local descriptions are recorded; the other callbacks are ignored.
         */
        val descriptions = CopyOnWriteArrayList<String>()
        override fun onSetLocalDescription(sdp: String) { descriptions += sdp }
        override fun onSuccess() {}
        override fun onICECandidate(sdpMid: String, sdpMLineIndex: String, candidate: String) {}
        override fun onDisconnect() {}
        override fun onClose(closedBy: Long) {}
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // FlutterHost turns notImplemented into the code "notImplemented".
        assertEquals("notImplemented", host.invoke("hangUp").code)
    }
}
