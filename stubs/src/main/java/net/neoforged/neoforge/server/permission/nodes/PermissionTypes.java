// Stand-in for NeoForge's PermissionTypes: the node value types.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>("boolean");

    private PermissionTypes() {
    }
}
