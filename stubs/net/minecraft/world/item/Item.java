// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import java.io.Serializable;

/**
 * As a record, items with the same name are equal here; Minecraft's Item uses identity, with one
 * instance per registered item.
 */
public record Item(String name) implements Serializable {
    @Override
    public String toString() {
        return name;
    }
}
