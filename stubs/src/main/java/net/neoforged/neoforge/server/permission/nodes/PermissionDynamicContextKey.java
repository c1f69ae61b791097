// Stand-in for NeoForge's PermissionDynamicContextKey: the key of a value a permission check may take.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContextKey<T> {
}
