/*
 * Wraps one WebRTC PeerConnectionFactory so callers can create several peer connections, each
 * known by a generated UUID, share one local media stream among them, and exchange SDP and ICE
 * candidates. The constructor initializes the native library, then builds the audio device module
 * and the factory, in that order. Each connection lives inside an observer stored in a map, and
 * every id-based call resolves it through getPeerConnection. getUserMedia must run before the
 * stream-using calls, which dereference localStream with !!. dispose sets a closing flag that
 * makes several later calls return early or throw.
 */
package com.dorlevan.webrtc

import android.app.Activity
import android.content.Context
import android.util.Log
import com.dorlevan.webrtc.errors.WebRTCError
import com.dorlevan.webrtc.media.GetUserMediaImpl
import com.dorlevan.webrtc.media.MediaStreamConstraints
import com.dorlevan.webrtc.utils.EglUtils
import java.util.UUID
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The activity goes only to GetUserMediaImpl and the context only to library setup; simpleObserver
 * is handed to every PeerConnectionObserver this class creates.
 */
class WebRTCFactory(
    activity: Activity,
    context: Context,
    private val simpleObserver: SimpleObserver
) {
    // region Private Properties
    private var isClosing: Boolean = false
    private lateinit var getUserMediaImpl: GetUserMediaImpl
    /**
     * Keyed by the UUID returned from createPeerConnection; each observer holds its
     * PeerConnection, and dispose empties the map.
     */
    private lateinit var peerConnectionObservers: MutableMap<String, PeerConnectionObserver>
    private lateinit var peerConnectionFactory: PeerConnectionFactory
    private lateinit var audioDeviceModule: AudioDeviceModule
    /**
     * Null until getUserMedia succeeds, and set back to null by clearLocalStream and dispose.
     */
    private var localStream: MediaStream? = null
    // endregion

    // region Companion Object
    companion object {
        const val TAG: String = "WebRTCSdk"
    }
    // endregion

    init {
        peerConnectionObservers = mutableMapOf()
        val options =
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()

        // PeerConnectionFactory.initialize must complete before the builder below can create a
        // factory.
        PeerConnectionFactory.initialize(options)
        // The shared EGL context backs both the hardware video encoder and decoder factories, so
        // construction throws if it is absent.
        val eglContext =
            EglUtils.rootEglBaseContext ?: throw Error("eglContext is null")

        getUserMediaImpl =
            GetUserMediaImpl(activity)

        // Hardware echo cancellation and noise suppression are turned off on the module that the
        // factory then uses for all audio.
        audioDeviceModule =
            JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .createAudioDeviceModule()

        // The two true flags on DefaultVideoEncoderFactory enable the Intel VP8 encoder and H.264
        // High Profile.
        peerConnectionFactory =
            PeerConnectionFactory.builder()
                .setOptions(PeerConnectionFactory.Options())
                .setVideoEncoderFactory(
                    DefaultVideoEncoderFactory(
                        eglContext,
                        true,
                        true
                    )
                )
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory()
    }

    fun createPeerConnection(rtcConfiguration: PeerConnection.RTCConfiguration): String {
        val uuid = generateNewUUID()
        val peerConnectionObserver =
            PeerConnectionObserver(uuid, simpleObserver)

        // Unified Plan is required for the addTransceiver calls below; implicit rollback lets an
        // incoming offer replace a pending local offer instead of failing.
        rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        rtcConfiguration.enableImplicitRollback = true

        peerConnectionFactory.createPeerConnection(
            rtcConfiguration,
            peerConnectionObserver
        )?.let {
            // The observer exists before the connection is created so it can receive callbacks;
            // the connection is attached to it and registered only after creation succeeds,
            // otherwise an Error is thrown.
            peerConnectionObserver.peerConnection = it
            peerConnectionObservers[uuid] = peerConnectionObserver
            Log.d(TAG, "Peer connection created: $uuid")
            return uuid
        } ?: throw Error("Could not create a peerConnection")
    }

    fun addLocalStreamToPeerConnection(peerConnectionId: String) {
        if (isClosing) return

        Log.d(TAG, "addLocalStreamToPeerConnection")
        val peerConnection = getPeerConnection(peerConnectionId)

        // Each audio track gets a send-only transceiver with one encoding, "music", active at
        // scale 1.0 and capped at 32000 bps (32 kbps), and carries the local stream id so the
        // remote side groups the tracks.
        localStream!!.audioTracks.forEach { track ->
            val encoding =
                RtpParameters.Encoding("music", true, 1.0)
            encoding.maxBitrateBps = 32000
            val audioTransceiverInit =
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                    mutableListOf(localStream!!.id),
                    mutableListOf(encoding)
                )

            peerConnection.addTransceiver(track, audioTransceiverInit)
        }

        // Video tracks use the default transceiver settings, unlike the send-only audio ones.
        localStream!!.videoTracks.forEach { track ->
            peerConnection.addTransceiver(track)
        }

        Log.d(TAG, "Local Stream added to peerConnection")
    }

    /**
     * Only video tracks are added again here; audio transceivers from
     * addLocalStreamToPeerConnection are left as they are.
     */
    fun updateLocalStreamInPeerConnection(peerConnectionId: String) {
        if (isClosing) return

        Log.d(TAG, "updateLocalStreamInPeerConnection")
        val peerConnection = getPeerConnection(peerConnectionId)

        localStream!!.videoTracks.forEach { track ->
            peerConnection.addTrack(track, mutableListOf(localStream!!.id))
        }

        Log.d(TAG, "Local Stream updated in peerConnection")
    }

    fun setLocalDescription(peerConnectionId: String, observer: SdpObserver) {
        if (isClosing) return

        val peerConnection = getPeerConnection(peerConnectionId)
        // With no description argument the library creates the offer or answer implicitly from the
        // current signaling state.
        peerConnection.setLocalDescription(observer)
    }

    fun getLocalDescription(peerConnectionId: String): SessionDescription {
        val peerConnection = getPeerConnection(peerConnectionId)
        return peerConnection.localDescription
    }

    fun setRemoteDescription(
        peerConnectionId: String,
        type: String,
        sdp: String,
        completion: (error: WebRTCError?) -> Unit
    ) {
        if (isClosing) return

        val peerConnection = getPeerConnection(peerConnectionId)
        // The type is expected in canonical lower-case form, for example "offer" or "answer".
        val sessionDescription = SessionDescription(
            SessionDescription.Type.fromCanonicalForm(type), sdp
        )

        // An exception from this call reaches completion as a failed set does.
        val observer = SetRemoteDescriptionObserver(completion)
        try {
            peerConnection.setRemoteDescription(
                observer,
                sessionDescription
            )
        } catch (e: Exception) {
            // A missing exception message reaches completion as an empty string.
            observer.onSetFailure(e.localizedMessage ?: "")
        }
    }

    fun addIceCandidate(peerConnectionId: String, sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        if (isClosing) return

        // An empty candidate string is logged and not passed to the connection.
        if (candidate.isNotEmpty()) {
            val peerConnection = getPeerConnection(peerConnectionId)
            peerConnection.addIceCandidate(
                IceCandidate(sdpMid, sdpMLineIndex, candidate),
                AddIceCandidateObserver()
            )
        } else {
            Log.d(TAG, "Empty ICE Candidate")
        }
    }

    fun getSignalingState(peerConnectionId: String): PeerConnection.SignalingState {
        val peerConnection = getPeerConnection(peerConnectionId)
        return peerConnection.signalingState()
    }

    /**
     * Any earlier local stream is disposed first, so only one stream exists at a time and
     * connections using the old one lose its tracks.
     */
    fun getUserMedia(constraints: MediaStreamConstraints): MediaStream {
        clearLocalStream()

        val uuid = generateNewUUID()
        // The stream id is a fresh UUID; a null stream from the factory throws through
        // reportError.
        localStream = peerConnectionFactory.createLocalMediaStream(uuid)
            ?: return reportError("Could not create the localStream")

        // Two more fresh UUIDs are passed in, separate from the stream id.
        getUserMediaImpl.getUserMedia(
            constraints,
            localStream!!,
            generateNewUUID(),
            generateNewUUID(),
            peerConnectionFactory
        )

        Log.d(TAG, "Local Stream created $uuid")

        return localStream!!
    }

    fun updateUserMedia(): MediaStream {
        if (isClosing)
            // reportError throws, so the method does not continue while closing.
            reportError("cant update user media, we are closing")

        localStream
            ?: return reportError("Could not find the localStream")

        getUserMediaImpl.updateUserMedia(
            localStream!!,
            generateNewUUID(),
            peerConnectionFactory
        )

        Log.d(TAG, "Local Stream updated")

        return localStream!!
    }

    fun switchCamera() {
        if (isClosing)
            return

        // The camera is switched once per video track, by track id.
        localStream!!.videoTracks.forEach { track ->
            getUserMediaImpl.switchCamera(track.id())
        }
    }

    /**
     * Tears down connections, then local tracks, then the factory, then the audio module; a second
     * call returns at once.
     */
    fun dispose() {

        if (isClosing)
            return

        isClosing = true;

        // Each teardown block catches its own exception so later steps still run.
        try {
            peerConnectionObservers.forEach {
                it.value.peerConnection?.dispose()
            }

            peerConnectionObservers.clear()
        } catch (ex: Exception) {
            Log.e(TAG, "Error: ${ex.localizedMessage}")
        }

        try {
            localStream?.let {
                it.videoTracks.forEach { track ->
                    track.setEnabled(false)
                    // The capturer tied to each video track id is removed after the track is
                    // disabled.
                    getUserMediaImpl.removeVideoCapturer(track.id())
                }

                it.audioTracks.forEach { track ->
                    track.setEnabled(false)
                }

                localStream = null
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Error: ${ex.localizedMessage}")
        }

        // The factory is disposed only after every connection it made.
        peerConnectionFactory.dispose()
        audioDeviceModule.release()

        Log.d(TAG, "WebRTC Factory disposed")
    }

    //region Private Methods
    private fun getPeerConnection(id: String): PeerConnection {
        // Throws through reportError when the id is unknown or its observer has no connection yet.
        peerConnectionObservers[id]?.let {
            if (it.peerConnection != null) {
                return it.peerConnection!!
            } else {
                reportError("Expression 'peerConnection.peerConnection' must not be null")
            }
        } ?: reportError("This PeerConnection does not exists")
    }

    private fun clearLocalStream() {
        // The stream is disposed before the reference is dropped.
        if (localStream != null) {
            localStream!!.dispose()
            localStream = null
        }
    }

    private fun generateNewUUID(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Returning Nothing lets callers use it after an elvis operator, where it always ends the call
     * by throwing.
     */
    private fun reportError(errorMessage: String): Nothing {
        Log.e(TAG, "Error: $errorMessage")
        throw Error(errorMessage)
    }
    //endregion
}
