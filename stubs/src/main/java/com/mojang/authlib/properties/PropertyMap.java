// Stand-in for authlib's PropertyMap: properties of a profile, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    public Collection<Property> get(String name) {
        // A name with no properties gives an unmodifiable empty list here, while authlib's Guava
        // multimap gives a view that takes additions.
        return byName.getOrDefault(name, List.of());
    }

    public boolean put(String name, Property property) {
        return byName.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    public Collection<Property> removeAll(String name) {
        List<Property> removed = byName.remove(name);
        return removed == null ? List.of() : removed;
    }

    public Collection<Property> values() {
        List<Property> all = new ArrayList<>();
        byName.values().forEach(all::addAll);
        return all;
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public boolean isEmpty() {
        return byName.isEmpty();
    }
}
