/*
 * Callback interface with two notifications: onReleased, and onError carrying a Throwable.
 */
package app.capability;

public interface ReleaseCallback2 {
    void onError(Throwable th);

    void onReleased();
}
