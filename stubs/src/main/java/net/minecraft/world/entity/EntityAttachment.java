// Stand-in for Minecraft's EntityAttachment: named points on an entity.
package net.minecraft.world.entity;

public enum EntityAttachment {
    NAME_TAG
}
