/*
 * Base for the app's screens. onResume clears the paused flag and records the running class in
 * Navigator. onPause closes the subclass's menu before marking the screen paused. A shared
 * throttle tells whether enough time has passed since the last accepted call.
 */
package wshz.powergif;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import wshz.powergif.util.Navigator;

public abstract class BaseActivity extends Activity {
    protected boolean paused;
    private long lastIntervalTime;

    protected abstract void dismissMenu();

    public void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Accepts the first call, then rejects any call within ms of the last accepted one, and a
     * rejected call doesn't move the reference time. With ms 2000, calls at 5000, 6500 and 7000
     * give true, false, true.
     */
    public boolean isIntervalElapsed(long ms) {
        long now = SystemClock.uptimeMillis();
        if (lastIntervalTime > 0 && now - lastIntervalTime < ms) {
            return false;
        }
        lastIntervalTime = now;
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        Navigator.setLastActivity(getClass());
    }

    @Override
    protected void onPause() {
        dismissMenu();
        paused = true;
        super.onPause();
    }
}
