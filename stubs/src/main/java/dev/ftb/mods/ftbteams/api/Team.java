// Stand-in for the teams mod's Team: its id, name, members and property values.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.Set;
import java.util.UUID;

public interface Team {
    UUID getId();

    String getShortName();

    Set<UUID> getMembers();

    default boolean isMember(UUID player) {
        return getMembers().contains(player);
    }

    <T> T getProperty(TeamProperty<T> property);

    <T> void setProperty(TeamProperty<T> property, T value);
}
