/*
 * Reads the creative screen's selected tab statically and writes the scroll offset on a given
 * screen instance.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeModeInventoryScreenAccessor {
    @Accessor("selectedTab")
    static CreativeModeTab immortalCultivation$getSelectedTab() {
        // This body only runs when the accessor was not applied, because Mixin replaces it at
        // load.
        throw new AssertionError("Mixin accessor was not applied");
    }

    @Accessor("scrollOffs")
    void immortalCultivation$setScrollOffset(float scrollOffset);
}
