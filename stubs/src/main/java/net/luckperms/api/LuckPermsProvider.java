// Stand-in for LuckPerms' API provider.
package net.luckperms.api;

public final class LuckPermsProvider {
    private static final LuckPerms INSTANCE = new LuckPerms();

    private LuckPermsProvider() {
    }

    /**
     * This stub always returns an instance, unlike LuckPerms, which throws when its API is not
     * loaded.
     */
    public static LuckPerms get() {
        return INSTANCE;
    }
}
