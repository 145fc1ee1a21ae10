/*
 * This datagen provider writes flat item models in the mod's namespace for the ritual dagger, the
 * three spirit stone tiers, the magic center block's item and the spirit map. basicItem points
 * each model at the item texture named after that item's registry path.
 */
package com.example.immortal_cultivation_mod.magicritual.datagen;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.client.model.generators.ItemModelProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/**
 * 物品模型数据生成
 * 为法术相关物品生成物品模型定义
 */
public class ModItemModelProvider extends ItemModelProvider {

    public ModItemModelProvider(PackOutput output, ExistingFileHelper existingFileHelper) {
        super(output, "immortal_cultivation_mod", existingFileHelper);
    }

    @Override
    protected void registerModels() {
        basicItem(ModItems.RITUAL_DAGGER.get());
        basicItem(ModItems.SPIRIT_STONE.get());
        basicItem(ModItems.MEDIUM_SPIRIT_STONE.get());
        basicItem(ModItems.HIGH_SPIRIT_STONE.get());
        // The block is turned into its item form, so it gets a flat item model rather than one
        // that reuses the block model.
        basicItem(ModBlocks.MAGIC_CENTER_BLOCK.get().asItem());
        basicItem(ModItems.SPIRIT_MAP.get());
    }
}
