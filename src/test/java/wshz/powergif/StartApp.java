/*
 * Test harness that starts the app as a launcher would. It registers two cameras, mounted storage
 * with space and an accelerometer, then builds the package's launch activity through Robolectric's
 * full setup. It then plays the surface lifecycle by hand so the camera opens. runCameraThread
 * runs an action, waits for the threads it spawned and drains the main looper, so camera work that
 * ends on the UI thread finishes before assertions. The start test launches once and prints a
 * summary of the screen's state.
 */
package wshz.powergif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.wdhz.powds.R;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The start: it does the host's part only. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static ActivityController<? extends Activity> launch() throws Exception {
        // Camera id equals facing here: id 0 faces back and id 1 faces front.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 available blocks, far above StorageMonitor's 1 MiB floor.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Uses the manifest's launcher entry instead of naming an activity, so the test follows
        // whichever screen the app starts on.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        SurfaceView view = controller.get().findViewById(R.id.capture_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        // Window focus and the surface callbacks are sent inside runCameraThread, so any camera
        // opening they start is waited for.
        runCameraThread(() -> {
            controller.windowFocusChanged(true);
            // Each registered callback is created, then changed with the view's current size, as a
            // real surface would report.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
            }
        });
        return controller;
    }

    static void runCameraThread(Runnable action) throws InterruptedException {
        // Snapshot of the live threads before the action, to spot the ones it starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with Java's default "Thread-N" names are joined, each for up to 5
            // s.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(5000);
            }
        }
        // Runs what those threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        GifCaptureActivity screen = (GifCaptureActivity) launch().get();
        ImageButton sound = screen.findViewById(R.id.capture_sound_butn);
        // The mode is read from the capture button's visibility, and the sound state from the
        // drawable's resource entry name.
        System.out.printf("Capture screen: %s mode, %s photos, %s, preview %s %dx%d%n",
                screen.captureButton.isShown() ? "video" : "photo",
                ((TextView) screen.findViewById(R.id.capture_number_indicator)).getText(),
                screen.getResources().getResourceEntryName(shadowOf(sound.getDrawable()).getCreatedFromResId()),
                screen.cameraController.isPreviewing() ? "running" : "stopped",
                screen.cameraController.getPreviewWidth(), screen.cameraController.getPreviewHeight());
    }
}
