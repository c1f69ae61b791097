// Stand-in for NeoForge's DeferredHolder: a registry entry that is there once RegisterEvent has run.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

import java.util.function.Supplier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final Registry<R> registry;
    private final ResourceLocation id;

    DeferredHolder(Registry<R> registry, ResourceLocation id) {
        this.registry = registry;
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Throws IllegalStateException when absent; NeoForge's holder throws NullPointerException
        // for an unbound value.
        if (!registry.containsKey(id)) {
            throw new IllegalStateException("Registry entry not present: " + id);
        }
        return (T) registry.get(id);
    }
}
