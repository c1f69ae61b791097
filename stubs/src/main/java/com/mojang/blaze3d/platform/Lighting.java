// Stand-in for Blaze3D's Lighting: the light set-ups for drawing items (no lights here).
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }
}
