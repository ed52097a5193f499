// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the default drawer; it draws nothing.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
}
