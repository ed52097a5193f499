package com.dorlevan.webrtc

import android.util.Log
import org.webrtc.AddIceObserver

/**
 * Only logs whether a remote ICE candidate was added.
 */
class AddIceCandidateObserver : AddIceObserver {
    override fun onAddSuccess() {
        Log.d("WebRTCSdk", "ICE candidate added")
    }

    override fun onAddFailure(error: String) {
        Log.d("WebRTCSdk", "ICE candidate not added: $error")
    }
}
