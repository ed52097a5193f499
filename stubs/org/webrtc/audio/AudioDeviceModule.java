// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the audio device module type; there is no audio device here.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
