/*
 * Error with the fixed code "SERVICE_STOPPING" and a fixed retry message.
 */
package com.dorlevan.webrtc.errors

class ServiceIsStopping : WebRTCError("SERVICE_STOPPING", "Service is still stopping, wait a little to try again")
