// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// a send encoding; the stand-in sends no media.
package org.webrtc;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
        }
    }
}
