// Stand-in for Sable's SubLevelAssemblyHelper: moveBlocks copies blocks into a sub-level in Sable's order, then
// removes the originals from the source level.
package dev.ryanhcode.sable.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class SubLevelAssemblyHelper {
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        ServerLevel destination = transform.getLevel();
        for (BlockPos pos : blocks) {
            BlockPos newPos = transform.apply(pos);
            destination.setBlock(newPos, level.getBlockState(pos), 16);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                destination.setBlockEntity(newPos, copy(blockEntity));
            }
            Clearable.tryClear(blockEntity);
        }
        for (BlockPos pos : blocks) {
            BlockPos newPos = transform.apply(pos);
            markAndNotifyBlock(destination, newPos, destination.getChunkAt(newPos), Blocks.AIR.defaultBlockState(),
                    destination.getBlockState(newPos), 3, 512);
        }
        for (BlockPos pos : blocks) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    public static void markAndNotifyBlock(Level level, BlockPos pos, LevelChunk chunk, BlockState oldState,
                                          BlockState newState, int flags, int recursionLeft) {
        if ((flags & 16) == 0 && recursionLeft > 0) {
            level.updateNeighbourShapes(pos);
        }
    }

    private static BlockEntity copy(BlockEntity blockEntity) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(blockEntity);
            out.flush();
            return (BlockEntity) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class AssemblyTransform {
        private final ServerLevel level;
        private final BlockPos offset;

        public AssemblyTransform(ServerLevel level, BlockPos offset) {
            this.level = level;
            this.offset = offset;
        }

        public BlockPos apply(BlockPos pos) {
            return pos.offset(offset);
        }

        public ServerLevel getLevel() {
            return level;
        }
    }
}
