// Stand-in for LuckPerms' user manager: the users it knows by UUID.
package net.luckperms.api.model.user;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    public User getUser(UUID uniqueId) {
        return users.get(uniqueId);
    }

    public User getUser(String username) {
        return users.values().stream().filter(u -> u.getUsername().equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    public void add(User user) {
        users.put(user.getUniqueId(), user);
    }
}
