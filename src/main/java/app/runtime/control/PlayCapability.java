package app.runtime.control;

public interface PlayCapability extends CapabilityModule {
}
