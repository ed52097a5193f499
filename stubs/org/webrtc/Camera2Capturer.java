// Stand-in for the WebRTC Android library (org.webrtc), whose native engine can't load on this JVM:
// a camera that, once started, delivers frames of the asked size at the asked rate from a thread
// of its own, turned as a phone's sensor is (front 270 degrees, back 90).
package org.webrtc;

import android.content.Context;

public class Camera2Capturer implements CameraVideoCapturer {
    private volatile String cameraName;
    private CapturerObserver capturerObserver;
    private Thread captureThread;

    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (captureThread != null) {
            return;
        }
        CapturerObserver observer = capturerObserver;
        captureThread = new Thread(() -> {
            observer.onCapturerStarted(true);
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    int rotation = Camera2Enumerator.FRONT.equals(cameraName) ? 270 : 90;
                    observer.onFrameCaptured(new VideoFrame(width, height, rotation));
                    Thread.sleep(1000L / framerate);
                }
            } catch (InterruptedException ignored) {
                // stopCapture
            }
            observer.onCapturerStopped();
        }, "CameraCapturer");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread.join();
            captureThread = null;
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        boolean front = !Camera2Enumerator.FRONT.equals(cameraName);
        cameraName = front ? Camera2Enumerator.FRONT : Camera2Enumerator.BACK;
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(front);
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
