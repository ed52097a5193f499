// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the default decoder factory; no media is decoded.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
