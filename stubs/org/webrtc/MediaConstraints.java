// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// constraints for a source; the stand-in reads none.
package org.webrtc;

public class MediaConstraints {
}
