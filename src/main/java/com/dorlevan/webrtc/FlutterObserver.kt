/*
 * Callbacks through which a call reports success, closing, errors, custom messages, remote tracks,
 * signaling changes and disconnects to the Flutter side.
 */
package com.dorlevan.webrtc

import com.dorlevan.webrtc.errors.WebRTCError
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection

/**
 * What a call reports to the Flutter side.
 */
interface FlutterObserver {
    fun onSuccess()
    fun onClose(closedBy: Long)
    fun onError(error: WebRTCError)
    fun onCustomMessage(name: String, data: ByteArray?)
    fun onAddRemoteStream(stream: MediaStreamTrack)
    fun onSignalingChange(signalingState: PeerConnection.SignalingState)
    fun onDisconnect()
}
