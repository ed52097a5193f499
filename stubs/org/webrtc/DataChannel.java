// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the type that PeerConnection.Observer names; the stand-in opens no data channel.
package org.webrtc;

public class DataChannel {
}
