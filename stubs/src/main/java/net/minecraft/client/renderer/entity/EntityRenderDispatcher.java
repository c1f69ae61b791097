// Stand-in for Minecraft's EntityRenderDispatcher: the camera (at the local player, facing the view).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public double distanceToSqr(Entity entity) {
        Entity camera = Minecraft.getInstance().player;
        return camera == null ? 0 : camera.position().distanceToSqr(entity.position());
    }

    public Quaternionf cameraOrientation() {
        return new Quaternionf();
    }
}
