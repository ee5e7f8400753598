/*
 * Each test writes the mod's common TOML into a temporary directory and constructs SableFixMod so
 * that it reads the switches. It then lays out blocks or block entities in one stub ServerLevel
 * and moves them into another with Sable's moveBlocks. The parameterized tests run once with the
 * named switches on and once with them off. The last test calls AssemblyMoveGuard's begin and end
 * directly.
 */
package com.pridelix.sable_fix;

import static com.pridelix.sable_fix.util.AssemblyMoveGuard.*;
import static dev.ryanhcode.sable.api.SubLevelAssemblyHelper.moveBlocks;
import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import start.SableFixStart.Machine;

class SableFixTest {
    /**
     * B stands on A and D stands on C. The transform adds (9, 0, 0), so B lands at (9, 1, 0) in
     * subLevel.
     */
    private static final BlockPos A = new BlockPos(0, 0, 0);
    private static final BlockPos B = new BlockPos(0, 1, 0);
    private static final BlockPos C = new BlockPos(1, 0, 0);
    private static final BlockPos D = new BlockPos(1, 1, 0);
    /**
     * Only the attached torch breaks, with a drop, when a shape update finds air below it; stone
     * never does.
     */
    private static final BlockState STONE = new Block("stone", false).defaultBlockState();
    private static final BlockState TORCH = new Block("torch", true).defaultBlockState();

    @TempDir
    Path dir;
    final ServerLevel world = new ServerLevel();
    final ServerLevel subLevel = new ServerLevel();
    final AssemblyTransform transform = new AssemblyTransform(subLevel, new BlockPos(9, 0, 0));

    /**
     * For keys (a, b) and false, the file reads [s], then a = false and b = false. Keys left out
     * keep their default, true, once the mod loads the file.
     */
    private void mod(final boolean on, final String section, final String... keys) throws IOException {
        Files.writeString(dir.resolve("sable_fix_mod-common.toml"),
                "[" + section + "]\n" + String.join(" = " + on + "\n", keys) + " = " + on);
        new SableFixMod(new ModContainer(SableFixMod.MODID, dir));
    }

    private static ItemStack gold() {
        return new ItemStack(new Item("gold"), 4);
    }

    @Test
    void constructingTheModWritesTheCommonConfig() throws IOException {
        new SableFixMod(new ModContainer(SableFixMod.MODID, dir));
        final String file = Files.readString(dir.resolve("sable_fix_mod-common.toml"));
        assertTrue(file.matches("(?s)#.*\\[duplicationFixes].*#.*\\[compatibility].*"));
        // Splitting on "= true" and subtracting one counts its occurrences, so all five switches
        // default to on.
        assertEquals(5, file.split("= true").length - 1);
    }

    /**
     * A refilling handler on every side is extracted once, not forever.
     */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void inventoriesAreEmptiedAtTheOldPosition(final boolean on) throws IOException {
        mod(on, "duplicationFixes", "inventoryDuplication");
        final ChestBlockEntity chest = new ChestBlockEntity(gold());
        chest.setLootTable("chests/dungeon");
        final ItemStackHandler modifiable = new ItemStackHandler(gold());
        // partial yields one gold per extraction, so its four gold need four calls; refilling
        // never runs out.
        final Handler partial = new Handler(false);
        final Handler refilling = new Handler(true);
        world.setBlockEntity(A, chest);
        world.setBlockEntity(B, new Machine(modifiable));
        world.setBlockEntity(C, new Machine(partial));
        world.setBlockEntity(D, new Machine(refilling));
        // The timeout turns an endless extraction loop on the refilling handler into a failure
        // instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> moveBlocks(world, transform, List.of(A, B, C, D)));
        assertEquals(on ? null : "chests/dungeon", chest.getLootTable());
        assertEquals(on, modifiable.getStackInSlot(0).isEmpty());
        assertEquals(on, partial.stack.isEmpty());
        assertEquals(on ? 1 : 0, refilling.extractions);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void tableClothIsEmptiedAndBackpackStorageKept(final boolean on) throws IOException {
        mod(on, "compatibility", "createTableCloth", "sophisticatedBackpacks");
        final TableClothBlockEntity tableCloth = new TableClothBlockEntity();
        tableCloth.manuallyAddedItems.add(gold());
        final BackpackBlockEntity backpack = new BackpackBlockEntity(gold());
        world.setBlockEntity(A, tableCloth);
        world.setBlockEntity(B, backpack);
        moveBlocks(world, transform, List.of(A, B));
        assertEquals(on, tableCloth.manuallyAddedItems.isEmpty());
        assertEquals(on, !backpack.getStorage().getStackInSlot(0).isEmpty());
    }

    /**
     * Off turns both guard switches off, so nothing is skipped or suppressed.
     */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void attachedBlockWithoutSupportStaysInTheSubLevel(final boolean on) throws IOException {
        mod(on, "duplicationFixes", "attachedBlockDuplication", "assemblyBlockDrops");
        // Only B and D move, so the torch copied to (9, 1, 0) has air below it. With the switches
        // off, the neighbour updates for D's copy at (10, 1, 0) break the torch and drop one torch
        // into subLevel. With them on, those updates are skipped.
        world.setBlock(A, STONE, 3);
        world.setBlock(B, TORCH, 3);
        world.setBlock(D, STONE, 3);
        moveBlocks(world, transform, List.of(B, D));
        assertEquals(on, subLevel.getBlockState(transform.apply(B)) == TORCH);
        assertEquals(on ? "[]" : "[1 torch]", subLevel.drops.toString());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void dropsAtMovedPositionsAreCancelledDuringTheMove(final boolean on) throws IOException {
        mod(on, "duplicationFixes", "assemblyBlockDrops");
        // Removing A breaks the torch at B, a moved position, so that drop is cancelled when on.
        // Removing C breaks the torch at D, which does not move, so its drop always lands. The
        // gold popped at A afterwards always lands, because the move has ended.
        world.setBlock(A, STONE, 3);
        world.setBlock(B, TORCH, 3);
        world.setBlock(C, STONE, 3);
        world.setBlock(D, TORCH, 3);
        moveBlocks(world, transform, List.of(A, B, C));
        Block.popResource(world, A, gold());
        assertEquals(on ? "[1 torch, 4 gold]" : "[1 torch, 1 torch, 4 gold]", world.drops.toString());
    }

    @Test
    void guardFollowsNestedMovesAndIsPoppedWhenTheMoveThrows() throws IOException {
        begin(world, transform, List.of(A), true, true);
        begin(world, transform, List.of(B), true, false);
        // Both moves are open at once: the outer move's source A and the inner move's B at its
        // destination are both suppressed.
        assertTrue(shouldSuppressDrop(world, A) && shouldSuppressDrop(subLevel, transform.apply(B)));
        // The innermost open move decides here: the inner begin passed false as its last argument,
        // the outer one true.
        assertFalse(shouldSkipShapeUpdates());
        end();
        assertTrue(shouldSkipShapeUpdates() && !shouldSuppressDrop(world, B));
        end();

        mod(true, "duplicationFixes", "assemblyBlockDrops");
        // The null destination level makes moveBlocks throw a NullPointerException at its first
        // setBlock.
        assertThrows(NullPointerException.class, () -> moveBlocks(world, new AssemblyTransform(null, A), List.of(A)));
        Block.popResource(world, A, gold());
        // A drop landing here shows that the throw still ended the move's guard.
        assertEquals(1, world.drops.size());
    }

    // Gives out one item per extractItem, or, refilling, never runs out.
    private static final class Handler implements IItemHandler, Serializable {
        /**
         * The class is Serializable because the stub moveBlocks copies block entities with Java
         * serialization.
         */
        final ItemStack stack = gold();
        final boolean refills;
        int extractions;

        Handler(final boolean refills) {
            this.refills = refills;
        }

        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(final int slot) {
            return stack;
        }

        @Override
        public ItemStack extractItem(final int slot, final int amount, final boolean simulate) {
            // Slot, amount and simulate are ignored, so every call counts. Without refill, each
            // call takes one item, so four calls empty the stack.
            extractions++;
            return refills ? stack.copy() : stack.split(1);
        }
    }
}
