// Stand-in for Minecraft's ModelPart: a baked model layer (nothing is drawn here).
package net.minecraft.client.model.geom;

public class ModelPart {
    private final ModelLayerLocation location;

    public ModelPart(ModelLayerLocation location) {
        this.location = location;
    }

    public ModelLayerLocation location() {
        return location;
    }
}
