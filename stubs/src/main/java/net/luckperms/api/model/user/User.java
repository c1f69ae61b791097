// Stand-in for a LuckPerms user: group and permission nodes, a primary group and a prefix, kept as plain data.
package net.luckperms.api.model.user;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.util.Tristate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class User {
    private final LuckPerms luckPerms;
    private final UUID uniqueId;
    private final String username;
    private final List<Node> nodes = new ArrayList<>();
    private String primaryGroup = "default";
    private String prefix;

    public User(LuckPerms luckPerms, UUID uniqueId, String username) {
        this.luckPerms = luckPerms;
        this.uniqueId = uniqueId;
        this.username = username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getUsername() {
        return username;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    public CachedDataManager getCachedData() {
        return new CachedDataManager(this);
    }

    /** The user's nodes that have not expired. */
    public Collection<Node> getNodes() {
        nodes.removeIf(Node::hasExpired);
        return List.copyOf(nodes);
    }

    /** Sets the primary group, adding its permanent group node; the group's prefix goes with it unless given. */
    public void setPrimaryGroup(String group, String groupPrefix) {
        primaryGroup = group.toLowerCase(Locale.ROOT);
        addNode(new Node("group." + primaryGroup, true, 0));
        if (groupPrefix != null) {
            prefix = groupPrefix;
        }
    }

    /** Adds the node; a temporary one with "accumulate" adds its time to the same node's remaining time. */
    public void addNode(Node node) {
        Node old = nodes.stream().filter(n -> n.getKey().equals(node.getKey())).findFirst().orElse(null);
        if (old != null && old.hasExpiry() && node.hasExpiry() && !old.hasExpired()) {
            long extra = node.expiryMillis() - System.currentTimeMillis();
            nodes.remove(old);
            nodes.add(new Node(node.getKey(), node.getValue(), old.expiryMillis() + extra));
            return;
        }
        nodes.removeIf(n -> n.getKey().equals(node.getKey()));
        nodes.add(node);
    }

    public String prefix() {
        return prefix;
    }

    /** A granted node for the permission or for "*" on the user or one of its groups gives TRUE. */
    public Tristate permissionValue(String permission) {
        for (Node node : getNodes()) {
            if (node.getKey().equals(permission) || node.getKey().equals("*")) {
                return node.getValue() ? Tristate.TRUE : Tristate.FALSE;
            }
        }
        for (Node node : getNodes()) {
            if (node.getValue() && node.getKey().startsWith("group.")) {
                Tristate value = luckPerms.groupPermission(node.getKey().substring(6), permission);
                if (value != Tristate.UNDEFINED) {
                    return value;
                }
            }
        }
        return Tristate.UNDEFINED;
    }
}
