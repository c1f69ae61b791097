// Stand-in for Minecraft's Player: a living entity with a game profile and an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    public int experienceLevel;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public net.minecraft.world.food.FoodData getFoodData() {
        return foodData;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    /** Equipment is the inventory's selected hotbar slot, armour slots 36-39 and the offhand 40. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int index = slotIndex(slot);
        return index < 0 ? ItemStack.EMPTY : inventory.getItem(index);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int index = slotIndex(slot);
        if (index >= 0) {
            inventory.setItem(index, stack);
        }
    }

    private int slotIndex(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.selected;
            case OFFHAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves a ContainerHelper compound with slots 0 to 40. Minecraft writes a list tag
        // instead, with armour at slots 100 to 103 and the offhand at 150, and also saves
        // experience, food and abilities.
        tag.put("Inventory", ContainerHelper.saveAllItems(new CompoundTag(), inventory.getItems(), registryAccess()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.clearContent();
        ContainerHelper.loadAllItems(tag.getCompound("Inventory"), inventory.getItems(), registryAccess());
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
