/*
 * Empties the storage of a block entity left at its old position during a move, so its items exist
 * only in the moved copy. clearInventory first empties the table cloth's separately stored item
 * list through reflection. It then clears vanilla containers, loot tables and the item-handler
 * capabilities queried at the position, and finally runs Clearable.tryClear. Each step is gated by
 * its toggle and catches its own exceptions, so one failure does not skip the rest. The reflected
 * field and the one-time warning state are cached in volatile statics guarded by double-checked
 * locking.
 */
package com.pridelix.sable_fix.util;

import com.pridelix.sable_fix.SableFixMod;
import com.pridelix.sable_fix.config.SableFixConfig;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * 清空原位置常见原版容器和物品能力中的物品存储。
 */
public final class InventoryClearHelper {
    /**
     * The table cloth is matched by exact class name only, while the backpack type below is
     * matched including its subclasses.
     */
    private static final String CREATE_TABLE_CLOTH_BE = "com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity";
    private static final String CREATE_TABLE_CLOTH_ITEMS_FIELD = "manuallyAddedItems";
    private static final String SOPHISTICATED_BACKPACK_BE = "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity";
    /**
     * Cached once because Direction.values() returns a new array on every call.
     */
    private static final Direction[] CAPABILITY_SIDES = Direction.values();
    /**
     * ClassValue caches the superclass walk per class, so each block entity type is name-checked
     * only once.
     */
    private static final ClassValue<Boolean> SOPHISTICATED_BACKPACK_TYPES = new ClassValue<>() {
        @Override
        protected Boolean computeValue(final Class<?> type) {
            return isClassOrSubclass(type, SOPHISTICATED_BACKPACK_BE);
        }
    };

    /**
     * The resolved flag is kept separate from the field so that a failed lookup, which leaves the
     * field null, is also cached and not retried.
     */
    private static volatile boolean tableClothFieldResolved;
    private static volatile Field tableClothItemsField;
    private static volatile boolean tableClothFieldWarningLogged;

    private InventoryClearHelper() {
    }

    /**
     * Objects that are not block entities skip both custom steps and only reach
     * Clearable.tryClear.
     */
    public static void clearInventory(final Object object) {
        if (object == null) {
            return;
        }

        if (object instanceof BlockEntity blockEntity) {
            if (SableFixConfig.createTableClothCompatibility()) {
                try {
                    clearCreateTableCloth(blockEntity);
                } catch (final Exception e) {
                    SableFixMod.LOGGER.error("[SableFix] Failed to clear Create table cloth items at {}", blockEntity.getBlockPos(), e);
                }
            }

            if (SableFixConfig.fixInventoryDuplication()) {
                try {
                    clearBlockEntityInventories(blockEntity);
                } catch (final Exception e) {
                    SableFixMod.LOGGER.error("[SableFix] Failed to clear block entity inventory at {}", blockEntity.getBlockPos(), e);
                }
            }
        }

        try {
            // Runs even when both toggles are off, preserving the behaviour of the call that was
            // redirected.
            Clearable.tryClear(object);
        } catch (final Exception e) {
            SableFixMod.LOGGER.error("[SableFix] Sable Clearable cleanup failed", e);
        }
    }

    private static void clearBlockEntityInventories(final BlockEntity blockEntity) {
        boolean changed = false;

        // Clearing the loot table stops a container that has not yet rolled its loot from rolling
        // it at the old position. The entity is marked changed even if it had no loot table.
        if (blockEntity instanceof RandomizableContainer randomizableContainer) {
            randomizableContainer.setLootTable(null);
            changed = true;
        }

        if (blockEntity instanceof Container container) {
            // Only non-empty slots are written, so an already empty container leaves changed unset
            // unless the loot-table step set it.
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (!container.getItem(i).isEmpty()) {
                    container.setItem(i, ItemStack.EMPTY);
                    changed = true;
                }
            }
        }

        // The backpack check runs only when its toggle is on. With the toggle off, backpacks are
        // cleared through their capabilities like any other block entity.
        final boolean preserveCompatibilityOwnedCapability = SableFixConfig.sophisticatedBackpacksCompatibility()
                && SOPHISTICATED_BACKPACK_TYPES.get(blockEntity.getClass());
        if (!preserveCompatibilityOwnedCapability) {
            changed |= clearItemHandlerCapabilities(blockEntity);
        }

        // setChanged is called once at the end, and only if something was altered.
        if (changed) {
            blockEntity.setChanged();
        }
    }

    private static void clearCreateTableCloth(final BlockEntity blockEntity) throws IllegalAccessException {
        // Every other block entity returns here, before any reflection is done.
        if (!CREATE_TABLE_CLOTH_BE.equals(blockEntity.getClass().getName())) {
            return;
        }

        // The field is resolved from the first table cloth class seen and reused for all later
        // ones.
        final Field field = getTableClothItemsField(blockEntity.getClass());
        if (field == null) {
            warnMissingTableClothField(blockEntity);
            return;
        }

        final Object value = field.get(blockEntity);
        // The list is cleared in place, so the block entity keeps its own list instance.
        if (value instanceof final List<?> list) {
            if (!list.isEmpty()) {
                list.clear();
                blockEntity.setChanged();
            }
            return;
        }

        // A value that is not a List, including null, is reported on every call rather than once.
        SableFixMod.LOGGER.warn(
                "[SableFix] Create table cloth field '{}' is not a List. value={}, pos={}",
                CREATE_TABLE_CLOTH_ITEMS_FIELD,
                value == null ? "null" : value.getClass().getName(),
                blockEntity.getBlockPos()
        );
    }

    private static Field getTableClothItemsField(final Class<?> type) {
        // This fast path reads the volatile flag without locking. tableClothItemsField is written
        // before the flag, so a reader that sees true also sees the field.
        if (tableClothFieldResolved) {
            return tableClothItemsField;
        }

        synchronized (InventoryClearHelper.class) {
            if (!tableClothFieldResolved) {
                final Field field = findField(type, CREATE_TABLE_CLOTH_ITEMS_FIELD);
                // If trySetAccessible fails, the field stays null and every later call takes the
                // missing-field warning path.
                if (field != null && field.trySetAccessible()) {
                    tableClothItemsField = field;
                }
                tableClothFieldResolved = true;
            }
        }

        return tableClothItemsField;
    }

    private static void warnMissingTableClothField(final BlockEntity blockEntity) {
        if (tableClothFieldWarningLogged) {
            return;
        }

        synchronized (InventoryClearHelper.class) {
            if (!tableClothFieldWarningLogged) {
                SableFixMod.LOGGER.warn(
                        "[SableFix] Create table cloth detected, but field '{}' was not found. class={}, pos={}",
                        CREATE_TABLE_CLOTH_ITEMS_FIELD,
                        blockEntity.getClass().getName(),
                        blockEntity.getBlockPos()
                );
                tableClothFieldWarningLogged = true;
            }
        }
    }

    /**
     * Walks up from the given class and stops before Object. The first declared match wins, so a
     * subclass field shadows a superclass field with the same name.
     */
    private static Field findField(final Class<?> type, final String fieldName) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (final NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static boolean isClassOrSubclass(final Class<?> type, final String className) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            if (className.equals(current.getName())) {
                return true;
            }

            current = current.getSuperclass();
        }
        return false;
    }

    private static boolean clearItemHandlerCapabilities(final BlockEntity blockEntity) {
        final Level level = blockEntity.getLevel();
        // A block entity without a level cannot be queried for capabilities, so nothing is
        // cleared.
        if (level == null) {
            return false;
        }

        final BlockPos blockPos = blockEntity.getBlockPos();
        // Identity set, because the null side and the six directions may return the same handler
        // object; each handler is cleared only once.
        final Set<IItemHandler> seenHandlers = Collections.newSetFromMap(new IdentityHashMap<>());
        // The null side is queried first, then all six directions. For example, a block exposing
        // one handler on every side is cleared once, and the other six lookups return false.
        boolean changed = clearHandler(level.getCapability(Capabilities.ItemHandler.BLOCK, blockPos, null), seenHandlers);

        for (final Direction side : CAPABILITY_SIDES) {
            changed |= clearHandler(level.getCapability(Capabilities.ItemHandler.BLOCK, blockPos, side), seenHandlers);
        }

        return changed;
    }

    private static boolean clearHandler(final IItemHandler handler, final Set<IItemHandler> seenHandlers) {
        if (handler == null || !seenHandlers.add(handler)) {
            return false;
        }

        boolean changed = false;
        // Modifiable handlers are emptied by writing each slot directly, which does not depend on
        // extraction limits.
        if (handler instanceof final IItemHandlerModifiable modifiableHandler) {
            for (int i = 0; i < modifiableHandler.getSlots(); i++) {
                if (!modifiableHandler.getStackInSlot(i).isEmpty()) {
                    modifiableHandler.setStackInSlot(i, ItemStack.EMPTY);
                    changed = true;
                }
            }
            return changed;
        }

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            // Keep extracting from the slot while it shrinks or changes item
            while (true) {
                final ItemStack before = handler.getStackInSlot(slot);
                if (before.isEmpty()) {
                    break;
                }

                final int beforeCount = before.getCount();
                // Integer.MAX_VALUE asks for the whole slot. The handler may return less, so the
                // loop repeats while the slot keeps shrinking.
                final ItemStack extracted = handler.extractItem(slot, Integer.MAX_VALUE, false);
                // An empty extraction means the handler refuses to give items from this slot, so
                // the slot is left as it is.
                if (extracted.isEmpty()) {
                    break;
                }

                changed = true;
                final ItemStack after = handler.getStackInSlot(slot);
                // Stop when the slot is no smaller and holds the same item. For example, a slot
                // that refills to 64 after extracting 64 would otherwise loop forever, while a
                // slot that drops from 64 to 32 is extracted again.
                if (!after.isEmpty()
                        && after.getCount() >= beforeCount
                        && ItemStack.isSameItemSameComponents(before, after)) {
                    break;
                }
            }
        }

        return changed;
    }
}
