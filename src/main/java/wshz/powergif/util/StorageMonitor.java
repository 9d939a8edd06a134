/*
 * While started, polls free external storage once a second on the main looper. When space drops
 * below 1 MiB or storage isn't mounted, it runs the given callback once and stops polling.
 */
package wshz.powergif.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

public final class StorageMonitor implements Runnable {
    private static final long MIN_FREE_BYTES = 1024 * 1024;
    private static final StorageMonitor instance = new StorageMonitor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable onStorageLost;

    public static StorageMonitor getInstance() {
        return instance;
    }

    /**
     * Returns -1 when storage isn't mounted, which is below the threshold.
     */
    public static long getAvailableSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1;
        }
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public void start(Runnable onStorageLost) {
        // Removes any pending check, so one instance never runs two polling chains.
        stop();
        this.onStorageLost = onStorageLost;
        handler.postDelayed(this, 1000);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (getAvailableSize() < MIN_FREE_BYTES) {
            onStorageLost.run();
        } else {
            handler.postDelayed(this, 1000);
        }
    }
}
