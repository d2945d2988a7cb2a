/*
 * Readiness outcomes: five ready variants for foreground, kiosk or launcher, and three background
 * modes, plus NOT_READY.
 */
package app.cast;

public enum ReadinessState {
    READY_FOREGROUND,
    READY_KIOSK_OR_LAUNCHER,
    READY_BACKGROUND_AUTO_LAUNCH,
    READY_BACKGROUND_OVERLAY,
    READY_BACKGROUND_NOTIFY_ONLY,
    NOT_READY;
}
