/*
 * Hooks the start of Block.popResource, the static helper that spawns a block's dropped item, and
 * asks AssemblyMoveGuard about the level and position. On a true answer the callback is cancelled,
 * so the method returns before anything is dropped.
 */
package com.pridelix.sable_fix.mixin;

import com.pridelix.sable_fix.util.AssemblyMoveGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Block.class)
public abstract class BlockMixin {
    /**
     * Drops at a source or destination position of an active move are cancelled; all others fall as usual.
     */
    @Inject(
            method = "popResource(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void sableFix$suppressAssemblyDrop(
            final Level level,
            final BlockPos blockPos,
            final ItemStack stack,
            final CallbackInfo ci
    ) {
        // The stack plays no part here: only the level and position decide, so any item popped at
        // that position is cancelled.
        if (AssemblyMoveGuard.shouldSuppressDrop(level, blockPos)) {
            ci.cancel();
        }
    }
}
