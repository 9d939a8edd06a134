/*
 * Shows the make screen. When Navigator's make mode is 1, it plays every path PhotoCounter holds
 * as a repeating frame animation.
 */
package wshz.powergif;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.wdhz.powds.R;

import wshz.powergif.util.Navigator;
import wshz.powergif.util.PhotoCounter;

public class GifMakeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make);
        if (Navigator.getMakeMode() == 1) {
            AnimationDrawable animation = new AnimationDrawable();
            for (String path : PhotoCounter.getInstance().getPhotos()) {
                // Frames follow capture order at 100 ms each, so ten photos give a one-second
                // cycle.
                animation.addFrame(Drawable.createFromPath(path), 100);
            }
            ((ImageView) findViewById(R.id.make_image)).setImageDrawable(animation);
            animation.start();
        }
    }

    /**
     * This screen opens no menu, so there is nothing to close on pause.
     */
    @Override
    protected void dismissMenu() {
    }
}
