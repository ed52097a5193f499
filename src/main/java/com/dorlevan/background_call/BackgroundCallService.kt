/*
 * A foreground IntentService that runs one call at a time. onHandleIntent shows a notification and
 * then blocks its worker thread reading ServiceMessages from `channel` until that channel is
 * closed. A "start" message creates the Natsio signaling object and connects it. Through
 * NativeToGoSignalingInterface the signaling layer then drives startClient, setRemoteDescription,
 * addICECandidate and close. WebRTCFactory reports peer events through SimpleObserver, and these
 * are passed on to goToNativeSignaling and the FlutterObserver. A bound client must call
 * getService on the binder before the call starts, because startClient dereferences webRTCFactory
 * with `!!`.
 */
package com.dorlevan.background_call

import android.app.Activity
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dorlevan.webrtc.FlutterObserver
import com.dorlevan.webrtc.SimpleObserver
import com.dorlevan.webrtc.WebRTCFactory
import com.dorlevan.webrtc.errors.SignalingException
import com.dorlevan.webrtc.media.MediaStreamConstraints
import com.dorlevan.webrtc.utils.IceServerParser
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import natsio.Natsio
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import signaling.CompletionHandlerInterface
import signaling.GoToNativeSignalingInterface
import signaling.ISignaling
import signaling.NativeToGoSignalingInterface

/**
 * One instance is both the native end of the signaling bridge and the WebRTC observer, so all
 * per-call state lives in the fields below.
 */
class BackgroundCallService : IntentService("BackgroundCall"), NativeToGoSignalingInterface,
    SimpleObserver {

    companion object {
        /**
         * Also serves as the id of the ongoing notification passed to startForeground.
         */
        const val BACKGROUND_CALL_JOB_ID = 102
        const val BACKGROUND_CALL_NOTIFICATION_CHANNEL_ID = "backgroundcall_notification_channel_id"

        /**
         * Lives in the companion, so it is shared by every instance of the service. onHandleIntent
         * sets it to true and dispose sets it to false, while setRunning lets outside code
         * override it.
         */
        private var running = false
        fun isRunning(): Boolean {
            return running
        }

        fun setRunning(running: Boolean) {
            this.running = running
        }

        const val TAG = "BackgroundCallService"
    }

    /**
     * Set by start and reused by stop when it closes signaling.
     */
    private var channelId: String = ""
    /**
     * Raw ICE server configuration from start. createRtcConfiguration parses it only when
     * startClient builds the peer connection.
     */
    private var configurationJson: String = ""

    private var webRTCFactory : WebRTCFactory? = null
    private val binder =
        BackgroundCallServiceBinder()
    var localStream: MediaStream? = null
    var remoteStream: MediaStreamTrack? = null
    /**
     * Nullable because dispose sets it to null. onStartCommand creates a new list when the next
     * call begins.
     */
    var remoteStreamTracks : MutableList<MediaStreamTrack> ? = mutableListOf()
    private var flutterObserver: FlutterObserver? = null
    private var peerConnectionId: String? = null
    private var signalingSuccess = false
    private var signaling : ISignaling? = null
    private var goToNativeSignaling : GoToNativeSignalingInterface? = null
    private var audioOnly = false
    /**
     * A default Channel() is a rendezvous channel, so a sender suspends until the loop in
     * startSignaling receives its message. Closing it ends that loop, which lets onHandleIntent
     * return.
     */
    var channel  = Channel<ServiceMessage>()
    /**
     * Stays true from the start of onRenegotiationNeeded until its local description settles, so
     * setRemoteDescription can detect crossing offers.
     */
    private var makingOffer = false
    /**
     * Records whether the last incoming offer was dropped because of a collision.
     */
    private var ignoreOffer = false

    fun canDrawOverlays(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    /**
     * On Android 10 and later without overlay permission, tapping the notification opens the app's
     * launch activity. Otherwise the tap sends an "onNotificationPressed" broadcast for a receiver
     * to handle. Both branches use request code 20000 and an immutable PendingIntent.
     */
    private fun getPendingIntent(pm: PackageManager) : PendingIntent {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !canDrawOverlays(applicationContext)) {
            val launchIntent = pm.getLaunchIntentForPackage(applicationContext.packageName)
            PendingIntent.getActivity(this, 20000, launchIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(this, 20000,
                Intent("onNotificationPressed"), PendingIntent.FLAG_IMMUTABLE)
        }
    }

    /**
     * Channels exist only from Android O. Low importance keeps the ongoing call notification
     * silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.w(TAG, "Creating notification channel")

            val channel =  NotificationChannel(
                BACKGROUND_CALL_NOTIFICATION_CHANNEL_ID,
                "Call Service", NotificationManager.IMPORTANCE_LOW)

            channel.lightColor = Color.GREEN

            val service = getSystemService(NotificationManager::class.java)
            service?.createNotificationChannel(channel)
        }
    }

    /**
     * Any failure here is only logged, so the call loop still starts even if the service never
     * reaches the foreground.
     */
    private fun startForeground() {

        try {
            Log.w(TAG, "Starting foreground with a notification")

            val pendingIntent = getPendingIntent(applicationContext.packageManager)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.w(TAG, "SDK >= O")

                createNotificationChannel()

                val notification =  Notification.Builder(this, BACKGROUND_CALL_NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setContentText("Call running in background...")
                    .setContentTitle("RealLife Call")
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_CALL)
                    .build()

                startForeground(BACKGROUND_CALL_JOB_ID, notification)
            } else {
                Log.w(TAG, "SDK < O")

                // Before O there are no notification channels, so the empty channel id passed to
                // the compat builder has no effect.
                val notification = NotificationCompat.Builder(this, "")
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setContentText("Call running in background...")
                    .setContentTitle("RealLife Call")
                    .setCategory(NotificationCompat.CATEGORY_CALL).build()

                startForeground(BACKGROUND_CALL_JOB_ID, notification)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to create a startForeground or create a notification", e)
        }
    }

    /**
     * runBlocking holds the IntentService worker thread, so messages are handled one at a time in
     * the order they arrive. Types other than "start" and "stop" are skipped without any reply on
     * msg.ret. The loop ends only when the channel is closed, by stop or by the close callback.
     */
    private fun startSignaling() {
        try {
            Log.w(TAG, "Creating Signaling obj")

            // Processes service messages until the channel is closed
            runBlocking {
                for (serviceMessage in channel) {

                    Log.w(
                        TAG,
                        "Received ServiceMessage - type:" + serviceMessage.type)

                    when (serviceMessage.type) {
                        "start" -> start(serviceMessage)
                        "stop" -> stop(serviceMessage)
                    }
                }
            }

            Log.w(TAG, "--------> NOT ON CALL ANYMORE")

        } catch (e: Exception) {
            Log.w(TAG, "Failed to create the signaling object or error on loop", e)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        Log.w(TAG, "Starting service")

        startForeground()
        running = true

        startSignaling()
    }

    @Throws(InterruptedException::class)
    fun switchCamera()  {
        webRTCFactory?.switchCamera()
    }

    /**
     * Needs peerConnectionId from startClient. Before a call is set up, the `!!` throws.
     */
    fun switchToVideoCall() {
        audioOnly = false
        localStream = webRTCFactory?.updateUserMedia()
        webRTCFactory?.updateLocalStreamInPeerConnection(this.peerConnectionId!!)
    }

    /**
     * Expects seven positional string arguments: token, endpoint, user id, channel id,
     * configuration JSON, heartbeat in milliseconds and the audio-only flag. For example, "TRUE"
     * is lowercased to "true" and makes the call audio-only. A heartbeat that is not a number
     * throws NumberFormatException, which the outer catch reports on msg.ret.
     */
    private suspend fun start(msg: ServiceMessage) {
        if (msg.args.size != 7) {
            msg.ret.send("You need to send an TOKEN, ENDPOINT, USERID, a CHANNEL_ID, a CONFIGURATION, TIMEOUT and an AUDIOONLY as start params")
            return
        }

        val token = msg.args[0]
        val endpoint = msg.args[1]
        val userId = msg.args[2]
        this.channelId = msg.args[3]
        this.configurationJson = msg.args[4]
        val heartbeatInMilli = msg.args[5].toLong()
        val requestedAudioOnly = msg.args[6].lowercase(Locale.ROOT)
        audioOnly = requestedAudioOnly == "true"

        try {
            this.signaling = Natsio.newSignaling(this, token, heartbeatInMilli, false)
            try {
                // The connect callback replies on msg.ret with an empty string for success or with
                // the error text. runBlocking bridges the plain callback to the suspending send.
                this.signaling!!.connect(
                    endpoint, userId, channelId) { e ->
                    runBlocking {
                        msg.ret.send(e?.toString() ?: "")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "signalling loop ended with an error: $e")

                // Parses messages shaped "[CODE] message", then a line, then an optional line. For
                // example, "[ERR01] Timeout\nserver down\nretry" gives code ERR01, message Timeout
                // and description "server down\nretry". This regex always yields five group
                // values, and an unmatched last group is "", so a two-line message ends its
                // description with "\n". A null message makes `e.message!!` throw, and that throw
                // reaches the outer catch.
                val regex = "\\[(\\w+)] (.+)\\n(.+)\\n(.+)?".toRegex()
                val matches = regex.find(e.message!!)
                if (matches == null) {
                    flutterObserver?.onError(
                        SignalingException(
                        "UnexceptedException", e.message ?: "",  e.stackTrace.joinToString("\n")
                    ))
                } else {
                    val (code, message) = matches.destructured
                    var description = ""
                    if (matches.groupValues.size > 3) {
                        description = matches.groupValues[3]
                    }
                    if (matches.groupValues.size > 4) {
                        description += "\n" + matches.groupValues[4]
                    }
                    flutterObserver?.onError(
                        SignalingException(code, message, description)
                    )
                }
                msg.ret.send(e.toString())
            }
        } catch (e: Throwable) {
            msg.ret.send(e.toString())
        }
    }

    /**
     * Called from both stop and onDestroy. It releases the factory, drops stream references and
     * clears the tracks. It does not touch signaling or peerConnectionId.
     */
    private fun dispose() {
        Log.w(TAG, "Disposing Service")

        this.webRTCFactory?.dispose()
        this.webRTCFactory = null

        localStream = null
        remoteStream = null

        remoteStreamTracks?.clear()
        remoteStreamTracks = null

        Log.w(TAG, "Service disposed")

        running = false
    }

    /**
     * The first argument is a reason code and defaults to 1. Any reason other than 3 closes
     * signaling on channelId and sets it to null, which turns the guarded callbacks into no-ops.
     * With reason 3, signaling stays set. The channel is closed before the reply is sent, so the
     * loop exits after this message.
     */
    private suspend fun stop(msg: ServiceMessage) {
        Log.w(TAG, "Stopping Service")

        try {

            val reason = if (msg.args.isNotEmpty()) msg.args[0].toLong() else 1L

            if (reason.toInt() != 3) {
                signaling?.close(reason, channelId)
                signaling = null
            }

            try {
                channel.close()
            } catch (t: Throwable) {}
            dispose()

            Log.w(TAG, "Informing Service Stopped")
            msg.ret.send("")

        } catch (e: Throwable) {
            try {
                channel.close()
            } catch (t: Throwable) {}

            msg.ret.send(e.toString())
            Log.w(TAG, "Informing Service ERROR ON STOP: $e")
        }
    }

    /**
     * super enqueues the intent for onHandleIntent, so the new channel must exist before the next
     * loop starts reading.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service whose call has ended gets a new channel and track list for the next call.
        if (channel.isClosedForSend) {
            channel = Channel()
            remoteStreamTracks = mutableListOf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Clients reach the instance through BackgroundCallServiceBinder.getService.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.w(TAG, "Binding service")

        return binder
    }

    /**
     * Releases media even when no stop message was processed.
     */
    override fun onDestroy() {
        dispose()

        Log.w(TAG, "Service destroyed")
        super.onDestroy()
    }

    /**
     * Returns its input unchanged. Incoming SDP and candidates pass through here, and outgoing
     * ones pass through encodeString.
     */
    private fun decodeString(encoded: String): String {
        return encoded
    }

    private fun encodeString(decoded: String): String {
        return decoded
    }

    /**
     * Depends on configurationJson, so it is valid only after start has stored it.
     */
    private fun createRtcConfiguration(): PeerConnection.RTCConfiguration {
        return PeerConnection.RTCConfiguration(IceServerParser(configurationJson).toIceServer())
    }

    /**
     * Called by the signaling layer once connected. It keeps the Go-side callback object, creates
     * the peer connection, and captures media with audio always on and video unless audioOnly. It
     * then attaches the stream. Any exception, including a missing factory, goes back through cb
     * instead of being thrown.
     */
    override fun startClient(
        goToNativeSignaling: GoToNativeSignalingInterface?,
        cb: CompletionHandlerInterface?
    ) {
        Log.w(TAG, "Java-Go -- startClient")

        try {

            this.goToNativeSignaling = goToNativeSignaling

            peerConnectionId = webRTCFactory!!.createPeerConnection(
                createRtcConfiguration()
            )
            localStream = webRTCFactory!!.getUserMedia(
                MediaStreamConstraints(
                    true,
                    !audioOnly
                )
            )
            webRTCFactory!!.addLocalStreamToPeerConnection(this.peerConnectionId!!)

            cb?.result(null)
        } catch (e: Exception) {

            Log.w(TAG, "Error startClient: " + e.message)
            cb?.result(e)
        }
    }

    /**
     * Implements glare handling for the "type|*|sdp" string. An incoming offer collides if this
     * side is making an offer or the connection is not STABLE. Only the impolite side drops a
     * colliding offer. For example, polite=false, makingOffer=true and type "offer" set
     * ignoreOffer to true and return. The same case with polite=true applies the offer.
     */
    override fun setRemoteDescription(sdp: String?, polite: Boolean) {
        if (signaling == null) {
            return
        }

        try {
            val sdpTuple = decodeSessionDescription(sdp!!)

            Log.w(TAG, "Java-Go -- setRemoteDescription - polite? " + polite + " " + sdpTuple[0])
            // Uppercasing first lets "offer" and "OFFER" both count as an offer.
            val isOffer = sdpTuple[0].uppercase(Locale.ROOT) == "OFFER"
            val signalingState = webRTCFactory!!.getSignalingState(this.peerConnectionId!!)
            val offerCollision = isOffer &&
                (makingOffer || signalingState != PeerConnection.SignalingState.STABLE);

            ignoreOffer = !polite && offerCollision;
            Log.d("WebRTCSdk", "setRemoteDescription - " + signalingState + " - making? " + makingOffer + " - ignore? " + ignoreOffer + " - collission? " + offerCollision);


            if (ignoreOffer) {
                Log.w(TAG, "Glare - Ignoring OFFER - $polite")
                return;
            }

            webRTCFactory!!.setRemoteDescription(
                this.peerConnectionId!!,
                sdpTuple[0], //type
                sdpTuple[1] //sdp
            ) { e ->

                Log.w(TAG, "Java-Go -- setRemoteDescription - finished - $e")

                if (e != null) {
                    flutterObserver?.onError(e)
                    return@setRemoteDescription
                }

                // Accepting an offer is answered by setting the local description, which sends the
                // encoded SDP back to the Go side.
                if (isOffer) {
                    Log.w(TAG, "Java-Go -- setRemoteDescription ADDED OFFER, NOW LET'S setLocalDescription - polite? $polite")
                    setLocalDescription(null)
                } else {
                    Log.w(TAG, "Java-Go -- NEGOTIATED?")
                }
            }

        } catch (e: Exception) {

            flutterObserver?.onError(
                SignalingException(
                    "ERROR_SET_REMOTE_DESCRIPTION",
                    e.localizedMessage ?: ""
                )
            )
        }
    }

    /**
     * The line index arrives as a string and is parsed to an Int. Failures to add a candidate are
     * only logged, so the call continues.
     */
    override fun addICECandidate(sdpMid: String?, sdpMLineIndex: String?, candidate: String?) {
        if (signaling == null) {
            return
        }
        Log.w(TAG, "Java-Go -- addICECandidate")

        val decodedCandidate = decodeString(candidate!!)

        try {
            webRTCFactory?.addIceCandidate(this.peerConnectionId!!,
                sdpMid!!, sdpMLineIndex!!.toInt(), decodedCandidate)

        } catch (e: Exception) {

            Log.d("WebRTCSdk", "ERROR ADDING ICE Candidates - $e")
        }
    }

    /**
     * Closing the channel ends the service loop. Signaling itself is not closed here; only Flutter
     * is told who closed the call.
     */
    override fun close(closedBy: Long, cb: CompletionHandlerInterface?) {
        if (signaling == null) {
            return
        }
        Log.w(TAG, "Java-Go -- OnClose")

        channel.close()
        flutterObserver?.onClose(closedBy)
        cb?.result(null)
    }

    /**
     * Every error from the signaling layer reaches Flutter with the fixed code GENERAL_ERROR.
     */
    override fun onError(e: Exception?) {

        flutterObserver?.onError(
            SignalingException(
                "GENERAL_ERROR",
                e?.localizedMessage ?: ""
            )
        )
    }

    /**
     * Returns without calling completion when signaling is null or both event and data are null.
     * For example, event "ping" with no data sends type "ping" with an empty payload, and data
     * with no event sends type "". A thrown error goes to completion.
     */
    fun send(event: String? = null, data: ByteArray? = null,
             completion: CompletionHandlerInterface) {
        if (signaling == null) {
            return
        }
        val payload = data ?: ByteArray(0)
        if (event == null && data == null) {
            return
        }

        val finalType = event ?: ""

        try {
            signaling!!.send(finalType, payload, completion)
        } catch (e: Exception) {
            Log.w(TAG, "Java-Go -- Error on signaling.send " + e.localizedMessage)
            completion.result(e)
        }
    }

    /**
     * Errors are only logged, so callers get no failure signal.
     */
    fun setToken(token: String) {
        if (signaling == null) {
            return
        }
       try {
            signaling!!.setToken(token)
       } catch (e: Exception) {
            Log.w(TAG, "Java-Go -- Error on signaling.setToken " + e.localizedMessage)
       }
    }

   /**
    * A message without a payload reaches Flutter with null data.
    */
   override fun onMessage(name: String) {
        if (signaling == null) {
            return
        }
        Log.w(TAG, "Java-Go -- CallService - onMessage")

        flutterObserver?.onCustomMessage(name,
            null)
    }

    override fun onMessageWithData(name: String, data: ByteArray) {
        if (signaling == null) {
            return
        }
        Log.w(TAG, "Java-Go -- CallService - onMessageWithData")

        flutterObserver?.onCustomMessage(name,
            data)
    }

    /**
     * Produces "type|*|description", for example "answer|*|v=0...". decodeSessionDescription
     * splits on the same separator, and setRemoteDescription reads parts 0 and 1.
     */
    private fun encodeSessionDescription(sdp: SessionDescription): String {

        return encodeString(sdp.type.canonicalForm() + "|*|" + sdp.description)
    }

    private fun decodeSessionDescription(sdp: String): List<String> {

        return decodeString(sdp).split("|*|")
    }

    /**
     * The Go side is told first, then Flutter. If either call throws, Flutter gets ERR05.
     */
    override fun onSuccess() {
        if (signaling == null) {
            return
        }

        signalingSuccess = true

        try {
            goToNativeSignaling!!.onSuccess()
            flutterObserver?.onSuccess()

            Log.w(TAG, "Java-Go -- CallService - onSuccess")
        } catch (e: Exception) {

            Log.w(
                TAG,
                "Java-Go -- CallService - onSuccess - ERROR Notifying - " + e.localizedMessage
            )

            flutterObserver?.onError(
                SignalingException(
                    "ERR05",
                    "Connection with servers failed",
                    e.localizedMessage
                )
            )
        }
    }

    /**
     * The line index is sent as a string to match the form addICECandidate accepts. Errors from
     * the Go side are ignored.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate) {
        if (signaling == null) {
            return
        }

        try {
            goToNativeSignaling!!.onICECandidate(
                iceCandidate.sdpMid,
                iceCandidate.sdpMLineIndex.toString(),
                encodeString(iceCandidate.sdp)
            )

        } catch (e : Exception) {
            Log.w(TAG, "Java-Go -- CallService - onIceCandidate - ERROR on GO, ignoring")
        }
    }

    /**
     * Both onDisconnect and onClose below forward to the Go side before Flutter and need
     * goToNativeSignaling from startClient.
     */
    override fun onDisconnect() {
        if (signaling == null) {
            return
        }
        goToNativeSignaling!!.onDisconnect()
        flutterObserver?.onDisconnect()
    }

    override fun onClose(closedBy: Long) {
        if (signaling == null) {
            return
        }
        Log.w(TAG, "Java -- OnClose")

        goToNativeSignaling!!.onClose(closedBy)
        flutterObserver?.onClose(closedBy)
    }

    /**
     * Every track is kept, and the most recent video track becomes remoteStream.
     */
    override fun onAddRemoteStream(mediaStreamTrack: MediaStreamTrack) {
        if (signaling == null) {
            return
        }
        Log.w(TAG, "New remote stream track: " + mediaStreamTrack.id())

        this.remoteStreamTracks!!.add(mediaStreamTrack)
        if (mediaStreamTrack.kind() == "video") {
            remoteStream = mediaStreamTrack
        }

        flutterObserver?.onAddRemoteStream(mediaStreamTrack)
    }

    /**
     * Only the set callbacks act; the create callbacks are empty. On success it reads the current
     * local description, encodes it and sends it to the Go side. On failure it reports code "c:"
     * followed by the error. completion receives null or the exception in both cases.
     */
    private fun setLocalDescription(completion: ((Exception?) -> Unit)?) {
        if (signaling == null) {
            return
        }
        webRTCFactory!!.setLocalDescription(this.peerConnectionId!!, object: SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
            }

            override fun onSetSuccess() {
                Log.w(TAG, "Java-Go -- onSetSuccess")

                val encodedSdp = encodeSessionDescription(
                    webRTCFactory!!.getLocalDescription(this@BackgroundCallService.peerConnectionId!!)
                )
                goToNativeSignaling?.onSetLocalDescription(encodedSdp)

                completion?.invoke(null)
            }

            override fun onCreateFailure(error: String) {
            }

            override fun onSetFailure(error: String) {

                Log.w(TAG, "Java-Go -- onSetFailure -- WEBRTC_CREATE_SETLOCALDESCRIPTION_ERROR:$error")

                val e = SignalingException(
                    "c:$error",
                    "Failed to create local description")
                flutterObserver?.onError(
                    e
                )
                completion?.invoke(e)
            }

        })
    }

    /**
     * makingOffer is cleared in the completion on both success and failure, so a failed
     * negotiation cannot leave offers marked as colliding.
     */
    override fun onRenegotiationNeeded() {
        if (signaling == null) {
            return
        }

        Log.w(TAG, "Java-Go -- onRenegotiationNeeded")

        try {
            makingOffer = true;
            this.setLocalDescription { e ->
                if (e != null) {
                    Log.w(TAG, "Java-Go -- onRenegotiationNeeded - FAILED setLocalDescription")
                }
                makingOffer = false;
                Log.w(TAG, "Java-Go -- onRenegotiationNeeded - finished")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error onRenegotiationNeeded")
            Log.w(TAG, e)
        }
    }

    /**
     * Each signaling state change is forwarded to Flutter only while signaling is set.
     */
    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        if (signaling == null) {
            return
        }

        Log.w(TAG, "Java-Go -- onSignalingChange " + newState.name)

        flutterObserver?.onSignalingChange(newState)
    }

    /**
     * getService creates the factory only once, bound to the first activity passed in. Each call
     * replaces flutterObserver. It must run before startClient needs the factory.
     */
    inner class BackgroundCallServiceBinder : Binder() {
        fun getService(activity: Activity, flutterObserver: FlutterObserver?): BackgroundCallService {
            if (webRTCFactory == null) {
                webRTCFactory = WebRTCFactory(
                    activity, activity.applicationContext, this@BackgroundCallService)
            }
            this@BackgroundCallService.flutterObserver = flutterObserver
            return this@BackgroundCallService
        }

    }
}
