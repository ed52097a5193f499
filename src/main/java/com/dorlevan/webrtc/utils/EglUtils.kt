package com.dorlevan.webrtc.utils

import org.webrtc.EglBase

/**
 * The one root EglBase that the video factories and renderers share.
 */
object EglUtils {
    private val rootEglBase: EglBase by lazy { EglBase.create() }

    val rootEglBaseContext: EglBase.Context?
        get() = rootEglBase.eglBaseContext
}
