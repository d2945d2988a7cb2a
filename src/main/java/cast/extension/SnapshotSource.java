/*
 * Supplies the current Budget; DEFAULT is a shared ControlService instance.
 */
package cast.extension;

public interface SnapshotSource {
    ControlService DEFAULT = new ControlService(12);
    Budget currentSnapshot();
}
