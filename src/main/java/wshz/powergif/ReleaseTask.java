/*
 * Releases the camera, the sensor listener and the orientation listener. It does this only if the
 * activity's stopped flag is still set when it runs, so a queued run does nothing once the flag is
 * cleared.
 */
package wshz.powergif;

class ReleaseTask implements Runnable {
    private final GifCaptureActivity activity;

    ReleaseTask(GifCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.stopped) {
            // Marked paused first so a later surfaceChanged won't restart the preview.
            activity.cameraController.setPaused(true);
            activity.cameraController.release();
            activity.eventDispatcher.unregister();
            activity.orientationHelper.disable();
        }
    }
}
