// Stand-in for Minecraft's ModelManager (no models are baked here).
package net.minecraft.client.resources.model;

public class ModelManager {
}
