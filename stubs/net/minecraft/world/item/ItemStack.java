// Stand-in for Minecraft's ItemStack.
package net.minecraft.world.item;

import java.io.Serializable;
import java.util.Objects;

public final class ItemStack implements Serializable {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getCount() {
        return count;
    }

    public ItemStack copy() {
        return new ItemStack(item, count);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, count);
        count -= taken;
        return new ItemStack(item, taken);
    }

    /**
     * Compares only the item here; Minecraft also requires equal data components.
     */
    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return Objects.equals(first.item, second.item);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + item;
    }
}
