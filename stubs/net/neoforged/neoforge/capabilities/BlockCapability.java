// Stand-in for NeoForge's BlockCapability, with the providers registered for each block entity class.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlockCapability<T, C> {
    private final Map<Class<?>, BiFunction<BlockEntity, C, T>> providers = new HashMap<>();

    public <B extends BlockEntity> void registerBlockEntity(Class<B> type, BiFunction<B, C, T> provider) {
        providers.put(type, (blockEntity, context) -> provider.apply(type.cast(blockEntity), context));
    }

    public T getCapability(BlockEntity blockEntity, C context) {
        // Looks up the exact class; NeoForge keys providers by block entity type instead.
        BiFunction<BlockEntity, C, T> provider = providers.get(blockEntity.getClass());
        return provider == null ? null : provider.apply(blockEntity, context);
    }
}
