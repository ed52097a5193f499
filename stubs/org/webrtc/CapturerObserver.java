// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// what a capturer hands its frames to.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
