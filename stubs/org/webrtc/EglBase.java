// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// an EGL base and its context, which the stand-in only hands around; there is no GL here.
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = {};

    static EglBase create() {
        Context context = new Context() {
        };
        return () -> context;
    }

    Context getEglBaseContext();

    interface Context {
    }
}
