package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {
    private static String heldItemId() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return "";
        ItemStack stack = client.player.getMainHandItem();
        if (stack.isEmpty()) return "";
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key == null ? "" : key.toString();
    }

    /**
     * Draws the item into a 256×256 offscreen target and returns it as a Base64 PNG. Returns ""
     * for AIR, when there is no main target, on any failure, or when the PNG is over 512 KiB.
     */
    private static String renderItemIcon(String itemID) {
        Minecraft client = Minecraft.getInstance();
        Item item = item(itemID);
        if (item == Items.AIR || client.getMainRenderTarget() == null) return "";
        TextureTarget target = null;
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // These flags let the finally block undo only the state changes that actually happened
        // before a failure.
        boolean pushed = false;
        boolean projectionBackedUp = false;
        try {
            target = new TextureTarget(256, 256, true, Minecraft.ON_OSX);
            // A fully transparent clear colour gives the icon a transparent background in the PNG.
            target.setClearColor(0, 0, 0, 0);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);

            RenderSystem.backupProjectionMatrix();
            projectionBackedUp = true;
            // Bottom and top are swapped so y grows downward, matching GUI coordinates.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 256, 256, 0, 1000, ClientHooks.getGuiFarPlane()), VertexSorting.ORTHOGRAPHIC_Z);
            modelView.pushMatrix();
            pushed = true;
            // This offset depends on the same far plane as the projection above, so change the two
            // together.
            modelView.translation(0, 0, 10000.0F - ClientHooks.getGuiFarPlane());
            RenderSystem.applyModelViewMatrix();
            Lighting.setupFor3DItems();

            GuiGraphics graphics = new GuiGraphics(client, client.renderBuffers().bufferSource());
            graphics.pose().pushPose();
            // A 16-unit item scaled by 14 covers 224 px, from 16 to 240, which leaves a 16 px
            // margin on each side of the 256 px target.
            graphics.pose().translate(16.0F, 16.0F, 0.0F);
            graphics.pose().scale(14.0F, 14.0F, 14.0F);
            graphics.renderItem(new ItemStack(item), 0, 0);
            graphics.pose().popPose();
            // Flush before reading the texture, or buffered geometry would be missing from the
            // download.
            graphics.flush();

            try (NativeImage image = new NativeImage(256, 256, false)) {
                RenderSystem.bindTexture(target.getColorTextureId());
                image.downloadTexture(0, false);
                // GL texture rows are stored bottom-up, so flip them to get an upright image.
                image.flipY();
                byte[] png = image.asByteArray();
                return png.length <= 512 * 1024 ? Base64.getEncoder().encodeToString(png) : "";
            }
        } catch (RuntimeException | IOException ignored) {
            return "";
        } finally {
            if (pushed) {
                modelView.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
            if (projectionBackedUp) RenderSystem.restoreProjectionMatrix();
            if (target != null) target.destroyBuffers();
            // Rebind the main target unconditionally so later rendering never goes to the
            // destroyed target.
            client.getMainRenderTarget().bindWrite(true);
        }
    }

    /**
     * Uses the largest unit that divides exactly, checked from weeks down. For example, 1209600
     * gives "2w", 7200 gives "2h" and 3690 gives "61m". Values under 60 give "1m", and 0 gives
     * "0w".
     */
    private static String formatDuration(long seconds) {
        if (seconds % 604800 == 0) return seconds / 604800 + "w";
        if (seconds % 86400 == 0) return seconds / 86400 + "d";
        if (seconds % 3600 == 0) return seconds / 3600 + "h";
        return Math.max(1, seconds / 60) + "m";
    }

    private static JsonObject blank(String kind) {
        JsonObject value = new JsonObject();
        value.addProperty("kind", kind);
        value.addProperty("itemId", "");
        value.addProperty("priceMcoin", 1);
        // Bundles default to a quantity of 16, and every other kind defaults to 1.
        value.addProperty("maxQuantity", "bundle".equals(kind) ? 16 : 1);
        value.addProperty("titleRu", "");
        value.addProperty("titleEn", "");
        value.addProperty("descriptionRu", "");
        value.addProperty("descriptionEn", "");
        value.addProperty("sourceModId", "solrovia");
        value.addProperty("sourceModName", "SOLROVIA");
        value.addProperty("payload", "");
        return value;
    }

    private static JsonObject blankShowcase() {
        JsonObject value = new JsonObject();
        value.addProperty("slug", "");
        value.addProperty("titleRu", "");
        value.addProperty("titleEn", "");
        value.addProperty("descriptionRu", "");
        value.addProperty("descriptionEn", "");
        value.addProperty("layout", "rail");
        value.addProperty("position", 0);
        value.addProperty("active", false);
        value.add("productIds", new JsonArray());
        return value;
    }

    private static JsonObject blankExperiment() {
        JsonObject value = new JsonObject();
        value.addProperty("key", "");
        value.addProperty("kind", "catalog_density");
        value.addProperty("nameRu", "");
        value.addProperty("nameEn", "");
        value.addProperty("hypothesisRu", "");
        value.addProperty("hypothesisEn", "");
        value.addProperty("status", "draft");
        value.addProperty("trafficPercent", 100);
        value.addProperty("treatmentPercent", 50);
        return value;
    }

    /**
     * Unparsable ids map to AIR, which renderItemIcon treats as nothing to draw.
     */
    private static Item item(String itemID) {
        ResourceLocation key = ResourceLocation.tryParse(itemID);
        return key == null ? Items.AIR : BuiltInRegistries.ITEM.get(key);
    }

    private static String trim(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        // Reserves 8 px for the ellipsis, but never passes less than 1 px of width.
        return font.plainSubstrByWidth(text, Math.max(1, width - 8)) + "…";
    }

    private static String formatMcoin(long value) {
        // Negative values are shown as 0. Group separators become spaces, so 1234567 gives "1 234
        // 567".
        return String.format(Locale.ROOT, "%,d", Math.max(0, value)).replace(',', ' ');
    }

    private static String statusLabel(String status) {
        return switch (status) {
            case "pending" -> text("ОЖИДАЕТ ВЫДАЧИ", "WAITING FOR DELIVERY");
            case "processing" -> text("ВЫДАЁТСЯ", "DELIVERING");
            case "awaiting_inventory" -> text("ОСВОБОДИТЕ МЕСТО", "FREE INVENTORY SPACE");
            case "delivered" -> text("ДОСТАВЛЕН", "DELIVERED");
            case "canceled" -> text("ОТМЕНЁН / ВОЗВРАТ", "CANCELLED / REFUNDED");
            case "refunded" -> text("ВОЗВРАТ", "REFUNDED");
            case "manual_review" -> text("ПРОВЕРКА АДМИНИСТРАТОРОМ", "ADMINISTRATOR REVIEW");
            // Unknown statuses are shown as their raw value in upper case.
            default -> status.toUpperCase(Locale.ROOT);
        };
    }

    private static boolean english() {
        // Any language other than ru_ru shows English.
        return !"ru_ru".equalsIgnoreCase(Minecraft.getInstance().getLanguageManager().getSelected());
    }

    private static String text(String russian, String english) {
        return english() ? english : russian;
    }

    private static String string(JsonObject value, String name) {
        // A missing, null, object or array value gives "". A number gives its text.
        try { return value != null && value.has(name) && !value.get(name).isJsonNull() && value.get(name).isJsonPrimitive() ? value.get(name).getAsString() : ""; } catch (RuntimeException ignored) { return ""; }
    }

    private static int intValue(JsonObject value, String name) {
        // Strings that are not numeric throw inside getAsInt and come back as 0.
        try { return value != null && value.has(name) && value.get(name).isJsonPrimitive() ? value.get(name).getAsInt() : 0; } catch (RuntimeException ignored) { return 0; }
    }

    private static long longValue(JsonObject value, String name) {
        try { return value != null && value.has(name) && value.get(name).isJsonPrimitive() ? value.get(name).getAsLong() : 0; } catch (RuntimeException ignored) { return 0; }
    }

    private static double doubleValue(JsonObject value, String name) {
        try { return value != null && value.has(name) && value.get(name).isJsonPrimitive() ? value.get(name).getAsDouble() : 0; } catch (RuntimeException ignored) { return 0; }
    }

    private record Product(String id, String revisionId, String kind, String itemId, String title, String description,
            String mod, String sourceModId, String categorySlug, long price, int maxQuantity, long popularityScore,
            long weight, String badge, int standardStackSize, String rarity, String registryId) {}

    private record Recommendation(Product product, String reason) {}

    private record Suggestion(String productID, String title) {}

    private record Showcase(String id, String title, String description, String layout, List<String> productIDs) {}

    private record Category(String id, String slug, String nameRu, String nameEn, String name, boolean active,
            int position, int productCount, int activeProductCount, int draftProductCount, int archivedProductCount) {}

    private record ExperimentAssignment(String key, String kind, String variant) {}

}
