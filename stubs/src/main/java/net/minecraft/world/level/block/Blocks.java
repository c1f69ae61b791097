// Stand-in for Minecraft's block list: the few blocks the stand-in world uses.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air");
    public static final Block STONE = new Block("minecraft:stone");
    public static final Block RED_BED = new Block("minecraft:red_bed", net.minecraft.tags.BlockTags.BEDS);

    private Blocks() {
    }
}
