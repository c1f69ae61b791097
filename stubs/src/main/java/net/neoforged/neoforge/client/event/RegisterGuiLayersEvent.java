// Stand-in for NeoForge's RegisterGuiLayersEvent: mods add HUD layers among the game's own.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /**
     * This stub knows only these three of the game's layers. Ordering against any other game layer
     * puts the new layer on top, while NeoForge knows all of them.
     */
    private final List<ResourceLocation> order = new ArrayList<>(List.of(VanillaGuiLayers.HOTBAR, VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.CHAT));
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = order.indexOf(other);
        order.add(at < 0 ? order.size() : at + 1, id);
        layers.put(id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        order.add(id);
        layers.put(id, layer);
    }

    /** Host side: the mods' layers, bottom first. */
    public List<LayeredDraw.Layer> layers() {
        return order.stream().filter(layers::containsKey).map(layers::get).toList();
    }
}
