/*
 * Defines two player choices with lowercase labels. getDisplayName returns the system text only
 * for SYSTEM, and the Exo text otherwise.
 */
package app.update;

public enum PlayerType {
    EXO("exo"),
    SYSTEM("system");

    public final String label;

    PlayerType(String label) {
        this.label = label;
    }

    public final String getDisplayName() {
        return this == SYSTEM ? "系统播放器" : "Exo播放器";
    }
}
