// Stand-in for NeoForge's player events: a player logging in and out, and the clone made when one respawns.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    /** The new player made when one respawns or returns from the End; getEntity() is the new one. */
    public static class Clone extends PlayerEvent {
        public Clone(Player newPlayer) {
            super(newPlayer);
        }
    }
}
