package com.dorlevan.webrtc

import com.dorlevan.webrtc.errors.WebRTCError
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Calls completion with null once the remote description is set, or with the error when setting
 * it fails.
 */
class SetRemoteDescriptionObserver(private val completion: (error: WebRTCError?) -> Unit) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {
    }

    override fun onSetSuccess() {
        completion(null)
    }

    override fun onCreateFailure(error: String) {
    }

    override fun onSetFailure(error: String) {
        completion(WebRTCError("ERROR_SET_REMOTE_DESCRIPTION", "Failed to set remote description", error))
    }
}
