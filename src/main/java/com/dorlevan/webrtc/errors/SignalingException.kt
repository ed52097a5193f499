/*
 * Signaling error that takes its code from the caller, unlike most fixed-code errors.
 */
package com.dorlevan.webrtc.errors

class SignalingException(code: String, message: String, details: String? = null) : WebRTCError(code, message, details)
