/*
 * Re-enables the activity's clear button when run, so the change can be posted to a handler.
 */
package wshz.powergif;

class UiUpdateTask implements Runnable {
    private final GifCaptureActivity activity;

    UiUpdateTask(GifCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.clearButton.setEnabled(true);
    }
}
