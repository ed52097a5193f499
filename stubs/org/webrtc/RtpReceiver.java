// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the receiving side of a transceiver and its track.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
