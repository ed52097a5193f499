// Replacement for the maker's Go signaling library (natsio), which can't be had: one user's
// signaling in one channel, relayed through a NATS server. Every user of the channel subscribes to
// one subject; a message carries its kind and sender in headers. A user that joins announces
// itself and the one already there answers; from then on each side has its peer and starts its
// client once. The one already there, whose offer goes out first, is the impolite side and the
// joiner the polite one; when both answer each other's join, the user id that sorts first is polite.
package natsio;

import io.nats.client.Connection;
import io.nats.client.ErrorListener;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.Options;
import io.nats.client.impl.Headers;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import signaling.CompletionHandlerInterface;
import signaling.GoToNativeSignalingInterface;
import signaling.ISignaling;
import signaling.NativeToGoSignalingInterface;

final class NatsSignaling implements ISignaling, GoToNativeSignalingInterface {
    private final NativeToGoSignalingInterface nativeSignaling;
    private final long heartbeatInMilli;
    private final boolean debug;
    private volatile String token;
    private volatile Connection connection;
    private volatile boolean closing;
    private String userId;
    private String subject;
    private String peerId;
    private volatile boolean polite;

    NatsSignaling(NativeToGoSignalingInterface nativeSignaling, String token, long heartbeatInMilli, boolean debug) {
        this.nativeSignaling = nativeSignaling;
        this.token = token;
        this.heartbeatInMilli = heartbeatInMilli;
        this.debug = debug;
    }

    @Override
    public void connect(String endpoint, String userId, String channelId, CompletionHandlerInterface completion) throws Exception {
        URI uri;
        try {
            uri = new URI(endpoint);
        } catch (URISyntaxException e) {
            uri = null;
        }
        if (uri == null || !"nats".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
            throw new Exception("[INVALID_ENDPOINT] Signaling endpoint is not usable\nendpoint: " + endpoint + "\nexpected nats://host:port");
        }
        this.userId = userId;
        this.subject = "signaling." + channelId;
        Options.Builder options = new Options.Builder()
                .server(endpoint)
                .errorListener(new ErrorListener() {
                    @Override
                    public void errorOccurred(Connection conn, String error) {
                        exceptionOccurred(conn, new Exception(error));
                    }

                    @Override
                    public void exceptionOccurred(Connection conn, Exception exp) {
                        if (connection != null && !closing) {
                            nativeSignaling.onError(exp);
                        }
                    }
                });
        if (token != null && !token.isEmpty()) {
            options.token(token.toCharArray());
        }
        if (heartbeatInMilli > 0) {
            options.pingInterval(Duration.ofMillis(heartbeatInMilli));
        }
        new Thread(() -> {
            try {
                connection = Nats.connect(options.build());
                connection.createDispatcher(this::receive).subscribe(subject);
                publish("join", new Headers(), new byte[0]);
                completion.result(null);
            } catch (Exception e) {
                completion.result(e);
            }
        }, "natsio-connect").start();
    }

    @Override
    public void close(long closedBy, String channelId) {
        closing = true;
        Connection current = connection;
        if (current == null) {
            return;
        }
        try {
            publish("close", new Headers().add("closedBy", String.valueOf(closedBy)), new byte[0]);
            current.flush(Duration.ofSeconds(2));
        } catch (Exception e) {
            log("close: " + e);
        }
        try {
            current.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void send(String name, byte[] data, CompletionHandlerInterface completion) {
        try {
            publish("message", new Headers().add("name", name), data);
            completion.result(null);
        } catch (Exception e) {
            completion.result(e);
        }
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void onSuccess() {
        log("call connected with " + peerId);
    }

    @Override
    public void onICECandidate(String sdpMid, String sdpMLineIndex, String candidate) {
        publish("candidate", new Headers().add("sdpMid", sdpMid).add("sdpMLineIndex", sdpMLineIndex),
                candidate.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onDisconnect() {
        log("call disconnected");
    }

    @Override
    public void onClose(long closedBy) {
        log("call closed by " + closedBy);
    }

    @Override
    public void onSetLocalDescription(String sdp) {
        publish("description", new Headers(), sdp.getBytes(StandardCharsets.UTF_8));
    }

    private void publish(String kind, Headers headers, byte[] body) {
        Connection current = connection;
        if (current == null) {
            throw new IllegalStateException("Signaling is not connected");
        }
        log("sent " + kind + " " + headers.getFirst("name"));
        current.publish(subject, headers.add("kind", kind).add("from", userId), body);
    }

    private void receive(Message message) {
        String from = message.getHeaders().getFirst("from");
        if (userId.equals(from)) {
            return;
        }
        String kind = message.getHeaders().getFirst("kind");
        log("received " + kind + " from " + from);
        String body = new String(message.getData(), StandardCharsets.UTF_8);
        switch (kind) {
            case "join":
                publish("here", new Headers(), new byte[0]);
                startClient(from, false);
                break;
            case "here":
                if (peerId != null) {
                    polite = userId.compareTo(from) < 0;
                }
                startClient(from, true);
                break;
            case "description":
                nativeSignaling.setRemoteDescription(body, polite);
                break;
            case "candidate":
                nativeSignaling.addICECandidate(message.getHeaders().getFirst("sdpMid"),
                        message.getHeaders().getFirst("sdpMLineIndex"), body);
                break;
            case "message":
                String name = message.getHeaders().getFirst("name");
                if (message.getData().length == 0) {
                    nativeSignaling.onMessage(name);
                } else {
                    nativeSignaling.onMessageWithData(name, message.getData());
                }
                break;
            case "close":
                nativeSignaling.close(Long.parseLong(message.getHeaders().getFirst("closedBy")), e -> { });
                break;
            default:
                log("unknown message kind " + kind);
        }
    }

    private void startClient(String from, boolean polite) {
        if (peerId != null) {
            return;
        }
        peerId = from;
        this.polite = polite;
        nativeSignaling.startClient(this, e -> {
            if (e != null) {
                nativeSignaling.onError(e);
            }
        });
    }

    private void log(String line) {
        if (debug) {
            System.out.println("natsio [" + userId + "] " + line);
        }
    }
}
