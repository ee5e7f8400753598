/*
 * Builds a NeoForge config spec with two sections, duplicationFixes and compatibility, and exposes
 * each boolean toggle through a static getter. Every toggle defaults to true. The spec and its
 * value handles are created once in the static initializer, and SableFixMod registers SPEC. The
 * assembly mixin and the inventory helper call the getters on every move or clear instead of
 * caching the results.
 */
package com.pridelix.sable_fix.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SableFixConfig {
    public static final ModConfigSpec SPEC;

    /**
     * Each handle reads the currently loaded setting when getAsBoolean is called.
     */
    private static final ModConfigSpec.BooleanValue FIX_INVENTORY_DUPLICATION;
    private static final ModConfigSpec.BooleanValue FIX_ATTACHED_BLOCK_DUPLICATION;
    private static final ModConfigSpec.BooleanValue FIX_ASSEMBLY_BLOCK_DROPS;
    private static final ModConfigSpec.BooleanValue CREATE_TABLE_CLOTH_COMPATIBILITY;
    private static final ModConfigSpec.BooleanValue SOPHISTICATED_BACKPACKS_COMPATIBILITY;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push opens a nested section, so the next three defines are stored under duplicationFixes
        // until the matching pop.
        builder.comment("Sable 物理结构组装与还原过程中的通用复制修复。")
                .push("duplicationFixes");

        // Gates clearBlockEntityInventories in the inventory helper. With it off, only the plain
        // Clearable.tryClear step runs.
        FIX_INVENTORY_DUPLICATION = builder
                .comment(
                        "在方块实体 NBT 保存后清空原位置的容器及物品能力，防止库存同时出现在原位置和物理结构中。",
                        "关闭后只保留 Sable 原本的 Clearable.tryClear 行为。"
                )
                .define("inventoryDuplication", true);

        FIX_ATTACHED_BLOCK_DUPLICATION = builder
                .comment(
                        "Sable 复制完全部方块状态后跳过多余的形状传播。",
                        "用于修复红石粉、铁轨、火把、按钮等附着方块产生重复掉落物的问题。"
                )
                .define("attachedBlockDuplication", true);

        // Read by the mixin wrapper to decide whether source and destination positions are
        // recorded for drop suppression.
        FIX_ASSEMBLY_BLOCK_DROPS = builder
                .comment(
                        "在方块搬运期间阻止源位置和目标位置生成额外的方块掉落物。",
                        "用于修复农作物及其他通过 Block.popResource 路径掉落的方块复制问题。"
                )
                .define("assemblyBlockDrops", true);

        // duplicationFixes must be closed here, or the compatibility section would be nested
        // inside it.
        builder.pop();
        builder.comment("针对特定模组的兼容修复。")
                .push("compatibility");

        CREATE_TABLE_CLOTH_COMPATIBILITY = builder
                .comment("清空机械动力桌布内部单独保存的物品列表，防止物品复制。")
                .define("createTableCloth", true);

        // When on, the inventory helper skips capability clearing for the backpack block entity
        // type and its subclasses.
        SOPHISTICATED_BACKPACKS_COMPATIBILITY = builder
                .comment(
                        "保留精妙背包存放在世界 SavedData 中的真实库存。",
                        "关闭后，通用库存复制修复也会清空精妙背包的物品能力。"
                )
                .define("sophisticatedBackpacks", true);

        builder.pop();
        // Every define must come before build, which turns the builder's entries into the spec.
        SPEC = builder.build();
    }

    private SableFixConfig() {
    }

    public static boolean fixInventoryDuplication() {
        return FIX_INVENTORY_DUPLICATION.getAsBoolean();
    }

    public static boolean fixAttachedBlockDuplication() {
        return FIX_ATTACHED_BLOCK_DUPLICATION.getAsBoolean();
    }

    public static boolean fixAssemblyBlockDrops() {
        return FIX_ASSEMBLY_BLOCK_DROPS.getAsBoolean();
    }

    public static boolean createTableClothCompatibility() {
        return CREATE_TABLE_CLOTH_COMPATIBILITY.getAsBoolean();
    }

    public static boolean sophisticatedBackpacksCompatibility() {
        return SOPHISTICATED_BACKPACKS_COMPATIBILITY.getAsBoolean();
    }
}
