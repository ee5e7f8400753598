/*
 * Keeps a per-thread stack of move contexts, so code running deep inside a block move can ask
 * whether a drop at a position belongs to that move and whether shape updates should be skipped.
 * begin pushes a context and end pops one, so calls must pair up as the mixin's try/finally pairs
 * them. Nested moves push further contexts. Drop checks search every context on the stack, while
 * the shape-update flag comes only from the innermost context.
 */
package com.pridelix.sable_fix.util;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class AssemblyMoveGuard {
    /**
     * The deque is created lazily on the first begin and removed once it is empty, so threads with
     * no move in progress hold no entry.
     */
    private static final ThreadLocal<Deque<MoveContext>> CONTEXTS = new ThreadLocal<>();

    private AssemblyMoveGuard() {
    }

    public static void begin(
            final ServerLevel sourceLevel,
            final SubLevelAssemblyHelper.AssemblyTransform transform,
            final Iterable<BlockPos> blocks,
            final boolean suppressBlockDrops,
            final boolean skipDuplicatedShapeUpdates
    ) {
        LongOpenHashSet sourcePositions = null;
        LongOpenHashSet destinationPositions = null;

        // When drops are not suppressed, both sets stay null and containsDropPosition treats that
        // side as matching nothing.
        if (suppressBlockDrops) {
            // The size only presizes the sets; an iterable that is not a Collection gets 16, and
            // the sets grow as needed.
            final int expectedSize = blocks instanceof Collection<?> collection ? collection.size() : 16;
            sourcePositions = new LongOpenHashSet(expectedSize);
            destinationPositions = new LongOpenHashSet(expectedSize);

            // Positions are stored as packed longs. Each destination is the transform applied to
            // its source: if the transform shifts x by 10, source (1,64,2) is recorded as
            // (11,64,2).
            for (final BlockPos blockPos : blocks) {
                sourcePositions.add(blockPos.asLong());
                destinationPositions.add(transform.apply(blockPos).asLong());
            }
        }

        Deque<MoveContext> contexts = CONTEXTS.get();
        if (contexts == null) {
            contexts = new ArrayDeque<>();
            CONTEXTS.set(contexts);
        }
        // transform.getLevel supplies the level the blocks land in; drop checks compare levels by
        // identity.
        contexts.push(new MoveContext(
                sourceLevel,
                transform.getLevel(),
                sourcePositions,
                destinationPositions,
                skipDuplicatedShapeUpdates
        ));
    }

    public static void end() {
        final Deque<MoveContext> contexts = CONTEXTS.get();
        if (contexts == null) {
            return;
        }

        // An end without a matching begin does nothing, instead of letting pop throw on an empty
        // deque.
        if (!contexts.isEmpty()) {
            contexts.pop();
        }

        if (contexts.isEmpty()) {
            CONTEXTS.remove();
        }
    }

    public static boolean shouldSuppressDrop(final Level level, final BlockPos blockPos) {
        final Deque<MoveContext> contexts = CONTEXTS.get();
        if (contexts == null) {
            return false;
        }

        final long blockPosLong = blockPos.asLong();
        // Any context that matches suppresses the drop, so the iteration order does not change the
        // result.
        for (final MoveContext context : contexts) {
            if (context.containsDropPosition(level, blockPosLong)) {
                return true;
            }
        }

        return false;
    }

    public static boolean shouldSkipShapeUpdates() {
        final Deque<MoveContext> contexts = CONTEXTS.get();
        // peek returns the most recently pushed context, so a nested move's setting overrides its
        // outer move's.
        return contexts != null && !contexts.isEmpty() && contexts.peek().skipShapeUpdates();
    }

    private record MoveContext(
            Level sourceLevel,
            Level destinationLevel,
            LongSet sourcePositions,
            LongSet destinationPositions,
            boolean skipShapeUpdates
    ) {
        private boolean containsDropPosition(final Level level, final long blockPos) {
            // && binds tighter than ||, so this means (source level and source position) or
            // (destination level and destination position). A position recorded for one level is
            // not suppressed in the other.
            return level == this.sourceLevel && this.sourcePositions != null && this.sourcePositions.contains(blockPos)
                    || level == this.destinationLevel && this.destinationPositions != null && this.destinationPositions.contains(blockPos);
        }
    }
}
