/*
 * Hooks that CaptureButn calls. onRecordStart returns whether recording began, and onRecordStop
 * follows a pause or the limit.
 */
package wshz.widget;

public interface CaptureCallback {
    boolean onRecordStart();

    void onRecordStop();
}
