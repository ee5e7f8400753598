// Stand-in for the game: constructs the mod with its config in run/config, builds a small world, lets Sable move it
// into a sub-level and prints, for each fix, what stayed at the old positions, what stands in the sub-level and
// which items dropped.
package start;

import com.pridelix.sable_fix.SableFixMod;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;

public final class SableFixStart {
    private static final BlockPos OFFSET = new BlockPos(1000, 0, 0);

    public static void main(String[] args) {
        // In the game, the mod is constructed by FML during loading; here it is built directly,
        // with run/config as its config folder.
        new SableFixMod(new ModContainer(SableFixMod.MODID, Path.of("run", "config")));
        ServerLevel world = new ServerLevel();
        ServerLevel subLevel = new ServerLevel();
        Block stone = new Block("stone", false);
        // Wheat on a block that moves with it, and a torch whose stone stays behind.
        world.setBlock(new BlockPos(4, 0, 0), stone.defaultBlockState(), 3);
        world.setBlock(new BlockPos(4, 1, 0), new Block("wheat", true).defaultBlockState(), 3);
        world.setBlock(new BlockPos(5, 0, 0), stone.defaultBlockState(), 3);
        world.setBlock(new BlockPos(5, 1, 0), new Block("torch", true).defaultBlockState(), 3);
        ChestBlockEntity chest = new ChestBlockEntity(stack("diamond", 3));
        chest.setLootTable("chests/simple_dungeon");
        TableClothBlockEntity tableCloth = new TableClothBlockEntity();
        tableCloth.manuallyAddedItems.add(stack("apple", 2));
        BlockEntity[] blockEntities = {chest, tableCloth, new BackpackBlockEntity(stack("gold_ingot", 4)),
                new Machine(new ItemStackHandler(stack("iron_ingot", 5)))};
        List<BlockPos> blocks = new ArrayList<>(List.of(new BlockPos(4, 0, 0), new BlockPos(4, 1, 0), new BlockPos(5, 1, 0)));
        for (int x = 0; x < blockEntities.length; x++) {
            blocks.add(new BlockPos(x, 1, 0));
            world.setBlockEntity(new BlockPos(x, 1, 0), blockEntities[x]);
        }

        SubLevelAssemblyHelper.moveBlocks(world, new SubLevelAssemblyHelper.AssemblyTransform(subLevel, OFFSET), blocks);

        String[] fixes = {"inventoryDuplication", "createTableCloth", "sophisticatedBackpacks", "inventoryDuplication"};
        for (int x = 0; x < blockEntities.length; x++) {
            System.out.println(fixes[x] + ": " + blockEntities[x].getClass().getSimpleName() + " old " + blockEntities[x]
                    + ", sub-level " + subLevel.getBlockEntity(new BlockPos(x, 1, 0).offset(OFFSET)));
        }
        System.out.println("attachedBlockDuplication: sub-level " + subLevel.getBlockState(blocks.get(2).offset(OFFSET)).getBlock()
                + " without support");
        System.out.println("assemblyBlockDrops: dropped in world " + world.drops + ", in sub-level " + subLevel.drops);
    }

    private static ItemStack stack(String item, int count) {
        return new ItemStack(new Item(item), count);
    }

    // A modded machine with one item handler for every side.
    public static final class Machine extends BlockEntity {
        static {
            Capabilities.ItemHandler.BLOCK.registerBlockEntity(Machine.class, (machine, side) -> machine.handler);
        }

        private final IItemHandler handler;

        public Machine(IItemHandler handler) {
            this.handler = handler;
        }

        @Override
        public String toString() {
            return handler.toString();
        }
    }
}
