// Stand-in for LuckPerms' cached permission data of a user.
package net.luckperms.api.cacheddata;

import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;

public class CachedPermissionData {
    private final User user;

    public CachedPermissionData(User user) {
        this.user = user;
    }

    public Tristate checkPermission(String permission) {
        return user.permissionValue(permission);
    }
}
