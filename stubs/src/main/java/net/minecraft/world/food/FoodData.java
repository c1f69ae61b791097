// Stand-in for Minecraft's FoodData: a player's hunger, full here.
package net.minecraft.world.food;

public class FoodData {
    private final int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }
}
