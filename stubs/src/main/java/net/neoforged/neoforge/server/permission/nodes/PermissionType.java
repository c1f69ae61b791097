// Stand-in for NeoForge's PermissionType: the value type of a permission node.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    private final String typeName;

    PermissionType(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
