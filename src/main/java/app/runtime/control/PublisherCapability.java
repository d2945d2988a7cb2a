package app.runtime.control;

public interface PublisherCapability extends CapabilityModule {
}
