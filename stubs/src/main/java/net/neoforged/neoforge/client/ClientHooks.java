// Stand-in for NeoForge's ClientHooks: name plates show within 64 blocks.
package net.neoforged.neoforge.client;

import net.minecraft.world.entity.Entity;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** The far plane of the GUI projection. */
    public static float getGuiFarPlane() {
        return 11000.0F;
    }

    public static boolean isNameplateInRenderDistance(Entity entity, double squareDistance) {
        return squareDistance <= 64 * 64;
    }
}
