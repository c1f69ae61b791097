// Stand-in for Minecraft's EntityAttachments: the name tag point half a block above the entity's height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final float height;

    public EntityAttachments(float height) {
        this.height = height;
    }

    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return index == 0 ? new Vec3(0, height + 0.5, 0) : null;
    }
}
