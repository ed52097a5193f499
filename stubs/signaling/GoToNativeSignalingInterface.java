// Replacement for the maker's Go signaling library: what the native side tells signaling about
// its peer connection, handed to it in NativeToGoSignalingInterface.startClient.
package signaling;

public interface GoToNativeSignalingInterface {
    void onSuccess();

    void onICECandidate(String sdpMid, String sdpMLineIndex, String candidate);

    void onDisconnect();

    void onClose(long closedBy);

    void onSetLocalDescription(String sdp);
}
