/*
 * Robolectric tests of the capture screen, each starting from StartApp.launch with two cameras,
 * mounted storage and an accelerometer. Helpers drive clicks, touches and keys, then advance the
 * main looper's clock so posted work runs. The private camera and sound pool fields are reached
 * through reflection to get their shadows. The tests cover preview sizing, mode and camera
 * switching, autofocus throttling, delayed release after pause, saving photos and frames, the
 * 99-photo and storage warnings, the record time limit, the make screen, home and the menu.
 */
package wshz.powergif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.wdhz.powds.R;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import wshz.powergif.util.Navigator;
import wshz.powergif.util.PhotoCounter;

@RunWith(RobolectricTestRunner.class)
public class GifCaptureActivityTest {
    /**
     * One 640 × 480 frame at 1.5 bytes per pixel, 460800 bytes, the size of a 4:2:0 YUV frame.
     */
    private static final byte[] FRAME = new byte[640 * 480 * 3 / 2];
    private ActivityController<? extends Activity> controller;
    private GifCaptureActivity a;

    @Before
    public void launch() throws Exception {
        // Static Navigator state outlives a test, so it is reset before each launch.
        Navigator.setLastActivity(null);
        controller = StartApp.launch();
        a = (GifCaptureActivity) controller.get();
    }

    private void idle(long ms) {
        // Advances the main looper's clock and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    private void touch(int id) {
        // Sends only a down event at (1, 1); no up follows.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private void key(int code) {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    private ShadowCamera camera() {
        // Reads the controller's private camera field on every call, since reopening replaces the
        // camera.
        return shadowOf((Camera) ReflectionHelpers.getField(a.cameraController, "camera"));
    }

    private ShadowSoundPool sounds() {
        return shadowOf(ReflectionHelpers.<SoundPool>getField(a.soundPlayer, "soundPool"));
    }

    private String count() {
        return ((TextView) a.findViewById(R.id.capture_number_indicator)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertToast(int resId) {
        assertEquals(a.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensPreviewSizedToTheScreenAndOpensShutters() {
        ViewGroup.LayoutParams params = a.surfaceView.getLayoutParams();
        assertEquals(a.surfaceLayout.getHeight(), params.height);
        // Width keeps the 480:640 ratio to the height, so a height of 800 gives a width of 600.
        assertEquals(480 * params.height / 640, params.width);
        assertSame(a.shutterOutUpAnimation, a.shutterTop.getAnimation());
    }

    @Test
    public void modeSoundAndCameraSwitchAndComeBackAfterPause() throws Exception {
        // Touching the video switch changes to photo mode, shown by the photo indicator.
        touch(R.id.capture_switch_video);
        assertEquals(R.drawable.capture_model_photo, image(R.id.capture_switch_indicator));
        click(R.id.capture_sound_butn);
        assertEquals(R.drawable.capture_sound_off, image(R.id.capture_sound_butn));
        // runCameraThread waits for the threads the click starts. The assertion inside runs before
        // that wait, while the shutters are not on the opening animation.
        StartApp.runCameraThread(() -> {
            a.findViewById(R.id.camera_switch_butn).performClick();
            assertNotSame(a.shutterOutUpAnimation, a.shutterTop.getAnimation());
        });
        // StartApp gives ids 0 and 1 the facings 0 and 1, so id 0 is the back camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertSame(a.shutterOutUpAnimation, a.shutterTop.getAnimation());
        controller.pause().stop().destroy();
        // A fresh launch must keep photo mode, sound off and the back camera.
        a = (GifCaptureActivity) StartApp.launch().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.shot_layout).getVisibility());
        assertEquals(R.drawable.capture_sound_off, image(R.id.capture_sound_butn));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        // With only one camera registered, the switch button must be hidden.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertEquals(View.GONE, Robolectric.setupActivity(GifCaptureActivity.class).cameraSwitchButton.getVisibility());
    }

    @Test
    public void touchFocusKeyAndMovementAutofocusAtMostOnceIn2Seconds() {
        touch(R.id.capture_surface_view);
        assertTrue(camera().hasRequestedAutoFocus());
        // Completing the focus clears the shadow's request flag, so the next check sees only new
        // requests.
        camera().invokeAutoFocusCallback(true, null);
        key(KeyEvent.KEYCODE_FOCUS);
        // A focus key within 2 s of the touch is ignored.
        assertFalse(camera().hasRequestedAutoFocus());
        idle(2000);
        key(KeyEvent.KEYCODE_FOCUS);
        assertTrue(camera().hasRequestedAutoFocus());
        camera().invokeAutoFocusCallback(true, null);
        idle(2000);
        SensorManager sensors = a.getSystemService(SensorManager.class);
        // Baseline 0, then 0.5 (a change of 0.5, under 1.5), then 4 (a change of 3.5): only the
        // last reading focuses.
        for (float x : new float[] {0, 0.5f, 4}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0, 9}).build());
            assertEquals(x == 4, camera().hasRequestedAutoFocus());
        }
    }

    @Test
    public void cameraAndSensorsReleased500msAfterPauseUnlessResumed() {
        ShadowCamera camera = camera();
        SensorManager sensors = a.getSystemService(SensorManager.class);
        // A pause followed by a resume within 500 ms keeps the camera and the sensor listener. A
        // pause left for 500 ms releases both.
        controller.pause();
        idle(200);
        controller.resume();
        idle(500);
        assertFalse(camera.isReleased());
        assertTrue(shadowOf(sensors).hasListener(a.eventDispatcher));
        controller.pause();
        idle(500);
        assertTrue(camera.isReleased());
        assertFalse(shadowOf(sensors).hasListener(a.eventDispatcher));
    }

    @Test
    public void shotButtonAndKeysSaveJpegsWithTheSoundSettingAndClearEmpties() {
        // In photo mode, the button, the camera key and the D-pad centre each take one photo.
        touch(R.id.capture_switch_video);
        click(R.id.capture_shot_butn);
        assertTrue(sounds().wasResourcePlayed(R.raw.take_picture));
        key(KeyEvent.KEYCODE_CAMERA);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("3", count());
        // The third saved path is a real file.
        assertTrue(new File(PhotoCounter.getInstance().getPhotos().get(2)).isFile());
        click(R.id.capture_sound_butn);
        sounds().clearPlayed();
        click(R.id.capture_shot_butn);
        assertEquals("4", count());
        assertFalse(sounds().wasResourcePlayed(R.raw.take_picture));
        click(R.id.capture_clear_butn);
        assertEquals(0, PhotoCounter.getInstance().getCount());
    }

    @Test
    public void shotWarnsWithoutStorageAndAt99Photos() {
        touch(R.id.capture_switch_video);
        // The list is filled directly, since getPhotos returns the live list.
        PhotoCounter.getInstance().getPhotos().addAll(Collections.nCopies(99, "photo.jpg"));
        click(R.id.capture_shot_butn);
        assertToast(R.string.warning_too_many_pic);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.capture_shot_butn);
        assertToast(R.string.warning_sdcard_lost);
        // Neither warned shot adds a photo.
        assertEquals(99, PhotoCounter.getInstance().getCount());
    }

    @Test
    public void captureButtonAndKeyRecordPauseAndContinueUntilTheTimeIsUsedUp() {
        click(R.id.capture_butn);
        assertTrue(sounds().wasResourcePlayed(R.raw.take_video_start));
        assertFalse(a.clearButton.isEnabled());
        // Two frames at the same instant save one, and after 100 ms the third saves, so the count
        // is 2 once idle(0) runs the posted reports.
        camera().invokePreviewCallback(FRAME);
        camera().invokePreviewCallback(FRAME);
        idle(100);
        camera().invokePreviewCallback(FRAME);
        idle(0);
        assertEquals("2", count());
        click(R.id.capture_butn);
        assertEquals(2, a.captureButton.getCaptureState());
        assertTrue(sounds().wasResourcePlayed(R.raw.take_video_end));
        assertTrue(a.clearButton.isEnabled());
        // A bare key-down with a null event, then a full press; recording must be running
        // afterwards.
        a.onKeyDown(KeyEvent.KEYCODE_CAMERA, null);
        key(KeyEvent.KEYCODE_CAMERA);
        assertEquals(1, a.captureButton.getCaptureState());
        // About 100 ms elapsed before the pause. So 9800 ms more is still under the 10 s limit,
        // and 200 ms more reaches it, giving state 3.
        idle(9800);
        assertTrue(a.cameraController.isRecording());
        idle(200);
        assertFalse(a.cameraController.isRecording());
        assertEquals(3, a.captureButton.getCaptureState());
    }

    @Test
    public void recordingStopsAt99FramesWithTheWarningAndWhenStorageGoes() {
        // 98 existing photos plus one frame make 99, which stops recording with the warning and
        // leaves the button paused.
        PhotoCounter.getInstance().getPhotos().addAll(Collections.nCopies(98, "photo.jpg"));
        click(R.id.capture_butn);
        camera().invokePreviewCallback(FRAME);
        idle(0);
        assertFalse(a.cameraController.isRecording());
        assertEquals(2, a.captureButton.getCaptureState());
        assertToast(R.string.warning_too_many_pic);
        click(R.id.capture_butn);
        assertTrue(a.cameraController.isRecording());
        // With storage removed, the monitor's check after 1000 ms reports -4 and recording stops.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        idle(1000);
        assertFalse(a.cameraController.isRecording());
    }

    @Test
    public void playWarnsUnderTwoPhotosElseShowsThemOnTheMakeScreen() {
        touch(R.id.capture_switch_video);
        // One photo is not enough to play.
        click(R.id.capture_shot_butn);
        click(R.id.capture_play_butn);
        assertToast(R.string.warning_picture_none);
        click(R.id.capture_shot_butn);
        click(R.id.capture_play_butn);
        Intent intent = shadowOf(a).getNextStartedActivity();
        controller.pause();
        // The started intent is fed to the make screen, which must build two frames.
        ActivityController<GifMakeActivity> make = Robolectric.buildActivity(GifMakeActivity.class, intent).setup();
        AnimationDrawable frames = (AnimationDrawable) ((ImageView) make.get().findViewById(R.id.make_image)).getDrawable();
        assertEquals(2, frames.getNumberOfFrames());
        make.pause();
        controller.resume();
        // Coming back from the make screen leaves the count at 0.
        assertEquals("0", count());
    }

    @Test
    public void homeStartsTheDeviceHomeAndFinishes() {
        click(R.id.capture_home_butn);
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuShowsOwnPopupAndClosesOnPause() {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The activity returns false and shows its own popup instead.
        assertFalse(a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(a.getString(R.string.menu_home), ((TextView) ((ViewGroup) popup).getChildAt(0)).getText());
        // Pausing closes the popup through BaseActivity.onPause.
        controller.pause();
        assertFalse(popup.isShown());
        controller.resume();
        // Reopens the popup and clicks its second button, Exit, which must finish the activity.
        a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(1).performClick();
        assertTrue(a.isFinishing());
    }
}
