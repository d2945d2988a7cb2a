/*
 * Callback for stage updates and for integer status changes.
 */
package app.update;

public interface StageListener {
    void onUpdate(StageUpdate update);

    void onStatusChanged(int status);
}
