// Stand-in for Minecraft's Stat: one statistic of a type.
package net.minecraft.stats;

public class Stat<T> {
}
