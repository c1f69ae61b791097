// Stand-in for Minecraft's DamageType: the message id of a kind of damage and the tags it is in.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;

import java.util.Set;

public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
}
