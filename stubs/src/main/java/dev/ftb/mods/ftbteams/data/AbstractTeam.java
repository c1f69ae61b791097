// Stand-in for the teams mod's base team: members and property values kept as plain data.
package dev.ftb.mods.ftbteams.data;

import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractTeam implements Team {
    private final UUID id;
    private final String name;
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Map<TeamProperty<?>, Object> properties = new HashMap<>();

    protected AbstractTeam(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getShortName() {
        return name;
    }

    @Override
    public Set<UUID> getMembers() {
        return members;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(TeamProperty<T> property) {
        return properties.containsKey(property) ? (T) properties.get(property) : property.getDefaultValue();
    }

    @Override
    public <T> void setProperty(TeamProperty<T> property, T value) {
        properties.put(property, value);
    }
}
