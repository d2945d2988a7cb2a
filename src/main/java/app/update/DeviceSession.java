package app.update;

public final class DeviceSession {
}
