// Stand-in for the teams mod's party team of several players.
package dev.ftb.mods.ftbteams.data;

import java.util.UUID;

public class PartyTeam extends AbstractTeam {
    public PartyTeam(String name) {
        super(UUID.randomUUID(), name);
    }
}
