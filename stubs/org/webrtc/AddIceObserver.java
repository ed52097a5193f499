// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the outcome of adding a remote ICE candidate.
package org.webrtc;

public interface AddIceObserver {
    void onAddSuccess();

    void onAddFailure(String error);
}
