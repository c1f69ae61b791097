// Stand-in for NeoForge's PermissionGatherEvent: Nodes collects the permission nodes the mods register.
package net.neoforged.neoforge.server.permission.events;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... added) {
            // Keeps duplicates; NeoForge's event throws on a duplicate node.
            nodes.addAll(List.of(added));
        }

        public List<PermissionNode<?>> getNodes() {
            return nodes;
        }
    }
}
