/*
 * Capture button that times a recording against a limit in seconds. continueCapture starts ticking
 * only if the callback's onRecordStart agrees. Each 100 ms tick adds the real time passed and
 * shows it on the button. Reaching the limit sets state 3 and calls onRecordStop. Pausing keeps
 * the elapsed time for a later continue, while startCapture and setProgress reset it.
 */
package wshz.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * States: 0 idle, 1 capturing, 2 paused, 3 time used up
 */
public class CaptureButn extends Button {
    private static final int TICK_MS = 100;
    private final CharSequence word;
    private final Runnable tick = this::tick;
    private CaptureCallback listener;
    private int state;
    /**
     * Time limit in seconds, 10 unless setProgress changes it.
     */
    private float progress = 10;
    private long elapsedMs;
    private long tickTime;

    public CaptureButn(Context context, AttributeSet attrs) {
        super(context, attrs);
        word = getText();
    }

    public void setCaptureListener(CaptureCallback listener) {
        this.listener = listener;
    }

    public int getCaptureState() {
        return state;
    }

    public void startCapture() {
        elapsedMs = 0;
        continueCapture();
    }

    public void continueCapture() {
        // Needs a listener set first.
        if (listener.onRecordStart()) {
            state = 1;
            tickTime = SystemClock.uptimeMillis();
            showTime();
            postDelayed(tick, TICK_MS);
        }
    }

    public void pauseCapture() {
        removeCallbacks(tick);
        state = 2;
        listener.onRecordStop();
    }

    public void setProgress(int seconds) {
        removeCallbacks(tick);
        progress = seconds;
        state = 0;
        elapsedMs = 0;
        setText(word);
    }

    public float getLastProgress() {
        return progress;
    }

    public void release() {
        removeCallbacks(tick);
    }

    private void tick() {
        long now = SystemClock.uptimeMillis();
        // Measures real time instead of counting ticks, capped at the limit. With limit 10 and
        // 9950 ms elapsed, a 120 ms gap gives 10000, not 10070.
        elapsedMs = (long) Math.min(elapsedMs + now - tickTime, progress * 1000);
        tickTime = now;
        showTime();
        if (elapsedMs < progress * 1000) {
            postDelayed(tick, TICK_MS);
        } else {
            state = 3;
            listener.onRecordStop();
        }
    }

    private void showTime() {
        // 2500 ms with limit 10 shows "2.5 / 10 s".
        setText(String.format("%.1f / %.0f s", elapsedMs / 1000f, progress));
    }
}
