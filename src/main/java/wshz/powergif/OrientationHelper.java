/*
 * Feeds device orientation to the camera controller as a multiple of 90, which takePicture uses as
 * picture rotation.
 */
package wshz.powergif;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationHelper extends OrientationEventListener {
    private final GifCaptureActivity activity;

    public OrientationHelper(Context context, GifCaptureActivity activity, int rate) {
        super(context, rate);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation != ORIENTATION_UNKNOWN) {
            // Rounds to the nearest quarter turn. 300 gives 345/90 = 3, so 270. 350 gives 4 × 90 =
            // 360, which % 360 turns into 0.
            activity.cameraController.setOrientation((orientation + 45) / 90 * 90 % 360);
        }
    }
}
