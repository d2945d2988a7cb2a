package app.checks;

/** Says whether something is ready for use now. */
public interface ReadinessCheck {

    boolean isReady();
}
