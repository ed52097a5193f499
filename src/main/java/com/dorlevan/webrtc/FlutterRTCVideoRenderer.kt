/*
 * Renders a WebRTC video track into a Flutter-registered SurfaceTexture and reports frame events
 * to Dart through an event channel sink. The constructor starts the renderer on the shared root
 * EGL context and the texture. setTrack then swaps which video track feeds it, releasing and
 * re-initializing the renderer whenever a new track attaches. The listener posts first-frame, size
 * and rotation events to the main looper, and only while onListen has supplied a sink. dispose
 * detaches from the track first, then releases the renderer and the texture entry.
 */
package com.dorlevan.webrtc

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dorlevan.webrtc.media.SurfaceTextureRenderer
import com.dorlevan.webrtc.utils.ConstraintsMap
import com.dorlevan.webrtc.utils.EglUtils

import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

import org.webrtc.MediaStreamTrack
import org.webrtc.RendererCommon
import org.webrtc.VideoTrack

class FlutterRTCVideoRenderer(
    private val texture: SurfaceTexture,
    private val entry: TextureRegistry.SurfaceTextureEntry
) :
    EventChannel.StreamHandler {
    /**
     * Starts at -1 until a caller assigns it. Every event carries it so Dart can tell which
     * renderer sent it.
     */
    var id = -1
    var eventSink: EventChannel.EventSink? = null
    private val surfaceTextureRenderer: SurfaceTextureRenderer
    var eventChannel: EventChannel? = null
    private var videoTrack: VideoTrack? = null
    fun dispose() {
        removeRendererFromVideoTrack()
        surfaceTextureRenderer.release()
        entry.release()
    }

    /**
     * The cached size and rotation start at 0, so the first callback with a nonzero size always
     * emits a size event. For example, a first call of 640x480 with rotation 0 sends the size
     * event but no rotation event, because 0 equals the cached 0.
     */
    private var listener = object : RendererCommon.RendererEvents {
        var _width = 0
        var _height = 0
        var _rotation = 0

        override fun onFirstFrameRendered() {
            val event = ConstraintsMap()
            event.putString("event", "didFirstFrameRendered")
            event.putInt("id", id)

            // Flutter event sinks are called on the platform thread, hence the post. The sink is
            // checked again inside the post because onCancel may clear it before the runnable
            // executes.
            Handler(Looper.getMainLooper()).post {
                if (eventSink != null) {
                    eventSink!!.success(event.toMap())
                }
            }
        }

        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
            // Returning here leaves the cached values untouched. Changes that happen while nobody
            // listens are therefore reported on the first callback after a sink is set.
            if (eventSink == null) return

            if (_width != videoWidth || _height != videoHeight) {
                val event = ConstraintsMap()
                event.putString("event", "didTextureChangeVideoSize")
                event.putInt("id", id)
                event.putDouble("width", videoWidth.toDouble())
                event.putDouble("height", videoHeight.toDouble())

                _width = videoWidth
                _height = videoHeight

                Handler(Looper.getMainLooper()).post {
                    if (eventSink != null) {
                        eventSink!!.success(event.toMap())
                    }
                }
            }

            if (_rotation != rotation) {
                val event = ConstraintsMap()
                event.putString("event", "didTextureChangeRotation")
                event.putInt("id", id)
                event.putInt("rotation", rotation)

                _rotation = rotation

                Handler(Looper.getMainLooper()).post {
                    if (eventSink != null) {
                        eventSink!!.success(event.toMap())
                    }
                }
            }
        }
    }

    init {
        surfaceTextureRenderer =
            SurfaceTextureRenderer("")
        surfaceTextureRenderer.init(EglUtils.rootEglBaseContext, listener)
        surfaceTextureRenderer.surfaceCreated(texture)
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private fun removeRendererFromVideoTrack() {
        // With no track attached there is nothing to detach, so dispose works before any setTrack.
        if (videoTrack != null) {
            videoTrack!!.removeSink(surfaceTextureRenderer)
        }
    }

    fun setTrack(track: MediaStreamTrack) {
        // Tracks of any other kind are ignored without a log or error.
        if (track.kind() == "video")
            setVideoTrack(track as VideoTrack)
    }

    //  Changes VideoTrack to render
    private fun setVideoTrack(videoTrack: VideoTrack?) {
        val oldValue = this.videoTrack
        // Passing the track that is already attached does nothing, which avoids a renderer reset.
        if (oldValue != videoTrack) {
            if (oldValue != null) {
                removeRendererFromVideoTrack()
            }

            this.videoTrack = videoTrack
            if (videoTrack != null) {
                tryAddRendererToVideoTrack()
            } else {
                Log.w("WebrtcPlugin", "VideoTrack is null")
            }
        }
    }

    private fun tryAddRendererToVideoTrack() {
        if (videoTrack != null) {
            val sharedContext = EglUtils.rootEglBaseContext

            if (sharedContext == null) {
                Log.e("WebrtcPlugin", "Failed to render a VideoTrack!")
                return
            }

            // This release-then-init also runs on the first attach, discarding the renderer set up
            // in the constructor. It is re-created on the same texture with the current shared
            // context.
            surfaceTextureRenderer.release()

            surfaceTextureRenderer.init(sharedContext, listener)
            surfaceTextureRenderer.surfaceCreated(texture)

            // Frames reach the texture only after the renderer is registered as a sink here.
            videoTrack!!.addSink(surfaceTextureRenderer)
        }
    }
}
