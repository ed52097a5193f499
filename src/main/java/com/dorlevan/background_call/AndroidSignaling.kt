/*
 * Connects a signaling object made by Natsio.newSignaling to a WebRTC peer connection held by
 * WebRTCFactory, and reports events to an optional FlutterObserver. start creates and connects the
 * signaling with this class as its native callback, and the Go side then calls startClient to
 * build the peer connection and local media. Remote SDP and ICE arrive through
 * setRemoteDescription and addICECandidate, while local SDP and candidates go back out through
 * goToNativeSignaling. A non-null signaling field gates almost every callback, and makingOffer and
 * ignoreOffer together handle offer collisions.
 */
package com.dorlevan.background_call

import android.app.Activity
import android.util.Log
import com.dorlevan.webrtc.FlutterObserver
import com.dorlevan.webrtc.SimpleObserver
import com.dorlevan.webrtc.WebRTCFactory
import com.dorlevan.webrtc.errors.SignalingException
import com.dorlevan.webrtc.media.MediaStreamConstraints
import com.dorlevan.webrtc.utils.IceServerParser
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
 * The activity is used only to build the WebRTCFactory, which gets this instance as its observer,
 * so peer-connection events come back to the overrides below.
 */
class AndroidSignaling(activity: Activity, private var flutterObserver: FlutterObserver?):
    NativeToGoSignalingInterface, SimpleObserver {

    /**
     * dispose sets this to null, after which every call that dereferences it with !! throws.
     */
    private var webRTCFactory: WebRTCFactory? = WebRTCFactory(activity, activity.applicationContext, this)

    // WebRTC
    private var peerConnectionId: String? = null
    var localStream: MediaStream? = null
    var remoteStream: MediaStreamTrack? = null
    /**
     * onAddRemoteStream adds every incoming track here, and dispose clears the list and then sets
     * it to null.
     */
    var remoteStreamTracks: MutableList<MediaStreamTrack>? = mutableListOf()
    /**
     * Set to true while onRenegotiationNeeded is producing a local description and reset in that
     * call's callback; setRemoteDescription reads it to detect an offer collision.
     */
    private var makingOffer:Boolean = false
    /**
     * setRemoteDescription recomputes this for each incoming description.
     */
    private var ignoreOffer:Boolean = false

    // Real-Life Signaling
    private var signaling: ISignaling? = null
    private var signalingSuccess: Boolean = false
    private var channelId: String = ""

    // CallConfiguration (Java-side)
    private var configurationJson: String = ""
    /**
     * startClient supplies this. onSuccess, onDisconnect and onClose dereference it with !!, so
     * they need startClient to have run first.
     */
    private var goToNativeSignaling: GoToNativeSignalingInterface? = null
    private var audioOnly: Boolean = false

    companion object {
        /**
         * dispose resets this flag to false.
         */
        var isRunning = false
        const val BACKGROUND_CALL_JOB_ID = 102
        const val BACKGROUND_CALL_NOTIFICATION_CHANNEL_ID = "backgroundcall_notification_channel_id"
        const val TAG = "AndroidSignaling"
    }

    fun switchCamera() {
        webRTCFactory?.switchCamera()
    }
    /**
     * peerConnectionId must already be set by startClient. Clearing audioOnly first also means a
     * later startClient would ask for video.
     */
    fun switchToVideoCall() {
        audioOnly = false
        localStream = webRTCFactory?.updateUserMedia()
        webRTCFactory?.updateLocalStreamInPeerConnection(peerConnectionId!!)
    }

    /**
     * These parameters are stored before the signaling is created, because createRtcConfiguration
     * and startClient read configurationJson and audioOnly later.
     */
    private fun start(
        token: String,
        endpoint: String,
        userId: String,
        channelId: String,
        configurationJson: String,
        timeout: Long,
        audioOnly: Boolean,
        debug: Boolean,
        completion: CompletionHandlerInterface)
    {
        Log.w(TAG, "Starting Android Signaling")
        this.channelId = channelId
        this.configurationJson = configurationJson
        this.audioOnly = audioOnly
        try {

            signaling = Natsio.newSignaling(this, token, timeout, debug)
            try {
                signaling!!.connect(endpoint, userId, channelId, completion)
            } catch (e: Exception) {
                Log.w(TAG, "signalling loop ended with an error: $e")

                // This expects an error message shaped like "[CODE] reason", then a line, then an
                // optional line. Because '.' does not match a newline, each group holds a single
                // line, and find accepts the pattern anywhere in the message.
                val regex = "\\[(\\w+)] (.+)\\n(.+)\\n(.+)?".toRegex()
                val match = regex.find(e.message!!)
                // completion gets the raw exception first, and flutterObserver then gets a parsed
                // SignalingException.
                completion.result(e)
                if (match == null) {
                    flutterObserver?.onError(SignalingException("UnexceptedException", e.message?: "", e.stackTrace.joinToString("\n")))
                    return
                }

                val (errorCode, reason) = match.destructured
                // For this pattern groupValues always holds five entries, so nativeReason is group
                // 3, a newline, then group 4. For example, "[ERR01] Timeout\nfoo\nbar" gives
                // ERR01, Timeout and "foo\nbar", and if the last line is missing, group 4 is
                // empty.
                val nativeReason = if (match.groupValues.size > 3) { match.groupValues[3] + (if (match.groupValues.size > 4) { "\n" + match.groupValues[4] } else {""}) } else {""}
                flutterObserver?.onError(SignalingException(errorCode, reason, nativeReason))
            }


        } catch (e: Exception) {
            // Failures while creating signaling reach completion here. Connect errors reach it in
            // the inner catch, which also reports them through flutterObserver.
            completion.result(e)
        }
    }

    /**
     * This releases the factory and drops the media references. It does not touch signaling,
     * because stop decides that.
     */
    private fun dispose() {
        Log.w(TAG, "Disposing Android Signaling")
        webRTCFactory?.dispose()
        webRTCFactory = null

        localStream = null
        remoteStream = null
        remoteStreamTracks?.clear()
        remoteStreamTracks = null

        Log.w(TAG, "Service disposed")
        AndroidSignaling.isRunning = false

    }

    private fun stop(closedBy: Long = 1) {
        Log.w(TAG, "Stopping Android Signaling")
        // When closedBy is 3, the signaling is neither closed nor set to null, so the signaling ==
        // null guards still let callbacks through after dispose.
        if (closedBy.toInt() != 3) {
            signaling?.close(closedBy, channelId)
            signaling = null
        }
        dispose()
        Log.w(TAG, "Informing Android Signaling Stopped")
    }

    /**
     * The ICE servers come from the configurationJson that start stored, so start has to run
     * before startClient.
     */
    private fun createRtcConfiguration(): PeerConnection.RTCConfiguration {
        val iceServerParser = IceServerParser(configurationJson)
        return PeerConnection.RTCConfiguration(iceServerParser.toIceServer())
    }

    /**
     * The order matters: the peer connection is created, media is captured (video unless
     * audioOnly), and that stream is then attached to the connection. If any step throws,
     * completion gets the error and the steps already done are kept.
     */
    override fun startClient( goToNativeSignaling: GoToNativeSignalingInterface?, completion: CompletionHandlerInterface?) {
        Log.w(TAG, "Java-Go -- startClient")
        try {
            this.goToNativeSignaling = goToNativeSignaling
            peerConnectionId = webRTCFactory!!.createPeerConnection(createRtcConfiguration())
            localStream = webRTCFactory!!.getUserMedia(MediaStreamConstraints(true, !audioOnly))
            webRTCFactory!!.addLocalStreamToPeerConnection(peerConnectionId!!)
            completion?.result(null)
        } catch (e: Exception) {
            Log.w(TAG, "Error startClient: " + e.message)
            completion?.result(e)
        }
    }

    /**
     * description is "type|*|sdp" as produced by encodeSessionDescription on the other peer.
     */
    override fun setRemoteDescription(description: String?, polite: Boolean) {
        if(signaling == null) return

        try {
            val sdp = decodeSessionDescription(description!!)
            Log.w(TAG, "Java-Go -- setRemoteDescription - polite? $polite ${sdp[0]}")
            // Uppercasing makes the check independent of the case the sender used, such as "offer"
            // from canonicalForm.
            val isOffer = sdp[0].uppercase() == "OFFER"
            // This is our offer / answer collision detection system.
            val signalingState = webRTCFactory!!.getSignalingState(peerConnectionId!!)
            val readyForOffer: Boolean = !makingOffer && (signalingState == PeerConnection.SignalingState.STABLE)
            // Worked example: an OFFER arrives while makingOffer is true, so readyForOffer is
            // false and offerCollision is true. With polite=false the offer is ignored. With
            // polite=true it is applied and answered.
            val offerCollision = isOffer && !readyForOffer
            ignoreOffer = !polite && offerCollision
            Log.d("WebRTCSdk", "setRemoteDescription - $signalingState - making? $makingOffer - ignore? $ignoreOffer - collission? $offerCollision")
            if (ignoreOffer) {
                Log.w(TAG, "Glare - Ignoring OFFER - $polite" )
                return
            } else {
                // This callback runs asynchronously. An applied offer is answered through
                // setLocalDescription(null), while an applied answer needs no further step.
                webRTCFactory!!.setRemoteDescription(peerConnectionId!!, sdp[0], sdp[1]) { e ->
                    Log.w(TAG, "Java-Go -- setRemoteDescription - finished - $e")
                    if (e != null) {
                        // Trigger an exception
                        flutterObserver?.onError(e)
                        return@setRemoteDescription
                    }
                    if(isOffer){
                        // We have an offer and it wasn't ignored, so set an answer
                        Log.w(TAG, "Java-Go -- setRemoteDescription ADDED OFFER, NOW LET'S setLocalDescription - polite? $polite" )
                        setLocalDescription(null)
                    } else {
                        Log.w(TAG, "Java-Go -- NEGOTIATED?" )
                    }
                }
            }
        } catch (e: Exception) {
            flutterObserver?.onError(SignalingException("ERROR_SET_REMOTE_DESCRIPTION", e.localizedMessage?:""))
        }
    }

    /**
     * candidate is decoded before the try, so a null candidate throws to the caller. Null mid, a
     * non-numeric index, or a factory failure are caught and only logged.
     */
    override fun addICECandidate(mid: String?, index: String?, candidate: String?) {
        if(signaling == null) return

        Log.w(TAG, "Java-Go -- addICECandidate" )
        val decodedCandidate = decodeString(candidate!!)
        try {
            webRTCFactory?.addIceCandidate(peerConnectionId!!, mid!!, index!!.toInt(), decodedCandidate)
        } catch (e: Exception) {
            Log.d("WebRTCSdk", "ERROR ADDING ICE Candidates - $e")
        }
    }

    /**
     * This only notifies Flutter and completes. It neither closes the signaling nor disposes
     * WebRTC.
     */
    override fun close(closedBy: Long, completion: CompletionHandlerInterface?) {
        if(signaling == null) return

        Log.w(TAG, "Java-Go -- OnClose" )
        flutterObserver?.onClose(closedBy)
        completion?.result(null)

    }

    override fun onError(exception: Exception?) {
        flutterObserver?.onError(SignalingException("GENERAL_ERROR", exception?.localizedMessage?:""))
    }

    /**
     * A missing event becomes "" and missing data becomes an empty array. If both are null,
     * nothing is sent and completion is never called, just as when signaling is null.
     */
    fun send(event: String? = null, data: ByteArray? = null, completion: CompletionHandlerInterface) {
        if(signaling == null) return

        val byteData = data ?: byteArrayOf()
        if (event == null && data == null) return
        val stringEvent = event ?: ""
        if(signaling != null){
            try {
                signaling!!.send(stringEvent, byteData, completion)
            } catch (e: Exception) {
                Log.w(TAG, "Java-Go -- Error on signaling.send " + e.localizedMessage)
                completion.result(e)
            }

        }
    }

    /**
     * Failures are only logged, and no error reaches Flutter.
     */
    fun setToken(token: String) {
        if(signaling == null) return

        if(signaling != null){
            try {
                signaling!!.setToken(token)
            } catch (e: Exception) {
                Log.w(TAG, "Java-Go -- Error on signaling.setToken " + e.localizedMessage)
            }
        }

    }


    //// Go --> Native Methods

    //// Signaling Methods

    override fun onMessage(name: String) {
        if(signaling == null) return

        Log.w(TAG, "Java-Go -- CallService - onMessage")
        flutterObserver?.onCustomMessage(name, null)
    }

    override fun onMessageWithData(name: String, data: ByteArray) {
        if(signaling == null) return

        Log.w(TAG, "Java-Go -- CallService - onMessageWithData")
        flutterObserver?.onCustomMessage(name, data)
    }

    /**
     * This produces the "type|*|sdp" text that decodeSessionDescription splits back into [type,
     * sdp].
     */
    private fun encodeSessionDescription(sdp: SessionDescription): String {
        return encodeString(sdp.type.canonicalForm() + "|*|" + sdp.description)
    }

    private fun decodeSessionDescription(sdp: String): List<String> {
        return decodeString(sdp).split("|*|")
    }

    /**
     * Go is notified before Flutter. If either call throws, Flutter receives ERR05 instead.
     */
    override fun onSuccess() {
        if(signaling == null) return

        signalingSuccess = true
        try {
            goToNativeSignaling!!.onSuccess()
            flutterObserver?.onSuccess()
            Log.w(TAG, "Java-Go -- CallService - onSuccess")
        } catch (e: Exception) {
            Log.w(TAG, "Java-Go -- CallService - onSuccess - ERROR Notifying - " + e.localizedMessage)
            flutterObserver?.onError(SignalingException("ERR05", "Connection with servers failed", e.localizedMessage))
        }
    }

    /**
     * sdpMLineIndex is sent as a string, and addICECandidate on the receiving side parses it back
     * with toInt. Failures from the Go side are swallowed.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate) {
        if(signaling == null) return

        try {
            val sdpMid: String? = iceCandidate.sdpMid
            val sdpMLineIndex: String = iceCandidate.sdpMLineIndex.toString()
            val candidate: String = iceCandidate.sdp
            goToNativeSignaling!!.onICECandidate(sdpMid, sdpMLineIndex, encodeString(candidate) )
        } catch (e: Exception) {
            Log.w(TAG, "Java-Go -- CallService - onIceCandidate - ERROR on GO, ignoring")
        }
    }

    override fun onDisconnect() {
        if(signaling == null) return
        // Go is notified before Flutter, and this throws if startClient never supplied
        // goToNativeSignaling.
        goToNativeSignaling!!.onDisconnect()
        flutterObserver?.onDisconnect()
    }

    override fun onClose(closedBy: Long) {
        if(signaling == null) return

        Log.w(TAG, "Java -- OnClose" )
        goToNativeSignaling!!.onClose(closedBy)
        flutterObserver?.onClose(closedBy)
    }

    /**
     * Every track is kept in remoteStreamTracks, but only video tracks replace remoteStream, so
     * the latest video track wins.
     */
    override fun onAddRemoteStream(track: MediaStreamTrack) {
        if(signaling == null) return

        Log.w(TAG, "New remote stream track: " + track.id())
        remoteStreamTracks!!.add(track)
        if (track.kind() == "video") {
            remoteStream = track
        }
        flutterObserver?.onAddRemoteStream(track)
    }


    //// WebRTC Methods

    private fun setLocalDescription(completion: ((Exception?) -> Unit)? ) {
        if(signaling == null) return

        // Only the set callbacks matter here. On success, the description is read back from the
        // factory, encoded and passed to Go; on failure, Flutter and the optional completion both
        // get the error.
        webRTCFactory!!.setLocalDescription(peerConnectionId!!, object : SdpObserver {
            override fun onCreateSuccess(createdSdp: SessionDescription) {}
            override fun onCreateFailure(error: String) {}
            override fun onSetSuccess() {
                Log.w(TAG, "Java-Go -- onSetSuccess" )
                val sdp = webRTCFactory!!.getLocalDescription(peerConnectionId!!)
                val encodedSdp = encodeSessionDescription(sdp)
                goToNativeSignaling?.onSetLocalDescription(encodedSdp)
                completion?.invoke(null)
            }
            override fun onSetFailure(error: String) {
                Log.w(TAG, "Java-Go -- onSetFailure -- WEBRTC_CREATE_SETLOCALDESCRIPTION_ERROR:${error}")

                // The raw WebRTC error text is carried in the code field with a "c:" prefix.
                val e = SignalingException("c:"+error, "Failed to create local description")

                flutterObserver?.onError(e)
                completion?.invoke(e)
            }
        })
    }

    override fun onRenegotiationNeeded() {
        if(signaling == null) return
        Log.w(TAG, "Java-Go -- onRenegotiationNeeded" )
        try{
            // makingOffer stays true until the setLocalDescription callback runs. That callback
            // resets it on both success and failure, so a later offer collision check sees the
            // right state.
            makingOffer = true
            setLocalDescription{ e ->
                if (e != null){
                    Log.w(TAG, "Java-Go -- onRenegotiationNeeded - FAILED setLocalDescription")
                }

                makingOffer = false

                Log.w(TAG, "Java-Go -- onRenegotiationNeeded - finished")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error onRenegotiationNeeded")
            Log.w(TAG, e)
        }

    }

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
        // Signaling-state changes are forwarded to Flutter, but Go is not told about them.
        if(signaling == null) return
        Log.w(TAG, "Java-Go -- onSignalingChange " + signalingState.name)
        flutterObserver?.onSignalingChange(signalingState)
    }

    //// Other

    private fun decodeString(s: String): String {
        // This returns its input unchanged, so SDP and candidates go over the wire as plain text.
        // It is kept symmetric with encodeString.
        return s
    }

    private fun encodeString(s: String): String {
        // This returns its input unchanged. Any change here needs a matching change in
        // decodeString and on the receiving peer.
        return s
    }
}
