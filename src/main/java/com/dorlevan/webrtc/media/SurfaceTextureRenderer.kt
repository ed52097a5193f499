/*
 * An EglRenderer that draws into a Flutter SurfaceTexture and reports layout events to the
 * RendererEvents given at init. Call init first, then surfaceCreated to attach the texture. Every
 * frame passes through onFrame, which compares the frame with the last size and rotation it saw
 * before the base class draws it.
 */
package com.dorlevan.webrtc.media

import android.graphics.SurfaceTexture
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

/**
 * Renders into a Flutter SurfaceTexture and reports the first frame after each init, and every
 * change of the rotated frame size or rotation, to its RendererEvents.
 */
class SurfaceTextureRenderer(name: String) : EglRenderer(name) {
    private val layoutLock = Any()
    private var rendererEvents: RendererCommon.RendererEvents? = null
    private var isFirstFrameRendered = false
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0
    private var frameRotation = 0

    /**
     * The reset runs under the lock that onFrame uses, so a frame in flight sees either the old
     * state or the new. Zeroed fields make the first real frame after init also report its
     * resolution.
     */
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents) {
        synchronized(layoutLock) {
            this.rendererEvents = rendererEvents
            isFirstFrameRendered = false
            rotatedFrameWidth = 0
            rotatedFrameHeight = 0
            frameRotation = 0
        }
        super.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
    }

    fun surfaceCreated(texture: SurfaceTexture) {
        createEglSurface(texture)
    }

    /**
     * Example: a first frame rotated to 480x640 at rotation 270 fires onFirstFrameRendered and
     * then onFrameResolutionChanged(480, 640, 270). Later frames with the same values fire
     * nothing.
     */
    override fun onFrame(frame: VideoFrame) {
        synchronized(layoutLock) {
            if (!isFirstFrameRendered) {
                isFirstFrameRendered = true
                rendererEvents?.onFirstFrameRendered()
            }
            if (rotatedFrameWidth != frame.rotatedWidth || rotatedFrameHeight != frame.rotatedHeight ||
                frameRotation != frame.rotation) {
                rotatedFrameWidth = frame.rotatedWidth
                rotatedFrameHeight = frame.rotatedHeight
                frameRotation = frame.rotation
                rendererEvents?.onFrameResolutionChanged(rotatedFrameWidth, rotatedFrameHeight, frameRotation)
            }
        }
        super.onFrame(frame)
    }
}
