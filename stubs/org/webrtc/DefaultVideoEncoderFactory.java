// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the default encoder factory; no media is encoded.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
