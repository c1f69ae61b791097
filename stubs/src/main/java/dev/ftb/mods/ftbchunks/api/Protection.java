// Stand-in for the claims mod's protection rules, with the three Create rules that the fork adds.
package dev.ftb.mods.ftbchunks.api;

public enum Protection {
    EDIT_BLOCK,
    INTERACT_BLOCK,
    EDIT_FLUID,
    INTERACT_ENTITY,
    ATTACK_NONLIVING_ENTITY,
    CREATE_FUNCTIONS,
    CREATE_STORAGE,
    CREATE_CONTRAPTIONS
}
