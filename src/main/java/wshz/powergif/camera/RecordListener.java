/*
 * Receives event codes from EventDispatcher, which sends only 2, on movement.
 */
package wshz.powergif.camera;

public interface RecordListener {
    void onDispatchEvent(int event, EventDispatcher source);
}
