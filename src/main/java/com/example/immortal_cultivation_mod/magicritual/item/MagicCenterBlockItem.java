/*
 * This block item takes its display name from the block entity data stored on the stack. A
 * non-blank custom name text comes first. Next comes the translation key of the registered center
 * type. If neither is present, it falls back to the default block item name.
 */
package com.example.immortal_cultivation_mod.magicritual.item;

import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

public final class MagicCenterBlockItem extends BlockItem {
    public MagicCenterBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        // getString returns an empty string for a missing key, so the blank check also covers
        // stacks with no stored name.
        String customName = tag.getString("CustomNameText");
        if (!customName.isBlank()) {
            return Component.literal(customName);
        }
        // tryParse gives null for an id it cannot parse, and the registry check also rejects ids
        // that parse but are not registered.
        ResourceLocation typeId = ResourceLocation.tryParse(tag.getString("CenterType"));
        if (typeId != null && MagicCenterTypeRegistry.contains(typeId)) {
            return Component.translatable(MagicCenterTypeRegistry.getOrBlank(typeId).translationKey());
        }
        return super.getName(stack);
    }
}
