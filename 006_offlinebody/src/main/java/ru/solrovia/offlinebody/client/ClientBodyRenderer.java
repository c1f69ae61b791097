/*
 * Draws offline body entities as wide-armed player models with their worn armor. It also replaces
 * the usual name tag with two lines: a last-online time above the owner's name. getTextureLocation
 * picks a skin every frame from the owner UUID and the stored skin data, and renderNameTag hands
 * each line to drawNameLine. register must receive the mod event bus so that the renderer gets
 * bound to the body entity type.
 */
package ru.solrovia.offlinebody.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

import ru.solrovia.offlinebody.SolroviaOfflineBody;
import ru.solrovia.offlinebody.OfflineBodyEntity;

public final class ClientBodyRenderer extends MobRenderer<OfflineBodyEntity, PlayerModel<OfflineBodyEntity>> {
    private static final int PROJECT_ORANGE = 0xFFD86703;
    private static final int PROJECT_TEXT = 0xFFF1F1F1;

    public ClientBodyRenderer(EntityRendererProvider.Context context) {
        // Passing false selects the wide-arm player model for every body, and 0.5 is the shadow
        // radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        // The inner and outer armor models let equipped armor show on the body.
        addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()
        ));
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ClientBodyRenderer::registerRenderers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each body entity gets a renderer built from the provider context.
        event.registerEntityRenderer(SolroviaOfflineBody.OFFLINE_BODY.get(), ClientBodyRenderer::new);
    }

    @Override
    public ResourceLocation getTextureLocation(OfflineBodyEntity body) {
        UUID ownerId = body.getOwnerId();
        // A body with no owner falls back to the generic default skin.
        if (ownerId == null) {
            return DefaultPlayerSkin.getDefaultTexture();
        }

        String skinValue = body.getSkinValue();
        // An owner with no stored skin value gets the default skin picked from the UUID, so the
        // same owner always gets the same fallback.
        if (skinValue.isBlank()) {
            return DefaultPlayerSkin.get(ownerId).texture();
        }

        // Otherwise a profile is built that carries the stored value as its textures property, and
        // the property is left unsigned when no signature was stored.
        GameProfile profile = new GameProfile(ownerId, body.getOwnerName());
        String signature = body.getSkinSignature();
        Property texture = signature.isBlank()
                ? new Property("textures", skinValue)
                : new Property("textures", skinValue, signature);
        profile.getProperties().put("textures", texture);

        // The skin manager turns that profile into a texture location.
        return Minecraft.getInstance().getSkinManager().getInsecureSkin(profile).texture();
    }

    @Override
    protected void renderNameTag(
            OfflineBodyEntity body,
            Component ignoredDisplayName,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            float partialTick
    ) {
        double distanceSqr = this.entityRenderDispatcher.distanceToSqr(body);
        // Nothing is drawn beyond the nameplate render distance.
        if (!ClientHooks.isNameplateInRenderDistance(body, distanceSqr)) {
            return;
        }

        // The tag is anchored at the NAME_TAG attachment for the current view rotation, and no tag
        // is drawn without one.
        Vec3 anchor = body.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, body.getViewYRot(partialTick));
        if (anchor == null) {
            return;
        }

        // The display name passed in is ignored, and both lines are built from the body's own
        // data.
        Component time = Component.literal("Был в сети " + body.getLastOnlineMsk() + " МСК");
        Component nickname = Component.literal(body.getOwnerName());
        // A body that is not discrete gets a tag that shows through blocks.
        boolean visibleThroughBlocks = !body.isDiscrete();

        poseStack.pushPose();
        // The tag sits half a block above the attachment point.
        poseStack.translate(anchor.x, anchor.y + 0.5, anchor.z);
        // Rotating by the camera orientation keeps the text facing the viewer.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // One font unit becomes 0.025 blocks, and the negative Y flips font coordinates, which
        // grow downward, so the text stands upright.
        poseStack.scale(0.025F, -0.025F, 0.025F);
        Matrix4f matrix = poseStack.last().pose();
        float opacity = Minecraft.getInstance().options.getBackgroundOpacity(0.25F);
        // The opacity becomes the alpha byte of a black background: 0.25 gives 63, so the
        // background is 0x3F000000.
        int background = (int)(opacity * 255.0F) << 24;
        Font font = this.getFont();

        // The time line is drawn 10 font units above the name line at y 0.
        drawNameLine(font, time, -10.0F, PROJECT_ORANGE, matrix, bufferSource, visibleThroughBlocks, background, packedLight);
        drawNameLine(font, nickname, 0.0F, PROJECT_TEXT, matrix, bufferSource, visibleThroughBlocks, background, packedLight);
        poseStack.popPose();
    }

    private static void drawNameLine(
            Font font,
            Component text,
            float y,
            int color,
            Matrix4f matrix,
            MultiBufferSource bufferSource,
            boolean visibleThroughBlocks,
            int background,
            int packedLight
    ) {
        // Shifting left by half the text width centres each line on the anchor.
        float x = -font.width(text) / 2.0F;
        // The first pass cuts the colour's alpha to 0x20 and draws with the background, giving a
        // faint copy that shows through walls in see-through mode.
        font.drawInBatch(
                text,
                x,
                y,
                color & 0x20FFFFFF,
                false,
                matrix,
                bufferSource,
                visibleThroughBlocks ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                background,
                packedLight
        );

        // The second pass draws at full colour in normal mode with no background, so the text
        // looks crisp wherever it is not hidden.
        if (visibleThroughBlocks) {
            font.drawInBatch(text, x, y, color, false, matrix, bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }
    }
}
