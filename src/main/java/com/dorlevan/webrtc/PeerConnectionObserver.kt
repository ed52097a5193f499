/*
 * Adapts PeerConnection.Observer callbacks onto SimpleObserver. It forwards received tracks, ICE
 * candidates, signaling changes, renegotiation requests and three ICE connection states, and only
 * logs the remaining callbacks. Each received track is kept in remoteTracks keyed by its id, so a
 * repeated id replaces the earlier entry.
 */
package com.dorlevan.webrtc

import android.util.Log

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

class PeerConnectionObserver(
    private val id: String,
    private val simpleObserver: SimpleObserver,
) : PeerConnection.Observer {

    var peerConnection: PeerConnection? = null
    private val remoteTracks = mutableMapOf<String, MediaStreamTrack>()

    override fun onTrack(transceiver: RtpTransceiver?) {
        Log.d("WebRTCSdk", "onTrack")
        // A null transceiver, or a receiver without a track, ends the callback before
        // simpleObserver hears anything.
        transceiver ?: return

        val track = transceiver.receiver.track() ?: return
        remoteTracks[track.id()] = track
        simpleObserver.onAddRemoteStream(
            track
        )
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        simpleObserver.onIceCandidate(candidate)
    }

    override fun onDataChannel(channel: DataChannel?) {
        Log.d("WebRTCSdk", "onDataChannel $channel")
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
        Log.d("WebRTCSdk", "onIceCandidatesRemoved")
    }

    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
        Log.d("WebRTCSdk", "onIceConnectionChange ${iceConnectionState.name}")
        // Only three states are forwarded: DISCONNECTED, CONNECTED, and FAILED, which reports
        // close code 2. Every other state, including COMPLETED and CLOSED, is only logged.
        when (iceConnectionState) {
            PeerConnection.IceConnectionState.DISCONNECTED -> simpleObserver.onDisconnect()
            PeerConnection.IceConnectionState.CONNECTED -> simpleObserver.onSuccess()
            PeerConnection.IceConnectionState.FAILED -> simpleObserver.onClose(2L)
            else -> {
                Log.d("WebRTCSdk", "doing nothing")
            }
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Log.d("WebRTCSdk", "onIceConnectionReceivingChange $receiving")
    }

    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
        Log.d("WebRTCSdk", "onIceGatheringChange ${iceGatheringState.name}")
    }

    /**
     * Stream-level callbacks are only logged. Remote media reaches simpleObserver through onTrack
     * instead.
     */
    override fun onAddStream(mediaStream: MediaStream) {
        Log.d("WebRTCSdk", "onAddStream")
    }

    override fun onRemoveStream(mediaStream: MediaStream) {
        Log.d("WebRTCSdk", "onRemoveStream $mediaStream")
    }

    /**
     * Logging only; the same track is delivered to simpleObserver through onTrack.
     */
    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        Log.d("WebRTCSdk", "onAddTrack $receiver $mediaStreams")
    }

    override fun onRenegotiationNeeded() {
        Log.d("WebRTCSdk", "onRenegotiationNeeded")
        simpleObserver.onRenegotiationNeeded()
    }

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
        Log.d("WebRTCSdk", "onSignalingChange ${signalingState.name}")
        simpleObserver.onSignalingChange(signalingState)
    }

}
