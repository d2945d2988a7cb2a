package app.runtime.control;

public interface PartyCapability extends CapabilityModule {
}
