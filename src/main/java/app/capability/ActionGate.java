package app.capability;

/** Says whether the action behind it may run now (ListenerAdapter answers always). */
public interface ActionGate {

    boolean isAvailable();
}
