// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the decoder factory type; no media is decoded.
package org.webrtc;

public interface VideoDecoderFactory {
}
