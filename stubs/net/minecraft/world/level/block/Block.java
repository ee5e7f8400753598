// Stand-in for Minecraft's Block; an attached block (a torch, a crop) breaks and drops its item when a neighbour
// shape update finds nothing under it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_KNOWN_SHAPE = 16;
    private final Item item;
    private final boolean attached;
    private final BlockState defaultState = new BlockState(this);

    public Block(String name, boolean attached) {
        this.item = new Item(name);
        this.attached = attached;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public void updateShape(Level level, BlockPos pos) {
        if (attached && level.getBlockState(pos.below()).isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            popResource(level, pos, new ItemStack(item, 1));
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, keeps empty stacks and spawns no item entity.
        level.drops.add(stack);
    }

    @Override
    public String toString() {
        return item.toString();
    }
}
