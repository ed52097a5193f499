/*
 * Error whose code is always "WEBRTC_RUNTIME", with message and optional details.
 */
package com.dorlevan.webrtc.errors

class WebRTCRuntimeException(message: String, details: String? = null) : WebRTCError("WEBRTC_RUNTIME", message, details)
