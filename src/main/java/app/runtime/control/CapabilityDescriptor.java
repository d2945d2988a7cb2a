package app.runtime.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One capability contributed to a CapabilityRegistry: its id, category, status (1 unavailable,
 * 3 available), the ids it depends on, its budget and the ports it provides.
 */
public final class CapabilityDescriptor {
    public final String id;
    public final CapabilityCategory category;
    public final int status;
    public final List<String> dependencies;
    public final CommandOptions options;
    public final Map<CapabilityKind, CapabilityModule> ports;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CapabilityDescriptor(String id, CapabilityCategory category, int status, List dependencies,
            CommandOptions options, Map<CapabilityKind, ?> ports) {
        this.id = RequestContext.requireNonEmpty(id, "capabilityId");
        this.category = category;
        this.status = status;
        this.dependencies = Collections.unmodifiableList(new ArrayList<String>(dependencies));
        this.options = options == null ? CommandOptions.DEFAULT : options;
        this.ports = Collections.unmodifiableMap((Map) ports);
    }
}
