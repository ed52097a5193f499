// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the microphone's source; it produces no sound.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
