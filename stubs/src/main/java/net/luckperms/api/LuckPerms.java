// Stand-in for the LuckPerms API: its users and the permissions given to groups.
package net.luckperms.api;

import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LuckPerms {
    private final UserManager userManager = new UserManager();
    private final Map<String, Set<String>> groupPermissions = new ConcurrentHashMap<>();

    public UserManager getUserManager() {
        return userManager;
    }

    public void grantGroupPermission(String group, String permission) {
        groupPermissions.computeIfAbsent(group.toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public Tristate groupPermission(String group, String permission) {
        Set<String> granted = groupPermissions.getOrDefault(group, Set.of());
        return granted.contains(permission) || granted.contains("*") ? Tristate.TRUE : Tristate.UNDEFINED;
    }
}
