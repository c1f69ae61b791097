// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the render context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final Font font;
        private final ModelManager modelManager = new ModelManager();

        public Context(EntityRenderDispatcher dispatcher, Font font) {
            this.dispatcher = dispatcher;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return dispatcher;
        }

        public Font getFont() {
            return font;
        }

        /**
         * Here any location gives a new part with no geometry, while Minecraft bakes the
         * registered layer and throws for an unknown one.
         */
        public ModelPart bakeLayer(ModelLayerLocation location) {
            return new ModelPart(location);
        }

        public ModelManager getModelManager() {
            return modelManager;
        }
    }
}
