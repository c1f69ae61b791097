// Stand-in for NeoForge's ClientHooks: name plates show within 64 blocks.
package net.neoforged.neoforge.client;

import net.minecraft.world.entity.Entity;

public final class ClientHooks {
    private ClientHooks() {
    }

    public static boolean isNameplateInRenderDistance(Entity entity, double squareDistance) {
        return squareDistance <= 64 * 64;
    }
}
