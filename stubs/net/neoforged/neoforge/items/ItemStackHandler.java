// Stand-in for NeoForge's ItemStackHandler.
package net.neoforged.neoforge.items;

import java.io.Serializable;
import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable, Serializable {
    private final ItemStack[] stacks;

    public ItemStackHandler(ItemStack... stacks) {
        this.stacks = stacks;
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Unlike NeoForge, there is no slot check, no zero-amount or stack-limit handling and no
        // onContentsChanged call; a real extraction splits the stored stack directly.
        return (simulate ? stacks[slot].copy() : stacks[slot]).split(amount);
    }

    @Override
    public String toString() {
        return Arrays.toString(stacks);
    }
}
