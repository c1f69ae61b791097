// Stand-in for NeoForge's PermissionDynamicContext: a value handed to a permission check.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
}
