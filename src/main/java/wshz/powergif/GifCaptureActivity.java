/*
 * Runs the camera screen that collects still photos for a GIF, either one shot at a time or as a
 * timed sequence driven by the capture button, and then hands the set to the make screen. onCreate
 * sizes the screen, builds the helpers and binds the views. onResume restores saved settings and
 * re-registers listeners, and onPause stops recording, saves settings and schedules a release.
 * Gaining window focus without a running preview reopens the camera on a new thread. Key, touch
 * and click handlers all lead to toggleCapture, capturePhoto or autoFocus, while camera events
 * report the photo count kept in the shared PhotoCounter singleton, which is checked against 99.
 */
package wshz.powergif;

import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wdhz.powds.R;

import java.io.File;

import common.app.prefs.PreferenceStore;
import wshz.powergif.camera.CameraController;
import wshz.powergif.camera.CameraStateListener;
import wshz.powergif.camera.EventDispatcher;
import wshz.powergif.camera.RecordListener;
import wshz.powergif.camera.SoundPlayer;
import wshz.powergif.util.MenuHelper;
import wshz.powergif.util.Navigator;
import wshz.powergif.util.PhotoCounter;
import wshz.powergif.util.StorageMonitor;
import wshz.widget.CaptureButn;
import wshz.widget.CaptureCallback;

/**
 * 主要页面 拍摄模式 拍照+录制
 */
public class GifCaptureActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, CameraStateListener, RecordListener, CaptureCallback {
    /**
     * Keys under which onPause saves camera, mode, capture time and sound, and under which
     * restoreSettings reads them back.
     */
    private final String cameraIdKey = "camera_id";
    private final String captureModelKey = "capture_model";
    private final String captureTimeKey = "capture_time";
    private final String captureSoundKey = "capture_sound";
    /**
     * Each pair of values is 0 and 1, so captureModel, soundEnabled and cameraId can be flipped
     * with ^= 1 in onTouch and onClick.
     */
    private final int modePhoto = 0;
    private final int modeVideo = 1;
    private final int soundOff = 0;
    private final int soundOn = 1;
    /**
     * Only 1 selects the back camera in setBackCamera; the default read from preferences is the
     * front camera.
     */
    private final int cameraBack = 1;
    private final int cameraFront = 0;
    /**
     * These defaults are overwritten by restoreSettings on every resume.
     */
    private int captureModel = modeVideo;
    int cameraId = cameraFront;
    private int soundEnabled = soundOn;
    /**
     * Set to false in onCreate for small displays; then no shutter animations are loaded and the
     * shutter images are hidden.
     */
    private boolean largeScreen = true;
    /**
     * These flags let only the first onKeyDown of a held key act, since key repeat delivers
     * onKeyDown again until onKeyUp clears them.
     */
    private boolean focusHeld = false;
    private boolean shutterHeld = false;
    /**
     * 布局View引用
     */
    View rootLayout;
    /**
     * The container that updatePreviewSize measures; surfaceView inside it is resized to keep the
     * camera image's proportions.
     */
    FrameLayout surfaceLayout;
    private View toolbarLayout;
    private TextView numberIndicator;
    private Button playButton;
    private Button photoSwitchButton;
    private Button videoSwitchButton;
    private ImageView switchIndicator;
    /**
     * Its state 0 leads to startCapture, 1 to pauseCapture and 2 to continueCapture in
     * toggleCapture, and it calls back through onRecordStart and onRecordStop.
     */
    CaptureButn captureButton;
    Button shotButton;
    Button clearButton;
    SurfaceView surfaceView;
    ImageView shutterTop;
    ImageView shutterBottom;
    ImageButton cameraSwitchButton;
    private ImageButton homeButton;
    private ImageButton soundButton;
    private View shotLayout;
    private View switchLayout;
    /**
     * 动画
     */
    private Animation scaleOutAnimation;
    Animation shutterOutUpAnimation;
    private Animation shutterInUpAnimation;
    Animation shutterOutBottomAnimation;
    private Animation shutterInBottomAnimation;

    /**
     * True from onPause until the next restoreSettings.
     */
    boolean stopped;
    /**
     * 辅助类
     */
    private MenuHelper menuHelper;
    private PreferenceStore preferences;
    /**
     * Also added as the SurfaceHolder callback of surfaceView in bindViews, so surface changes
     * reach it directly.
     */
    CameraController cameraController;
    SoundPlayer soundPlayer;
    /**
     * Registered in restoreSettings; it calls onDispatchEvent, where only event 2 acts.
     */
    EventDispatcher eventDispatcher;
    OrientationHelper orientationHelper;
    Handler handler;

    /**
     * Only swaps views; captureModel itself is flipped in onTouch. Photo mode shows shotLayout and
     * hides captureButton, video mode does the reverse, and handleShutterKey and onKeyUp tell the
     * modes apart by captureButton's visibility. skipAnimation is true on resume so that restoring
     * the mode doesn't flash the indicator.
     */
    private void switchMode(int mode, boolean skipAnimation) {
        // A running capture is paused first, so it does not keep going behind a hidden button.
        if (captureButton.getCaptureState() == 1) {
            captureButton.pauseCapture();
        }
        if (mode == modePhoto) {
            videoSwitchButton.setVisibility(View.INVISIBLE);
            photoSwitchButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.INVISIBLE);
            shotLayout.setVisibility(View.VISIBLE);
            if (!skipAnimation) {
                switchIndicator.setImageResource(R.drawable.capture_model_photo);
                switchIndicator.setVisibility(View.VISIBLE);
                playAnimation(switchIndicator, scaleOutAnimation);
            }
        } else if (mode == modeVideo) {
            photoSwitchButton.setVisibility(View.INVISIBLE);
            videoSwitchButton.setVisibility(View.VISIBLE);
            shotLayout.setVisibility(View.INVISIBLE);
            captureButton.setVisibility(View.VISIBLE);
            if (!skipAnimation) {
                switchIndicator.setImageResource(R.drawable.capture_model_video);
                switchIndicator.setVisibility(View.VISIBLE);
                playAnimation(switchIndicator, scaleOutAnimation);
            }
        }
    }

    /**
     * Animations are null on small screens, where initControllers does not load the shutter
     * animations.
     */
    private void playAnimation(View view, Animation animation) {
        if (animation != null) {
            view.startAnimation(animation);
        }
    }

    /**
     * Any value other than soundOn or soundOff leaves the icon unchanged.
     */
    private void updateSoundIcon(int soundEnabled) {
        if (soundEnabled == soundOn) {
            soundButton.setImageResource(R.drawable.capture_sound_on);
        } else if (soundEnabled == soundOff) {
            soundButton.setImageResource(R.drawable.capture_sound_off);
        }
    }

    private void showPhotoCount(int count) {
        numberIndicator.setText(String.valueOf(count));
    }

    /**
     * Called from onResume before super.onResume. It reads each setting with its default (front
     * camera, video mode, sound on), applies them to the views and controller, then clears stopped
     * and re-enables the controller, dispatcher and orientation helper.
     */
    private void restoreSettings() {
        cameraId = preferences.getInt(cameraIdKey, cameraFront);
        captureModel = preferences.getInt(captureModelKey, modeVideo);
        soundEnabled = preferences.getInt(captureSoundKey, soundOn);
        // The count is shown from the singleton first and may be reset just below.
        numberIndicator.setText(String.valueOf(PhotoCounter.getInstance().getCount()));
        updateSoundIcon(soundEnabled);
        switchMode(captureModel, true);
        cameraController.setBackCamera(cameraId == cameraBack);
        stopped = false;
        cameraController.setPaused(false);
        eventDispatcher.register();
        orientationHelper.enable();
        // Coming from another screen starts a fresh set of photos
        if (Navigator.getLastActivity() != GifCaptureActivity.class) {
            PhotoCounter.getInstance().clear();
            showPhotoCount(PhotoCounter.getInstance().getCount());
            // Only in that case is the capture time restored, defaulting to 10; returning from
            // this same screen keeps the button's current progress.
            captureButton.setProgress(preferences.getInt(captureTimeKey, 10));
        }
    }

    /**
     * Must run after onCreate decides largeScreen and before bindViews, which adds
     * cameraController as the surface callback.
     */
    private void initControllers() {
        menuHelper = new MenuHelper(this);
        preferences = PreferenceStore.getInstance(getApplicationContext());
        cameraController = new CameraController();
        cameraController.setListener(this);
        soundPlayer = new SoundPlayer(this);
        eventDispatcher = new EventDispatcher(this, this);
        orientationHelper = new OrientationHelper(this, this, SensorManager.SENSOR_DELAY_UI);
        handler = new Handler();
        scaleOutAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_1_0);
        if (largeScreen) {
            shutterInUpAnimation = AnimationUtils.loadAnimation(this, R.anim.shutter_in_up);
            shutterInBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.shutter_in_bottom);
            shutterOutUpAnimation = AnimationUtils.loadAnimation(this, R.anim.shutter_out_up);
            shutterOutBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.shutter_out_bottom);
        }
    }

    /**
     * Connects every button to the shared onClick or onTouch handler.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.layout_root);
        toolbarLayout = findViewById(R.id.layout_toolbar);

        surfaceLayout = findViewById(R.id.layout_surface);
        captureButton = findViewById(R.id.capture_butn);
        captureButton.setCaptureListener(this);
        captureButton.setOnClickListener(this);

        shotLayout = findViewById(R.id.shot_layout);
        // Starts GONE; switchMode later only toggles it between VISIBLE and INVISIBLE.
        shotLayout.setVisibility(View.GONE);
        shotButton = findViewById(R.id.capture_shot_butn);
        shotButton.setOnClickListener(this);
        clearButton = findViewById(R.id.capture_clear_butn);
        clearButton.setOnClickListener(this);
        playButton = findViewById(R.id.capture_play_butn);
        playButton.setOnClickListener(this);

        homeButton = findViewById(R.id.capture_home_butn);
        homeButton.setOnClickListener(this);
        soundButton = findViewById(R.id.capture_sound_butn);
        soundButton.setOnClickListener(this);
        numberIndicator = findViewById(R.id.capture_number_indicator);
        cameraSwitchButton = findViewById(R.id.camera_switch_butn);
        cameraSwitchButton.setOnClickListener(this);
        // Hidden when the controller reports that the camera cannot be switched.
        cameraSwitchButton.setVisibility(CameraController.canSwitchCamera() ? View.VISIBLE : View.GONE);
        switchLayout = findViewById(R.id.capture_switch);
        switchLayout.setOnTouchListener(this);
        photoSwitchButton = findViewById(R.id.capture_switch_photo);
        photoSwitchButton.setOnTouchListener(this);
        videoSwitchButton = findViewById(R.id.capture_switch_video);
        videoSwitchButton.setOnTouchListener(this);
        surfaceView = findViewById(R.id.capture_surface_view);
        // Push buffers are the surface type the camera preview needed on older Android versions;
        // newer versions ignore the setting.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().addCallback(cameraController);
        surfaceView.setOnTouchListener(this);
        switchIndicator = findViewById(R.id.capture_switch_indicator);
        shutterTop = findViewById(R.id.shutter_top);
        shutterBottom = findViewById(R.id.shutter_bottom);
        if (!largeScreen) {
            shutterTop.setVisibility(View.GONE);
            shutterBottom.setVisibility(View.GONE);
        }
    }

    /**
     * In video mode the first press toggles capture and repeats are ignored until onKeyUp. In
     * photo mode every onKeyDown, repeats included, asks for a shot.
     */
    private void handleShutterKey() {
        if (captureButton.getVisibility() == View.VISIBLE) {
            if (!shutterHeld) {
                shutterHeld = true;
                toggleCapture();
            }
        } else {
            takeShotOrWarn();
        }
    }

    /**
     * A negative available size from StorageMonitor is taken as missing storage and shows a
     * warning instead of capturing.
     */
    private void takeShotOrWarn() {
        if (StorageMonitor.getAvailableSize() < 0) {
            showMessage(R.string.warning_sdcard_lost);
        } else {
            capturePhoto();
        }
    }

    /**
     * Does nothing unless the preview is running. Starting is refused at 99 shown photos or
     * without storage, and resuming is refused without storage.
     */
    private void toggleCapture() {
        if (cameraController.isPreviewing()) {
            switch (captureButton.getCaptureState()) {
                case 0:
                    // Reads the displayed count, not PhotoCounter; every setText on
                    // numberIndicator writes String.valueOf of an int, so parseInt always gets a
                    // number.
                    if (Integer.parseInt(numberIndicator.getText().toString()) >= 99) {
                        showMessage(R.string.warning_too_many_pic);
                    } else if (StorageMonitor.getAvailableSize() < 0) {
                        showMessage(R.string.warning_sdcard_lost);
                    } else {
                        captureButton.startCapture();
                    }
                    break;
                case 1:
                    captureButton.pauseCapture();
                    break;
                case 2:
                    if (StorageMonitor.getAvailableSize() < 0) {
                        showMessage(R.string.warning_sdcard_lost);
                    } else {
                        captureButton.continueCapture();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing unless recording, which lets onPause and the failure events call it
     * unconditionally. The end sound starts before stopRecording.
     */
    private void stopVideoRecording() {
        if (cameraController.isRecording()) {
            if (soundEnabled == soundOn) {
                soundPlayer.loadResource(R.raw.take_video_end);
                soundPlayer.play();
            }
            cameraController.stopRecording();
        }
    }

    /**
     * The start sound plays only if recording really started, and the result goes back to the
     * capture button through onRecordStart.
     */
    private boolean startVideoRecording() {
        boolean started = cameraController.startRecording();
        if (started) {
            if (soundEnabled == soundOn) {
                soundPlayer.loadResource(R.raw.take_video_start);
                soundPlayer.play();
            }
        }
        return started;
    }

    /**
     * Hands this activity to CameraRestartTask on a new thread, keeping the camera opening off the
     * UI thread; used on camera switch and on regaining focus.
     */
    private void reopenCamera() {
        new Thread(new CameraRestartTask(this)).start();
    }

    /**
     * Gated by isIntervalElapsed(2000L). Reached from the focus key, a tap on the surface and
     * dispatcher event 2.
     */
    final void autoFocus() {
        if (isIntervalElapsed(2000L)) {
            cameraController.autoFocus();
        }
    }

    /**
     * The formulas pair imageWidth with the surface height and imageHeight with the surface width.
     * Example, default branch: surface 480x800 and image 640x480 give previewHeight 800 and
     * previewWidth 480*(800/640)=600, which is not below 480, so the view is 600x800,
     * bottom-centered and wider than the container. Surface 720x800 gives width 600 < 720, so the
     * width becomes 720 and the height 720*640/480=960.
     */
    final void updatePreviewSize() {
        int surfaceWidth = surfaceLayout.getWidth();
        int surfaceHeight = surfaceLayout.getHeight();
        int imageWidth = cameraController.getPreviewWidth();
        int imageHeight = cameraController.getPreviewHeight();
        System.out.println(surfaceWidth + " " + surfaceHeight + " " + imageHeight + " " + imageWidth);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        int previewWidth = surfaceWidth;
        int previewHeight = surfaceHeight;
        // For surface 480x800 and image 640x480 the ratio is 480*640/(800*480)=0.8, which is
        // outside 0.9–1.1.
        float areaRatio = (float) (surfaceWidth * imageWidth) / (surfaceHeight * imageHeight);
        // Only on the back camera, below API 11, for two device brands and a ratio outside
        // 0.9–1.1. Width fills the surface and height follows the image ratio, e.g. 480 wide with
        // a 640x480 image gives 640. The view is top-aligned with a margin of surfaceHeight -
        // previewHeight - toolbar height, clamped at 0.
        if (cameraId == cameraBack && (areaRatio < 0.9 || areaRatio > 1.1) && Build.VERSION.SDK_INT < 11 && (Build.BRAND.equalsIgnoreCase("samsung") || Build.BRAND.equalsIgnoreCase("huawei"))) {
            previewWidth = surfaceWidth;
            previewHeight = (int) (previewWidth * ((float) imageWidth / imageHeight));
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            int topMargin = surfaceHeight - previewHeight - toolbarLayout.getHeight();
            params.topMargin = topMargin > 0 ? topMargin : 0;
        } else {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            previewHeight = surfaceHeight;
            previewWidth = (int) (imageHeight * ((float) surfaceHeight / imageWidth));
            if (previewWidth < surfaceWidth) {
                previewWidth = surfaceWidth;
                // Multiplies before dividing in int arithmetic, so truncation happens only once at
                // the end.
                previewHeight = previewWidth * imageWidth / imageHeight;
            }
        }
        params.width = previewWidth;
        params.height = previewHeight;
        surfaceView.setLayoutParams(params);
    }

    /**
     * Checks PhotoCounter against 99 and needs a running preview. It prefers the system click
     * sound file if it exists, else the bundled sound, which plays before takePicture is
     * requested.
     */
    private void capturePhoto() {
        if (cameraController.isPreviewing()) {
            if (PhotoCounter.getInstance().getCount() < 99) {
                if (soundEnabled == soundOn) {
                    if (new File("/system/media/audio/ui/camera_click.ogg").exists()) {
                        soundPlayer.loadFile("/system/media/audio/ui/camera_click.ogg");
                    } else {
                        soundPlayer.loadResource(R.raw.take_picture);
                    }
                    soundPlayer.play();
                }
                cameraController.takePicture();
            } else {
                showMessage(R.string.warning_too_many_pic);
            }
        }
    }

    @Override
    protected void dismissMenu() {
        menuHelper.dismissMenu();
    }

    /**
     * Event 0 carries the new photo count. Reaching 99 while recording stops the recording, and
     * the warning and pause follow only while the inherited paused flag is false. Any value other
     * than 0 and -1 to -7 is ignored.
     */
    @Override
    public void onCameraEvent(int event, int photoCount, CameraController source) {
        switch (event) {
            case 0: {
                showPhotoCount(photoCount);
                if (cameraController.isRecording() && photoCount >= 99) {
                    stopVideoRecording();
                    if (!paused) {
                        showMessage(R.string.warning_too_many_pic);
                        captureButton.pauseCapture();
                    }
                }
            }
            break;
            // Negative events are failures: stop any running recording
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1: {
                if (cameraController.isRecording()) {
                    stopVideoRecording();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onDispatchEvent(int event, EventDispatcher eventDispatcher) {
        switch (event) {
            case 2:
                autoFocus();
                break;
            default:
                break;
        }
    }

    /**
     * The clear button stays disabled during recording, so the count can't be reset while frames
     * are added. The return value tells the capture button whether recording started.
     */
    @Override
    public boolean onRecordStart() {
        clearButton.setEnabled(false);
        return startVideoRecording();
    }

    @Override
    public void onRecordStop() {
        // handler was created on the UI thread in initControllers, so UiUpdateTask runs there
        // later, after this method has already called stopVideoRecording.
        handler.post(new UiUpdateTask(this));
        stopVideoRecording();
    }

    /**
     * Every view given this activity as click listener in bindViews is routed here by id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_home_butn:
                Navigator.goHome(this);
                finish();
                break;
            case R.id.capture_sound_butn: {
                // Flips between soundOn and soundOff and is saved at once, while the camera choice
                // is saved only in onPause.
                soundEnabled ^= 1;
                preferences.putInt(captureSoundKey, soundEnabled);
                updateSoundIcon(soundEnabled);
            }
            break;
            case R.id.camera_switch_butn: {
                // Flipped before reopenCamera starts the new thread; a running capture is paused
                // and the shutter closes over the preview.
                cameraId ^= 1;
                if (captureButton.getCaptureState() == 1) {
                    captureButton.pauseCapture();
                }
                playAnimation(shutterTop, shutterInUpAnimation);
                playAnimation(shutterBottom, shutterInBottomAnimation);
                reopenCamera();
            }
            break;
            case R.id.capture_butn:
                toggleCapture();
                break;
            case R.id.capture_clear_butn:
                PhotoCounter.getInstance().clear();
                showPhotoCount(0);
                break;
            case R.id.capture_play_butn:
                // Needs at least two photos; with zero or one the warning is shown and make mode 1
                // is not set.
                if (PhotoCounter.getInstance().getCount() > 1) {
                    Navigator.setMakeMode(1);
                    Navigator.open(this, GifMakeActivity.class);
                } else {
                    showMessage(R.string.warning_picture_none);
                }
                break;
            case R.id.capture_shot_butn:
                takeShotOrWarn();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: largeScreen is decided before initControllers loads animations, and
     * setContentView comes before bindViews looks up views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Either dimension at or under the limit counts as small: 320x480 is small, 480x800 is
        // not.
        if (metrics.widthPixels <= 320 || metrics.heightPixels <= 480) {
            largeScreen = false;
        }
        setContentView(R.layout.activity_capture);
        initControllers();
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuHelper.prepareMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        captureButton.release();
        super.onDestroy();
    }

    /**
     * Camera and center keys act as the shutter, the focus key focuses once per press, the menu
     * key is swallowed until the preview runs, and the four directions are consumed with no
     * effect. Other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                handleShutterKey();
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                if (!focusHeld) {
                    focusHeld = true;
                    autoFocus();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                // The menu key is swallowed until the preview runs
                if (!cameraController.isPreviewing()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // handleShutterKey sets shutterHeld only in video mode, and it is cleared here
                // only in that mode too.
                if (captureButton.getVisibility() == View.VISIBLE) {
                    shutterHeld = false;
                }
                break;
            case KeyEvent.KEYCODE_FOCUS:
                focusHeld = false;
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The menu is built and shown by menuHelper around rootLayout, and its result decides
        // whether the menu opens.
        return menuHelper.showMenu(featureId, menu, rootLayout);
    }

    /**
     * Clears the shutter animations, stops any recording, marks stopped and schedules ReleaseTask
     * 500 ms later, then saves the settings and stops the storage monitor before super.onPause.
     */
    @Override
    protected void onPause() {
        shutterBottom.clearAnimation();
        shutterTop.clearAnimation();
        rootLayout.invalidate();
        stopVideoRecording();
        stopped = true;
        handler.postDelayed(new ReleaseTask(this), 500);
        preferences.putInt(cameraIdKey, cameraId);
        preferences.putInt(captureModelKey, captureModel);
        // The cast to int drops any fraction of the last progress; restoreSettings reads it back
        // only on a fresh entry.
        preferences.putInt(captureTimeKey, (int) captureButton.getLastProgress());
        preferences.putInt(captureSoundKey, soundEnabled);
        StorageMonitor.getInstance().stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Settings and listeners are restored before super.onResume.
        restoreSettings();
        super.onResume();
    }

    /**
     * Acts only on ACTION_DOWN. Any of the three switch views flips the mode, and a tap on the
     * surface focuses only when previewing with focus support. Returning false leaves the event to
     * the views' own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.capture_switch:
                case R.id.capture_switch_photo:
                case R.id.capture_switch_video:
                    captureModel ^= 1;
                    switchMode(captureModel, false);
                    break;
                case R.id.capture_surface_view:
                    if (cameraController.isPreviewing() && cameraController.isFocusSupported()) {
                        autoFocus();
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // On first show and after a pause the preview is off, so gaining focus opens the camera
        // here; the isOpening check keeps a second restart from starting while one is running.
        if (hasWindowFocus && !cameraController.isPreviewing() && !cameraController.isOpening()) {
            reopenCamera();
        }
    }

}
