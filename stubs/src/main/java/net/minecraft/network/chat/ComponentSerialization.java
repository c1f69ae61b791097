// Stand-in for Minecraft's ComponentSerialization: a component sent as JSON text (contents, style, events, siblings).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * The component travels as a JSON string in this stub's own shape (format letters, click and
     * clickValue keys, an always present extra array), not as the NBT that Minecraft's codec
     * writes, so only another copy of this stub can read the bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> buffer.writeUtf(toJson(component).toString(), 262144),
            buffer -> fromJson(JsonParser.parseString(buffer.readUtf(262144))));

    private ComponentSerialization() {
    }

    private static JsonObject toJson(Component component) {
        JsonObject json = new JsonObject();
        if (component.getContents() instanceof TranslatableContents translatable) {
            json.addProperty("translate", translatable.getKey());
            if (translatable.getFallback() != null) {
                json.addProperty("fallback", translatable.getFallback());
            }
            JsonArray with = new JsonArray();
            for (Object arg : translatable.getArgs()) {
                // Arguments that are not components become literal components here, so a string or
                // number argument comes back as a component, whereas Minecraft keeps such plain
                // arguments as they are.
                with.add(arg instanceof Component argument ? toJson(argument) : toJson(Component.literal(String.valueOf(arg))));
            }
            json.add("with", with);
        } else {
            json.addProperty("text", component.getContents().text());
        }
        Style style = component.getStyle();
        if (style.getColor() != null) {
            json.addProperty("color", style.getColor().getValue());
        }
        json.addProperty("format", (style.isBold() ? "l" : "") + (style.isItalic() ? "o" : "") + (style.isUnderlined() ? "n" : "")
                + (style.isStrikethrough() ? "m" : "") + (style.isObfuscated() ? "k" : ""));
        if (style.getClickEvent() != null) {
            json.addProperty("click", style.getClickEvent().getAction().name());
            json.addProperty("clickValue", style.getClickEvent().getValue());
        }
        Component hover = style.getHoverEvent() == null ? null : style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        if (hover != null) {
            json.add("hover", toJson(hover));
        }
        JsonArray extra = new JsonArray();
        component.getSiblings().forEach(sibling -> extra.add(toJson(sibling)));
        json.add("extra", extra);
        return json;
    }

    private static MutableComponent fromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        MutableComponent component;
        if (json.has("translate")) {
            JsonArray with = json.getAsJsonArray("with");
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = fromJson(with.get(i));
            }
            component = Component.translatableWithFallback(json.get("translate").getAsString(),
                    json.has("fallback") ? json.get("fallback").getAsString() : null, args);
        } else {
            component = Component.literal(json.get("text").getAsString());
        }
        Style style = Style.EMPTY;
        if (json.has("color")) {
            style = style.withColor(json.get("color").getAsInt());
        }
        String format = json.get("format").getAsString();
        style = style.withBold(format.contains("l") ? true : null).withItalic(format.contains("o") ? true : null)
                .withUnderlined(format.contains("n") ? true : null).withStrikethrough(format.contains("m") ? true : null)
                .withObfuscated(format.contains("k") ? true : null);
        if (json.has("click")) {
            style = style.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(json.get("click").getAsString()), json.get("clickValue").getAsString()));
        }
        if (json.has("hover")) {
            style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJson(json.get("hover"))));
        }
        component.setStyle(style);
        json.getAsJsonArray("extra").forEach(sibling -> component.append(fromJson(sibling)));
        return component;
    }
}
