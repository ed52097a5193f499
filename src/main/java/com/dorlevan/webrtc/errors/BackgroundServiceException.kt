/*
 * Error whose code is always "BackgroundService", with message and optional details.
 */
package com.dorlevan.webrtc.errors

class BackgroundServiceException(message: String, details: String? = null) : WebRTCError("BackgroundService", message, details)
