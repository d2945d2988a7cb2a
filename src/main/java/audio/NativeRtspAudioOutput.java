package audio;

import app.playback.DummyPlayerComponents;
import app.runtime.control.CapabilityCategory;
import app.runtime.control.CapabilityDescriptor;
import app.runtime.control.CommandOptions;
import com.pelvilia.receiver.screenruntime.core.AndroidRuntimeCoreClient;

import java.util.Collections;

/**
 * Two roles, chosen by the constructor. With a core client it is the open native Runtime Core
 * session that AndroidRuntimeCorePlatformAdapter queries through core and closes. With a clock it
 * is the Screen Runtime's display router: it describes the runtime.display.v1 capability at
 * install and is closed at uninstall. It registers no port, so display commands are answered by
 * the registry's unavailable default until a display provider exists.
 */
public final class NativeRtspAudioOutput implements AutoCloseable {
    public final Object core;
    public final Object clock;
    public boolean closed;

    public NativeRtspAudioOutput(AndroidRuntimeCoreClient core) {
        this.core = core;
        this.clock = null;
    }

    public NativeRtspAudioOutput(DummyPlayerComponents clock) {
        this.core = null;
        this.clock = clock;
    }

    /** Status 3 while open and 1 once closed, as the other runtime services report it. */
    public synchronized CapabilityDescriptor describe(CommandOptions budget) {
        return new CapabilityDescriptor("runtime.display.v1", CapabilityCategory.SURFACE, closed ? 1 : 3,
                Collections.emptyList(), closed || budget == null ? CommandOptions.DEFAULT : budget,
                Collections.emptyMap());
    }

    /** Repeated calls do nothing; the core session is closed once. */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (core != null) {
            ((AndroidRuntimeCoreClient) core).close();
        }
    }
}
