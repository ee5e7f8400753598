// Stand-in for Minecraft's RandomizableContainer: a container that fills itself from a loot table when first opened.
package net.minecraft.world;

public interface RandomizableContainer extends Container {
    String getLootTable();

    void setLootTable(String lootTable);
}
