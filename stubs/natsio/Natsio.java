// Replacement for the maker's Go signaling library (natsio, bound for Android), which can't be had:
// newSignaling makes one user's signaling, which relays a call's messages between the two users
// of a channel through a NATS server, with the jnats client.
package natsio;

import signaling.ISignaling;
import signaling.NativeToGoSignalingInterface;

public final class Natsio {
    private Natsio() {
    }

    public static ISignaling newSignaling(NativeToGoSignalingInterface nativeSignaling, String token, long heartbeatInMilli, boolean debug) {
        return new NatsSignaling(nativeSignaling, token, heartbeatInMilli, debug);
    }
}
