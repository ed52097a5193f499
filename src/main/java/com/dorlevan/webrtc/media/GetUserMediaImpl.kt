/*
 * Builds local media for a call: it adds a microphone track and a camera track to a given
 * MediaStream, using the caller's PeerConnectionFactory. Each camera capturer is started when its
 * track is made and kept under that track's id. switchCamera and removeVideoCapturer later look it
 * up there, so they only act on tracks this instance created.
 */
package com.dorlevan.webrtc.media

import android.app.Activity
import android.util.Log
import com.dorlevan.webrtc.utils.EglUtils
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper

/**
 * Creates the local microphone and camera tracks and keeps each camera capturer by its track id.
 */
class GetUserMediaImpl(private val activity: Activity) {
    /**
     * Concurrent map, because capturers can be added, switched and removed from different threads.
     * A missing id makes lookups no-ops.
     */
    private val videoCapturers = ConcurrentHashMap<String, CameraVideoCapturer>()

    companion object {
        const val TAG = "WebRTCSdk"
        // Passed straight to startCapture: a 640x480 request at 30 frames per second.
        const val CAPTURE_WIDTH = 640
        const val CAPTURE_HEIGHT = 480
        const val CAPTURE_FPS = 30
    }

    /**
     * Each kind is added only when its constraint is set. With audio=true and video=false the
     * stream gets one audio track and no capturer is created or stored.
     */
    fun getUserMedia(
        constraints: MediaStreamConstraints,
        stream: MediaStream,
        audioTrackId: String,
        videoTrackId: String,
        factory: PeerConnectionFactory
    ) {
        if (constraints.audio) {
            val audioSource = factory.createAudioSource(MediaConstraints())
            stream.addTrack(factory.createAudioTrack(audioTrackId, audioSource))
        }
        if (constraints.video) {
            addCameraTrack(stream, videoTrackId, factory)
        }
    }

    /**
     * Adds a camera track whatever the original constraints were, so video can be added to a
     * stream that began audio-only.
     */
    fun updateUserMedia(stream: MediaStream, videoTrackId: String, factory: PeerConnectionFactory) {
        addCameraTrack(stream, videoTrackId, factory)
    }

    /**
     * The switch result is only logged; nothing is reported back to the caller.
     */
    fun switchCamera(trackId: String) {
        videoCapturers[trackId]?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                Log.d(TAG, "Camera switched, front: $isFrontCamera")
            }

            override fun onCameraSwitchError(errorDescription: String) {
                Log.e(TAG, "Camera switch failed: $errorDescription")
            }
        })
    }

    fun removeVideoCapturer(trackId: String) {
        // Removing first means a second call for the same id returns early instead of stopping the
        // capturer twice.
        val capturer = videoCapturers.remove(trackId) ?: return
        try {
            capturer.stopCapture()
        } catch (e: InterruptedException) {
            Log.e(TAG, "Stopping the capturer was interrupted")
        } finally {
            // Dispose runs in finally, so the capturer is released even when stopCapture is
            // interrupted.
            capturer.dispose()
        }
    }

    private fun addCameraTrack(stream: MediaStream, trackId: String, factory: PeerConnectionFactory) {
        val enumerator = Camera2Enumerator(activity)
        // Prefers the first front-facing camera and falls back to the first device; first() throws
        // NoSuchElementException when the device has no cameras.
        val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.first()
        val capturer = enumerator.createCapturer(deviceName, null)
        val videoSource = factory.createVideoSource(false)
        capturer.initialize(
            SurfaceTextureHelper.create("CaptureThread", EglUtils.rootEglBaseContext),
            activity.applicationContext,
            videoSource.capturerObserver
        )
        capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
        // The capturer is stored only after capture has started, keyed by the same id as the video
        // track added below.
        videoCapturers[trackId] = capturer
        stream.addTrack(factory.createVideoTrack(trackId, videoSource))
    }
}
