package wshz.powergif.camera;

public interface CameraStateListener {
    void onCameraEvent(int event, int arg2, CameraController source);
}
