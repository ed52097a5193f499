// Replacement for the maker's Go signaling library: one user's signaling in one channel.
package signaling;

public interface ISignaling {
    void connect(String endpoint, String userId, String channelId, CompletionHandlerInterface completion) throws Exception;

    void close(long closedBy, String channelId);

    void send(String name, byte[] data, CompletionHandlerInterface completion) throws Exception;

    void setToken(String token) throws Exception;
}
