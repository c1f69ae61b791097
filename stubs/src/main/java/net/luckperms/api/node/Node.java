// Stand-in for a LuckPerms node: a permission or "group.NAME" key, granted or not, maybe expiring.
package net.luckperms.api.node;

public record Node(String key, boolean value, long expiryMillis) {
    public String getKey() {
        return key;
    }

    public boolean getValue() {
        return value;
    }

    public boolean hasExpiry() {
        return expiryMillis > 0;
    }

    public boolean hasExpired() {
        return hasExpiry() && expiryMillis <= System.currentTimeMillis();
    }
}
