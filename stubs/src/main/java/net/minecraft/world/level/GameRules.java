// Stand-in for Minecraft's GameRules: the boolean rules the mods read, with their default values.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = new Key<>("showDeathMessages", true);
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = new Key<>("announceAdvancements", true);

    private final Map<String, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key<BooleanValue> key) {
        return values.getOrDefault(key.getId(), key.defaultValue);
    }

    /**
     * Stores the value with no change callback, unlike setting a rule through its value in
     * Minecraft.
     */
    public void setBoolean(Key<BooleanValue> key, boolean value) {
        values.put(key.getId(), value);
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        private Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() {
            return id;
        }
    }

    public static final class BooleanValue {
        private BooleanValue() {
        }
    }
}
