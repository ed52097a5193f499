package com.dorlevan.webrtc.media

/**
 * Which local tracks getUserMedia creates.
 */
data class MediaStreamConstraints(val audio: Boolean, val video: Boolean)
