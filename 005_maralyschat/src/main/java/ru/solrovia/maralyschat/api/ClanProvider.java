package ru.solrovia.maralyschat.api;

import java.util.Optional;
import java.util.UUID;

/** Small public contract that clans can implement without depending on internal chat classes. */
public interface ClanProvider {
    Optional<ClanSnapshot> clanFor(UUID playerId);

    /**
     * True only when both players have a clan and the clan ids match, so two players without a
     * clan are never in the same clan.
     */
    default boolean sameClan(UUID firstPlayerId, UUID secondPlayerId) {
        Optional<ClanSnapshot> first = clanFor(firstPlayerId);
        Optional<ClanSnapshot> second = clanFor(secondPlayerId);
        return first.isPresent() && second.isPresent() && first.get().id().equals(second.get().id());
    }
}
