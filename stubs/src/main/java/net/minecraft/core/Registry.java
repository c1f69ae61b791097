// Stand-in for Minecraft's Registry: ids mapped to values.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final T defaultValue;
    private ResourceLocation defaultKey;

    public Registry(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** A registry that answers unknown ids with the value registered under defaultKey (as the item registry gives air). */
    public static <T> Registry<T> defaulted(ResourceLocation defaultKey) {
        Registry<T> registry = new Registry<>(null);
        registry.defaultKey = defaultKey;
        return registry;
    }

    /**
     * A repeated id overwrites the earlier value here, while Minecraft's registries reject a
     * duplicate key.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        return byId.getOrDefault(id, defaultKey != null ? byId.get(defaultKey) : defaultValue);
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }

    public Iterable<T> values() {
        return byId.values();
    }
}
