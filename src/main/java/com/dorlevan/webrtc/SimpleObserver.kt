package com.dorlevan.webrtc

import org.webrtc.IceCandidate
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection

/**
 * What PeerConnectionObserver passes on from a peer connection to the call that owns it.
 */
interface SimpleObserver {
    fun onAddRemoteStream(mediaStreamTrack: MediaStreamTrack)
    fun onIceCandidate(iceCandidate: IceCandidate)
    fun onDisconnect()
    fun onSuccess()
    fun onClose(closedBy: Long)
    fun onRenegotiationNeeded()
    fun onSignalingChange(newState: PeerConnection.SignalingState)
}
