// Stand-in for Create's TableClothBlockEntity: the items laid on the cloth by hand.
package com.simibubi.create.content.logistics.tableCloth;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class TableClothBlockEntity extends BlockEntity {
    public final List<ItemStack> manuallyAddedItems = new ArrayList<>();

    @Override
    public String toString() {
        return manuallyAddedItems.toString();
    }
}
