// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the renderer events and the drawer type.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public interface GlDrawer {
    }
}
