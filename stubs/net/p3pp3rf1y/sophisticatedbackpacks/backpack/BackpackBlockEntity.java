// Stand-in for Sophisticated Backpacks' BackpackBlockEntity: its items live in storage kept by the backpack's id
// (world saved data in the real mod), so a moved copy shares them.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BackpackBlockEntity extends BlockEntity {
    private static final Map<UUID, ItemStackHandler> STORAGE = new HashMap<>();

    static {
        Capabilities.ItemHandler.BLOCK.registerBlockEntity(BackpackBlockEntity.class, (backpack, side) -> backpack.getStorage());
    }

    private final UUID contentsUuid = UUID.randomUUID();

    public BackpackBlockEntity(ItemStack... items) {
        STORAGE.put(contentsUuid, new ItemStackHandler(items));
    }

    public ItemStackHandler getStorage() {
        return STORAGE.get(contentsUuid);
    }

    @Override
    public String toString() {
        return getStorage().toString();
    }
}
