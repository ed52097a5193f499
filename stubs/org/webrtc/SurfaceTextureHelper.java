// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the capture surface helper; the stand-in's camera needs no surface.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
