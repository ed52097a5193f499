// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// the device's cameras: "0" faces back and "1" faces front, as on most phones.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    static final String BACK = "0";
    static final String FRONT = "1";

    private final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(context, deviceName, eventsHandler);
    }
}
