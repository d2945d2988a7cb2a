/*
 * Builds an immutable registry of capability descriptors and checks it when constructed: ids are
 * unique, each port kind has one provider, every dependency exists and there are no dependency
 * cycles. The constructor fills three maps in one pass over the contributions. It then checks
 * dependencies and runs visit from each id in insertion order. findProvider answers lookups by
 * port kind and returns a provider only while its owning capability and all its transitive
 * dependencies pass isSatisfied.
 */
package app.runtime.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

public final class CapabilityRegistry {
    /**
     * Shared instance that fromList returns for null or empty input, so callers get the same
     * object in both cases.
     */
    public static final CapabilityRegistry EMPTY = new CapabilityRegistry(Collections.emptyList());

    public final Map<String, CapabilityDescriptor> capabilities;
    public final Map<CapabilityKind, CapabilityModule> providers;
    /**
     * Maps each port kind to the id of the capability that contributed it; findProvider uses this
     * to decide whether the provider is available.
     */
    public final Map<CapabilityKind, String> portOwners;

    public CapabilityRegistry(List<CapabilityDescriptor> contributions) {
        LinkedHashMap<String, CapabilityDescriptor> byId = new LinkedHashMap<String, CapabilityDescriptor>();
        EnumMap<CapabilityKind, CapabilityModule> providers = new EnumMap<CapabilityKind, CapabilityModule>(CapabilityKind.class);
        EnumMap<CapabilityKind, String> owners = new EnumMap<CapabilityKind, String>(CapabilityKind.class);
        for (CapabilityDescriptor contribution : contributions) {
            if (contribution == null) {
                throw new IllegalArgumentException("feature contribution must not be null");
            }
            String id = contribution.id;
            // put returns the earlier mapping, so a second descriptor with an id already seen
            // aborts construction.
            if (byId.put(id, contribution) != null) {
                throw new IllegalArgumentException(ReceiverConstants.concatTwo("duplicate runtime capability: ", id));
            }
            for (Map.Entry<CapabilityKind, CapabilityModule> port : contribution.ports.entrySet()) {
                // Two capabilities that supply the same port kind are rejected, so each kind
                // resolves to exactly one module.
                if (providers.put(port.getKey(), port.getValue()) != null) {
                    throw new IllegalArgumentException("duplicate runtime port provider: " + port.getKey());
                }
                owners.put(port.getKey(), id);
            }
        }
        // Dependencies are checked only after every contribution is loaded, so the order of
        // descriptors in the list does not matter.
        for (CapabilityDescriptor capability : byId.values()) {
            for (String dependency : capability.dependencies) {
                if (!byId.containsKey(dependency)) {
                    throw new IllegalArgumentException(
                            ReceiverConstants.concatTwo("missing runtime capability dependency: ", dependency));
                }
            }
        }
        // One state map is shared across every visit call, so each id is walked once. For A
        // depending on B and B on A, visit marks A as 1, then B as 1, reaches A again while it is
        // still 1, and throws.
        HashMap<String, Integer> state = new HashMap<String, Integer>();
        for (String id : byId.keySet()) {
            visit(id, byId, state);
        }
        Collections.unmodifiableList(new ArrayList<>(contributions));
        this.capabilities = Collections.unmodifiableMap(byId);
        this.providers = Collections.unmodifiableMap(providers);
        this.portOwners = Collections.unmodifiableMap(owners);
    }

    public static CapabilityRegistry fromList(List<CapabilityDescriptor> contributions) {
        if (contributions == null || contributions.isEmpty()) {
            return EMPTY;
        }
        return new CapabilityRegistry(new ArrayList<>(contributions));
    }

    /** Depth-first walk that rejects cycles; state 1 means in progress, 2 means done. */
    public static void visit(String id, LinkedHashMap<String, CapabilityDescriptor> capabilities,
            HashMap<String, Integer> state) {
        Integer recordedState = state.get(id);
        if (recordedState != null && recordedState == 1) {
            throw new IllegalArgumentException(ReceiverConstants.concatTwo("cyclic runtime capability dependency: ", id));
        }
        if (recordedState != null && recordedState == 2) {
            return;
        }
        state.put(id, 1);
        // get cannot return null here because the earlier loop already rejected unknown dependency
        // ids.
        for (String dependency : capabilities.get(id).dependencies) {
            visit(dependency, capabilities, state);
        }
        state.put(id, 2);
    }

    public final CapabilityModule findProvider(CapabilityKind type) {
        String featureId = portOwners.get(type);
        // A fresh path set is used for each lookup. A known port whose owner is unsatisfied yields
        // null, the same as an unknown port.
        if (featureId == null || !isSatisfied(featureId, new HashSet<String>())) {
            return null;
        }
        return providers.get(type);
    }

    public final boolean isSatisfied(String id, HashSet<String> visiting) {
        CapabilityDescriptor feature = capabilities.get(id);
        // A status of 1 makes this capability unsatisfied, and through the recursion every
        // capability that depends on it too. add returns false when the id is already on the
        // current path.
        if (feature == null || feature.status == 1 || !visiting.add(id)) {
            return false;
        }
        for (String dependency : feature.dependencies) {
            if (!isSatisfied(dependency, visiting)) {
                // The id is removed on both exits, so the set holds only the current path and a
                // dependency shared by two branches is checked again.
                visiting.remove(id);
                return false;
            }
        }
        visiting.remove(id);
        return true;
    }
}
