/*
 * Error with the fixed code "SERVICE_NOT_RUNNING" and a fixed message.
 */
package com.dorlevan.webrtc.errors

class ServiceNotRunningException : WebRTCError("SERVICE_NOT_RUNNING", "Service is not running")
