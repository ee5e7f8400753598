/*
 * Mod entry point. It registers the common config spec built in SableFixConfig, so the toggles
 * read by the mixin and the helpers come from the common config file, then logs that loading
 * finished.
 */
package com.pridelix.sable_fix;

import com.pridelix.sable_fix.config.SableFixConfig;
import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * 模组入口，负责注册配置并输出加载日志。
 */
@Mod(SableFixMod.MODID)
public final class SableFixMod {
    public static final String MODID = "sable_fix_mod";
    /**
     * Shared logger that InventoryClearHelper also uses for its warnings and errors.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public SableFixMod(ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, SableFixConfig.SPEC);
        LOGGER.info("Sable Fix Mod loaded.");
    }
}
