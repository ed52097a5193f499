// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// a peer connection that follows the offer/answer rules and reports to its observer on a signaling
// thread of its own. Its SDP lists this side's tracks; ICE is one loopback host candidate a side,
// connected once both descriptions and a remote candidate are in. No media is carried.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    private final RTCConfiguration configuration;
    private final Observer observer;
    private volatile Thread thread;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private final long sessionId = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    private final int candidatePort = ThreadLocalRandom.current().nextInt(49152, 65536);
    // Read and written on the signaling thread only. Each local track with its stream id, in order.
    private final Map<MediaStreamTrack, String> senders = new LinkedHashMap<>();
    private final Set<String> listedTrackIds = new HashSet<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private SessionDescription remoteDescription;
    private boolean remoteCandidateAdded;
    private boolean negotiationNeeded;
    private int sdpVersion;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile SessionDescription localDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        addSender(track, streamIds);
        return new RtpSender();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track) {
        return addTransceiver(track, new RtpTransceiver.RtpTransceiverInit());
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        addSender(track, init.streamIds);
        return new RtpTransceiver(new RtpReceiver(newTrack(track.kind(), UUID.randomUUID().toString())));
    }

    /** With no description, makes an offer in STABLE and an answer in HAVE_REMOTE_OFFER. */
    public void setLocalDescription(SdpObserver sdpObserver) {
        post(() -> {
            SessionDescription.Type type;
            if (signalingState == SignalingState.STABLE) {
                type = SessionDescription.Type.OFFER;
            } else if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                type = SessionDescription.Type.ANSWER;
            } else {
                // The WebRTC spec makes an implicit offer in HAVE_LOCAL_OFFER and
                // HAVE_REMOTE_PRANSWER too, whereas this stub fails in those states.
                sdpObserver.onSetFailure("SetLocalDescription failed: called in wrong state: " + signalingState);
                return;
            }
            localDescription = new SessionDescription(type, writeSdp());
            senders.keySet().forEach(track -> listedTrackIds.add(track.id()));
            setSignalingState(type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // Sent again, with the same port, after every local description and with no
            // onIceGatheringChange, whereas the library gathers candidates once per ICE generation
            // and reports its gathering states.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host"));
            updateIceConnectionState();
            renegotiateWhenStable();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next;
            if (sdp.type == SessionDescription.Type.OFFER) {
                if (signalingState == SignalingState.HAVE_LOCAL_OFFER && configuration.enableImplicitRollback) {
                    localDescription = null;
                    setSignalingState(SignalingState.STABLE);
                }
                next = signalingState == SignalingState.STABLE ? SignalingState.HAVE_REMOTE_OFFER : null;
            } else {
                // A remote PRANSWER or ROLLBACK, which the library accepts, fails here as a wrong
                // state.
                boolean answers = sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER;
                next = answers ? SignalingState.STABLE : null;
            }
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            setSignalingState(next);
            String kind = null;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    kind = line.substring(2, line.indexOf(' '));
                } else if (line.startsWith("a=msid:")) {
                    String trackId = line.substring(line.lastIndexOf(' ') + 1);
                    if (remoteTrackIds.add(trackId)) {
                        // Only onTrack fires here, even under PLAN_B, whereas the library also
                        // calls onAddTrack, calls onAddStream under Plan B, and calls onTrack
                        // under Unified Plan only.
                        observer.onTrack(new RtpTransceiver(new RtpReceiver(newTrack(kind, trackId))));
                    }
                }
            }
            sdpObserver.onSetSuccess();
            updateIceConnectionState();
            renegotiateWhenStable();
        });
    }

    public void addIceCandidate(IceCandidate candidate, AddIceObserver addIceObserver) {
        post(() -> {
            if (remoteDescription == null) {
                addIceObserver.onAddFailure("The remote description is not set");
                return;
            }
            // The candidate's text is never checked here, whereas the library rejects a malformed
            // candidate.
            remoteCandidateAdded = true;
            addIceObserver.onAddSuccess();
            updateIceConnectionState();
        });
    }

    public void dispose() {
        closed = true;
        signalingState = SignalingState.CLOSED;
        signalingThread.shutdownNow();
    }

    private void addSender(MediaStreamTrack track, List<String> streamIds) {
        call(() -> {
            senders.put(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
            updateNegotiationNeeded();
        });
    }

    private static MediaStreamTrack newTrack(String kind, String id) {
        return MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind) ? new VideoTrack(id, null) : new AudioTrack(id);
    }

    /** As the real library's proxy does: runs the task on the signaling thread and waits for it. */
    private void call(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
            return;
        }
        try {
            signalingThread.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (RejectedExecutionException disposed) {
            // Nothing is added after dispose.
        }
    }

    private void post(Runnable task) {
        try {
            signalingThread.execute(() -> {
                if (!closed) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException disposed) {
            // No callback after dispose.
        }
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    /** Back in STABLE after a description: still needed counts as needed again. */
    private void renegotiateWhenStable() {
        if (signalingState == SignalingState.STABLE) {
            negotiationNeeded = false;
            updateNegotiationNeeded();
        }
    }

    /** Fires once while a local track is missing from every local description, in STABLE only. */
    private void updateNegotiationNeeded() {
        if (signalingState != SignalingState.STABLE) {
            return;
        }
        boolean needed = senders.keySet().stream().anyMatch(track -> !listedTrackIds.contains(track.id()));
        if (needed && !negotiationNeeded) {
            observer.onRenegotiationNeeded();
        }
        negotiationNeeded = needed;
    }

    private void updateIceConnectionState() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && remoteCandidateAdded) {
            // Both states are reported back to back, and the state never leaves CONNECTED, whereas
            // the library checks candidate pairs over the network and can move on to COMPLETED,
            // DISCONNECTED or FAILED.
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    private String writeSdp() {
        // Lacks the ICE credentials, DTLS fingerprint, codec maps and BUNDLE group that the
        // library writes into a description.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + ++sdpVersion + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (Map.Entry<MediaStreamTrack, String> sender : senders.entrySet()) {
            MediaStreamTrack track = sender.getKey();
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid++)
                    .append("\r\na=msid:").append(sender.getValue())
                    .append(' ').append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    /**
     * The library's Observer also has default methods such as onConnectionChange. This stub never
     * calls onIceGatheringChange, onIceConnectionReceivingChange, onIceCandidatesRemoved,
     * onAddStream, onRemoveStream, onDataChannel or onAddTrack.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * Never read by this stub, whereas the library gathers STUN and TURN candidates from these
         * servers.
         */
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public boolean enableImplicitRollback;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }
}
