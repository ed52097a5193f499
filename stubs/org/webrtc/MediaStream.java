// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// a stream's audio and video tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public void dispose() {
        audioTracks.forEach(MediaStreamTrack::dispose);
        videoTracks.forEach(MediaStreamTrack::dispose);
        audioTracks.clear();
        videoTracks.clear();
    }

    public String getId() {
        return id;
    }
}
