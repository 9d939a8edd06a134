/*
 * Owns one Camera. open picks the camera by facing and starts the preview on a surface. While
 * recording, the preview callback saves a JPEG of a frame at most every 100 ms, and takePicture
 * saves a full photo with the current rotation. Each saved path is added to PhotoCounter. Every
 * outcome is posted to the listener on the main thread as an event code with the new photo count.
 * Recording also runs StorageMonitor, whose low-space callback becomes event -4. Surface callbacks
 * restart or stop the preview, and setPaused blocks the restarts.
 */
package wshz.powergif.camera;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import wshz.powergif.util.PhotoCounter;
import wshz.powergif.util.StorageMonitor;

/**
 * Events: 0 saved (with the photo count), -1 open, -2 preview, -3 save failed, -4 storage gone or full
 */
public class CameraController implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Main-looper handler, so listener calls land on the UI thread whichever thread reports.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraStateListener listener;
    private Camera camera;
    private SurfaceHolder holder;
    private boolean backCamera;
    private boolean paused;
    /**
     * Volatile because these flags are read through plain getters, without the lock that open and
     * release hold.
     */
    private volatile boolean opening;
    private volatile boolean previewing;
    private volatile boolean recording;
    private int orientation;
    private int previewWidth;
    private int previewHeight;
    private long lastFrameTime;

    public static boolean canSwitchCamera() {
        return Camera.getNumberOfCameras() > 1;
    }

    public void setListener(CameraStateListener listener) {
        this.listener = listener;
    }

    public void setBackCamera(boolean backCamera) {
        this.backCamera = backCamera;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isOpening() {
        return opening;
    }

    public boolean isRecording() {
        return recording;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Always releases the current camera first, so a second open reopens instead of holding two.
     * Takes the first camera id whose facing matches, and uses id 0 when none matches. A failure
     * in Camera.open or its setup reports -1. A preview failure reports -2 from startPreview and
     * leaves previewing false.
     */
    public synchronized void open(SurfaceHolder holder) {
        release();
        opening = true;
        try {
            int facing = backCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraId = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == facing) {
                    cameraId = i;
                    break;
                }
            }
            camera = Camera.open(cameraId);
            // Turns the preview a quarter turn for portrait display.
            camera.setDisplayOrientation(90);
            this.holder = holder;
            startPreview();
        } catch (RuntimeException e) {
            report(-1, 0);
        }
        opening = false;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            // The size is read back after the start, so the getters give the size in effect.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            previewing = true;
        } catch (IOException | RuntimeException e) {
            report(-2, 0);
        }
    }

    /**
     * Stops recording first, which also cancels the storage check, then drops the camera. With no
     * camera open, only the flags change.
     */
    public synchronized void release() {
        stopRecording();
        previewing = false;
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public boolean isFocusSupported() {
        // Reads the field once, so the null check and the parameter query use the same object.
        Camera c = camera;
        return c != null && c.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public void autoFocus() {
        if (previewing && isFocusSupported()) {
            // The focus result is ignored.
            camera.autoFocus((success, c) -> {
            });
        }
    }

    public void takePicture() {
        if (previewing) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(orientation);
            camera.setParameters(parameters);
            camera.takePicture(null, null, (data, c) -> {
                // Android stops the preview after a picture, so it is restarted before the save.
                c.startPreview();
                save(data);
            });
        }
    }

    public boolean startRecording() {
        if (previewing) {
            recording = true;
            // Low free space during recording reports -4 on the main thread.
            StorageMonitor.getInstance().start(() -> report(-4, 0));
        }
        return recording;
    }

    public void stopRecording() {
        recording = false;
        StorageMonitor.getInstance().stop();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        long now = SystemClock.uptimeMillis();
        // Throttles saving to one frame per 100 ms. Frames arriving 40 and 100 ms after the last
        // saved one give only the 100 ms frame.
        if (recording && now - lastFrameTime >= 100) {
            lastFrameTime = now;
            Camera.Parameters parameters = c.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Converts the raw preview buffer to JPEG at quality 80 in memory, using the camera's
            // own format and size.
            new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null)
                    .compressToJpeg(new Rect(0, 0, size.width, size.height), 80, out);
            save(out.toByteArray());
        }
    }

    private void save(byte[] jpeg) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.wdhz.powds/files");
        // The name uses the count before this photo is added, so the third photo ends in _2.jpg.
        File file = new File(dir, System.currentTimeMillis() + "_" + PhotoCounter.getInstance().getCount() + ".jpg");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            // A write failure reports -3 and adds nothing to PhotoCounter.
            report(-3, 0);
            return;
        }
        // Event 0 carries the count after adding, e.g. 3 for the third photo.
        report(0, PhotoCounter.getInstance().add(file.getPath()));
    }

    private void report(int event, int photoCount) {
        // A listener must be set before any event. The lambda runs later on the main looper.
        handler.post(() -> listener.onCameraEvent(event, photoCount, this));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview on the new holder after a size or format change, unless the
        // controller is paused or closed.
        if (camera != null && !paused) {
            this.holder = holder;
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        previewing = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
