package com.dorlevan.webrtc.errors

/**
 * An error with the code, message and details that Flutter's result.error and eventSink.error take.
 */
open class WebRTCError(val code: String, message: String, val details: String? = null) : Exception(message)
