/*
 * Hooks the assembly helper's moveBlocks in three places. The method wrapper reads the drop and
 * shape-update toggles once per call. If both are off it runs moveBlocks unchanged; otherwise it
 * brackets the call with AssemblyMoveGuard.begin and end, so code running inside the move can
 * query the guard. The Clearable.tryClear call inside moveBlocks is redirected to
 * InventoryClearHelper, and the flags passed to markAndNotifyBlock are adjusted from the guard's
 * innermost context.
 */
package com.pridelix.sable_fix.mixin;

import com.pridelix.sable_fix.config.SableFixConfig;
import com.pridelix.sable_fix.util.AssemblyMoveGuard;
import com.pridelix.sable_fix.util.InventoryClearHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class SubLevelAssemblyHelperMixin {
    @WrapMethod(method = "moveBlocks")
    private static void sableFix$guardMoveBlocks(
            final ServerLevel level,
            final SubLevelAssemblyHelper.AssemblyTransform transform,
            final Iterable<BlockPos> blocks,
            final Operation<Void> original
    ) {
        final boolean suppressBlockDrops = SableFixConfig.fixAssemblyBlockDrops();
        final boolean skipDuplicatedShapeUpdates = SableFixConfig.fixAttachedBlockDuplication();
        // With both fixes off no context is pushed, so the guard's queries return false during
        // this move.
        if (!suppressBlockDrops && !skipDuplicatedShapeUpdates) {
            original.call(level, transform, blocks);
            return;
        }

        // end sits in finally so that a move which throws still pops its context; otherwise the
        // thread-local stack would keep suppressing drops at those positions afterwards.
        AssemblyMoveGuard.begin(level, transform, blocks, suppressBlockDrops, skipDuplicatedShapeUpdates);
        try {
            original.call(level, transform, blocks);
        } finally {
            AssemblyMoveGuard.end();
        }
    }

    /**
     * require = 1 makes mixin application fail if this tryClear call cannot be found, rather than
     * silently losing the inventory fix.
     */
    @Redirect(
            method = "moveBlocks",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/Clearable;tryClear(Ljava/lang/Object;)V"
            ),
            require = 1
    )
    private static void sableFix$tryClear(final Object object) {
        // The helper runs Clearable.tryClear itself after its own clearing, so the redirected call
        // still happens.
        InventoryClearHelper.clearInventory(object);
    }

    /**
     * index 5 selects the sixth argument of markAndNotifyBlock, the first of its two int
     * parameters.
     */
    @ModifyArg(
            method = "moveBlocks",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/SubLevelAssemblyHelper;markAndNotifyBlock(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/chunk/LevelChunk;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;II)V"
            ),
            index = 5,
            require = 1
    )
    private static int sableFix$skipAssemblyShapeUpdates(final int flags) {
        // The flag is OR-ed in so other flag bits stay as Sable passed them, e.g. 3 becomes 19.
        return AssemblyMoveGuard.shouldSkipShapeUpdates() ? flags | Block.UPDATE_KNOWN_SHAPE : flags;
    }
}
