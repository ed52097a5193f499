// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// what takes a track's frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
