// Replacement for the maker's Go signaling library: what signaling asks of the native side.
package signaling;

public interface NativeToGoSignalingInterface {
    void startClient(GoToNativeSignalingInterface goToNative, CompletionHandlerInterface cb);

    void setRemoteDescription(String sdp, boolean polite);

    void addICECandidate(String sdpMid, String sdpMLineIndex, String candidate);

    void close(long closedBy, CompletionHandlerInterface cb);

    void onError(Exception e);

    void onMessage(String name);

    void onMessageWithData(String name, byte[] data);
}
