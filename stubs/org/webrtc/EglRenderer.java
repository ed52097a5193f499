// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// a renderer that receives frames as a VideoSink and draws nothing.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class EglRenderer implements VideoSink {
    public EglRenderer(String name) {
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
    }

    public void release() {
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
