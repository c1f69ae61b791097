/*
 * Inside FTB Teams' client initSelfDetails, replaces the session's profile UUID with the id of a
 * known player whose name matches the local username, ignoring case. The client then identifies
 * itself by the id held in knownPlayers rather than its own profile id.
 */
package ru.solrovia.ftbsync.mixin;

import dev.ftb.mods.ftbteams.api.client.KnownClientPlayer;
import dev.ftb.mods.ftbteams.data.ClientTeamManagerImpl;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ClientTeamManagerImpl.class, remap = false)
public abstract class ClientTeamManagerMixin {

    @Shadow
    @Final
    private Map<UUID, KnownClientPlayer> knownPlayers;

    @Redirect(
            method = "initSelfDetails(Ljava/util/UUID;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/User;getProfileId()Ljava/util/UUID;"
            )
    )
    private UUID solrovia$resolveOfflineUuid(User user) {
        String username = Minecraft.getInstance().getUser().getName();
        // When several names match, the first one in the map's iteration order wins. When none
        // match, the original profile id is used.
        return knownPlayers.values().stream()
                .filter(player -> player.name().equalsIgnoreCase(username))
                .map(KnownClientPlayer::id)
                .findFirst()
                .orElseGet(user::getProfileId);
    }
}
