// Stand-in for Minecraft's ChestBlockEntity.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;

public class ChestBlockEntity extends BlockEntity implements RandomizableContainer {
    private final ItemStack[] items;
    private String lootTable;

    public ChestBlockEntity(ItemStack... items) {
        this.items = items;
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        // No loot table unpacking happens here; Minecraft's chest fills from its loot table before
        // returning an item.
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public String getLootTable() {
        return lootTable;
    }

    @Override
    public void setLootTable(String lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public String toString() {
        return Arrays.toString(items) + " loot table " + lootTable;
    }
}
