/*
 * Error whose code is always "BAD_ARGUMENT", with message and optional details.
 */
package com.dorlevan.webrtc.errors

class BadArgumentException(message: String, details: String? = null) : WebRTCError("BAD_ARGUMENT", message, details)
