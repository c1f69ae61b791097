// Stand-in for Minecraft's scoreboard Team: who sees its members' death messages.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String getName();

    public abstract Visibility getDeathMessageVisibility();

    public enum Visibility {
        ALWAYS,
        NEVER,
        HIDE_FOR_OTHER_TEAMS,
        HIDE_FOR_OWN_TEAM
    }
}
