// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// an audio track; no sound is captured or played.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
