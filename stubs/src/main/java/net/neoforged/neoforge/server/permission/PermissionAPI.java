// Stand-in for NeoForge's PermissionAPI: a registered node's value is what LuckPerms grants or denies, else the node's default resolver.
package net.neoforged.neoforge.server.permission;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

import java.util.HashMap;
import java.util.Map;

public final class PermissionAPI {
    private static final Map<String, PermissionNode<?>> NODES = new HashMap<>();

    private PermissionAPI() {
    }

    /** Host side, as the server starts: gathers the mods' nodes. */
    public static void initialize() {
        NODES.clear();
        NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes().forEach(node -> NODES.put(node.getNodeName(), node));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (NODES.get(node.getNodeName()) != node) {
            throw new IllegalStateException("The permission node " + node.getNodeName() + " was not registered");
        }
        User user = LuckPermsProvider.get().getUserManager().getUser(player.getUUID());
        // NeoForge asks its configured permission handler instead; this stub asks LuckPerms
        // directly and uses its answer only for boolean nodes, else the default resolver.
        Tristate granted = user == null ? Tristate.UNDEFINED : user.permissionValue(node.getNodeName());
        if (node.getType() == PermissionTypes.BOOLEAN && granted != Tristate.UNDEFINED) {
            return (T) (Boolean) (granted == Tristate.TRUE);
        }
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
