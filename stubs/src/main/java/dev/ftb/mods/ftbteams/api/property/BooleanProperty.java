// Stand-in for the teams mod's boolean team property.
package dev.ftb.mods.ftbteams.api.property;

import net.minecraft.resources.ResourceLocation;

public class BooleanProperty extends TeamProperty<Boolean> {
    public BooleanProperty(ResourceLocation id, boolean defaultValue) {
        super(id, defaultValue);
    }
}
