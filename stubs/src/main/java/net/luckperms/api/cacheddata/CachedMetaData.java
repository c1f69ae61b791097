// Stand-in for LuckPerms' cached meta data of a user: the prefix.
package net.luckperms.api.cacheddata;

public class CachedMetaData {
    private final String prefix;

    public CachedMetaData(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
