// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the sending side that addTrack returns.
package org.webrtc;

public class RtpSender {
    RtpSender() {
    }
}
