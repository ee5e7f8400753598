// Stand-in for Minecraft's Level: block states, block entities and the items dropped into it; getCapability as NeoForge adds it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level {
    public final List<ItemStack> drops = new ArrayList<>();
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    /**
     * Returns a new empty chunk on every call; Minecraft returns the loaded chunk at the position.
     */
    public LevelChunk getChunkAt(BlockPos pos) {
        return new LevelChunk();
    }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    // Flag 16 (UPDATE_KNOWN_SHAPE) skips the neighbour shape updates.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        states.put(pos, state);
        if ((flags & 16) == 0) {
            updateNeighbourShapes(pos);
        }
        // Always true here; Minecraft returns false when nothing changes or the position is
        // outside the build height.
        return true;
    }

    public void updateNeighbourShapes(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            getBlockState(neighbour).getBlock().updateShape(this, neighbour);
        }
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        blockEntity.setLevel(this, pos);
        blockEntities.put(pos, blockEntity);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockEntity blockEntity = getBlockEntity(pos);
        return blockEntity == null ? null : capability.getCapability(blockEntity, context);
    }
}
