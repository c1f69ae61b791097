// Stand-in for the teams mod's client-side record of a player it knows of.
package dev.ftb.mods.ftbteams.api.client;

import java.util.UUID;

public record KnownClientPlayer(UUID id, String name, boolean online, UUID teamId) {
}
