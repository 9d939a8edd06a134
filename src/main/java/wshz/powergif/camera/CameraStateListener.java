/*
 * Callback for CameraController events, each given with the photo count and the reporting
 * controller.
 */
package wshz.powergif.camera;

public interface CameraStateListener {
    void onCameraEvent(int event, int photoCount, CameraController source);
}
