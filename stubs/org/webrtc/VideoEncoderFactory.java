// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the encoder factory type; no media is encoded.
package org.webrtc;

public interface VideoEncoderFactory {
}
