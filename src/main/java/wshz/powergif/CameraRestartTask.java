/*
 * Reopens the camera, choosing the back camera when the activity's cameraId is 1. It skips the
 * open once the activity is stopped. Only when the preview is running does it post to the
 * activity's handler to resize the preview and start the shutter-opening animations.
 */
package wshz.powergif;

class CameraRestartTask implements Runnable {
    private final GifCaptureActivity activity;

    CameraRestartTask(GifCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final GifCaptureActivity a = activity;
        a.cameraController.setBackCamera(a.cameraId == 1);
        if (a.stopped) {
            return;
        }
        a.cameraController.open(a.surfaceView.getHolder());
        if (!a.cameraController.isPreviewing()) {
            return;
        }
        a.handler.post(() -> {
            a.updatePreviewSize();
            if (a.shutterOutUpAnimation != null) {
                a.shutterTop.startAnimation(a.shutterOutUpAnimation);
                a.shutterBottom.startAnimation(a.shutterOutBottomAnimation);
            }
        });
    }
}
