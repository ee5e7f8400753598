// Stand-in for Minecraft's BlockEntity. Sable copies block entities through NBT; Java serialization stands in for it.
package net.minecraft.world.level.block.entity;

import java.io.Serializable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEntity implements Serializable {
    private transient Level level;
    private transient BlockPos worldPosition;

    public Level getLevel() {
        return level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public void setLevel(Level level, BlockPos pos) {
        this.level = level;
        this.worldPosition = pos;
    }

    /**
     * No-op; Minecraft marks the chunk unsaved.
     */
    public void setChanged() {
    }
}
