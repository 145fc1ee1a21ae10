/*
 * Declares the item tag key immortal_cultivation_mod:corpse_control_tools; which items belong to
 * it is set by tag data, not by this code.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ModItemTags {
    public static final TagKey<Item> CORPSE_CONTROL_TOOLS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "corpse_control_tools"));

    private ModItemTags() {
    }
}
