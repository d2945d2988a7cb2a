package app.runtime.control;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A controller as the Runtime Core knows it: its subject, generation, access role (as parsed by
 * RuntimeEnums.parseAccessRole, 1 is OWNER), permissions and the core revision it was read at.
 */
public final class ControllerAccess {
    public static final ControllerAccess EMPTY = new ControllerAccess("", "", 0L, 0,
            EnumSet.noneOf(Permission.class), EnumSet.noneOf(Permission.class), 0L);

    public final String subjectId;
    public final String controllerId;
    public final long controllerGeneration;
    public final int accessRole;
    public final Set<Permission> effectivePermissions;
    public final Set<Permission> delegablePermissions;
    public final long coreRevision;

    public ControllerAccess(String subjectId, String controllerId, long controllerGeneration, int accessRole,
            EnumSet<Permission> effectivePermissions, EnumSet<Permission> delegablePermissions, long coreRevision) {
        this.subjectId = subjectId == null ? "" : subjectId;
        this.controllerId = controllerId == null ? "" : controllerId;
        this.controllerGeneration = controllerGeneration;
        this.accessRole = accessRole;
        this.effectivePermissions = Collections.unmodifiableSet(EnumSet.copyOf(effectivePermissions));
        this.delegablePermissions = Collections.unmodifiableSet(EnumSet.copyOf(delegablePermissions));
        this.coreRevision = coreRevision;
    }

    /** False for EMPTY, which stands for a controller the core did not return. */
    public boolean isActive() {
        return controllerId.length() > 0;
    }

    public boolean hasPermission(Permission permission) {
        return effectivePermissions.contains(permission);
    }
}
