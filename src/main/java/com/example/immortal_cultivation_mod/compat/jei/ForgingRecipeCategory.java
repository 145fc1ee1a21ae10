/*
 * Lays out one forging recipe in a 176×176 JEI panel: the jade slip at top left, materials and
 * spirit stones in a five-column grid, and the result on the right. setRecipe fills the grid in a
 * fixed order, materials first and then spirit stones, with one running slot index that
 * addMaterialSlot turns into coordinates. createRecipeExtras adds the flame, arrow and text lines
 * for temperature, fire type and process separately.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ForgingRecipeCategory implements IRecipeCategory<ForgingJeiRecipe> {
    private static final int WIDTH = 176;
    private static final int HEIGHT = 176;
    /**
     * Slots per grid row; with 18-pixel spacing a row spans x 1 to 73 plus the slot width.
     */
    private static final int MATERIAL_COLUMNS = 5;

    private final IDrawable icon;

    public ForgingRecipeCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(ModBlocks.QINGTONG_YINHUO_DING.get());
    }

    @Override
    public RecipeType<ForgingJeiRecipe> getRecipeType() {
        return ForgingJeiPlugin.FORGING;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.immortal_cultivation_mod.category.forging");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ForgingJeiRecipe displayRecipe, IFocusGroup focuses) {
        ForgingSystem.ForgingRecipe recipe = displayRecipe.forgingRecipe();
        builder.addInputSlot(1, 1)
                .setStandardSlotBackground()
                .setSlotName("jade_slip")
                .addItemStack(displayRecipe.jadeSlip());

        // Sorting by registry id gives the same slot order whatever the map's iteration order.
        List<Map.Entry<Item, Integer>> materials = new ArrayList<>(recipe.required().entrySet());
        materials.sort(Comparator.comparing(entry -> BuiltInRegistries.ITEM.getKey(entry.getKey()).toString()));

        int slotIndex = 0;
        for (Map.Entry<Item, Integer> material : materials) {
            ItemStack sample = new ItemStack(material.getKey());
            int remaining = material.getValue();
            // Splits each required count across slots: stackable materials up to their max stack
            // size, others one per slot. Example: 70 of an item that stacks to 64 gives slots of
            // 64 and 6. A count of zero or less adds no slot.
            while (remaining > 0) {
                int count = ForgingSystem.canStackInForgingRecipe(sample) ? Math.min(remaining, sample.getMaxStackSize()) : 1;
                addMaterialSlot(builder, slotIndex, List.of(sample.copyWithCount(count)), "material_" + slotIndex);
                remaining -= count;
                slotIndex++;
            }
        }

        // The spirit stone count is split by the low stone's max stack size, and each slot cycles
        // low, medium and high stones of the same count, with a tooltip saying any of them works.
        // A count of zero adds no slots.
        int remainingSpiritStones = recipe.spiritStoneCount();
        ItemStack lowSpiritStone = new ItemStack(ModItems.SPIRIT_STONE.get());
        while (remainingSpiritStones > 0) {
            int count = Math.min(remainingSpiritStones, lowSpiritStone.getMaxStackSize());
            List<ItemStack> spiritStones = List.of(
                    lowSpiritStone.copyWithCount(count),
                    new ItemStack(ModItems.MEDIUM_SPIRIT_STONE.get()).copyWithCount(count),
                    new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()).copyWithCount(count)
            );
            addMaterialSlot(builder, slotIndex, spiritStones, "spirit_stone_" + slotIndex)
                    .addRichTooltipCallback((slotView, tooltip) -> tooltip.add(
                            Component.translatable("tooltip.immortal_cultivation_mod.forging_yujian.any_spirit_stone")
                    ));
            remainingSpiritStones -= count;
            slotIndex++;
        }

        // Output sits at y 31, in line with the flame and arrow placed at y 31 in
        // createRecipeExtras.
        builder.addOutputSlot(151, 31)
                .setOutputSlotBackground()
                .setSlotName("result")
                .addItemStack(displayRecipe.result());
    }

    private static IRecipeSlotBuilder addMaterialSlot(
            IRecipeLayoutBuilder builder,
            int slotIndex,
            List<ItemStack> stacks,
            String slotName
    ) {
        // Slot index to grid: index 7 is column 2, row 1, so it lands at (37, 45).
        int x = 1 + (slotIndex % MATERIAL_COLUMNS) * 18;
        int y = 27 + (slotIndex / MATERIAL_COLUMNS) * 18;
        return builder.addInputSlot(x, y)
                .setStandardSlotBackground()
                .setSlotName(slotName)
                .addItemStacks(stacks);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, ForgingJeiRecipe displayRecipe, IFocusGroup focuses) {
        ForgingSystem.ForgingRecipe recipe = displayRecipe.forgingRecipe();
        extras.addAnimatedRecipeFlame(200).setPosition(100, 31);
        extras.addRecipeArrow().setPosition(119, 31);
        extras.addText(
                Component.translatable("jei.immortal_cultivation_mod.forging.jade_slip").withStyle(ChatFormatting.DARK_GRAY),
                90,
                10
        ).setPosition(22, 4);
        extras.addText(
                Component.translatable("jei.immortal_cultivation_mod.forging.temperature", recipe.averageTemp()).withStyle(ChatFormatting.DARK_GRAY),
                174,
                10
        ).setPosition(1, 140);

        // A blank fire type shows the "any fire" text; otherwise the translation key is built from
        // the fire type string.
        Component fire = recipe.requiredFireType().isBlank()
                ? Component.translatable("jei.immortal_cultivation_mod.forging.any_fire")
                : Component.translatable("tooltip.immortal_cultivation_mod.forged.fire." + recipe.requiredFireType());
        extras.addText(
                Component.translatable("jei.immortal_cultivation_mod.forging.fire", fire).withStyle(ChatFormatting.DARK_GRAY),
                174,
                10
        ).setPosition(1, 152);

        // directOutput picks which of the two process labels is shown.
        String processKey = recipe.directOutput() ? "direct_output" : "water_tempering";
        extras.addText(
                Component.translatable("jei.immortal_cultivation_mod.forging." + processKey).withStyle(ChatFormatting.DARK_GRAY),
                174,
                10
        ).setPosition(1, 164);
    }

    /**
     * The registry name is the id built in collectRecipes, so each recipe is unique within the
     * category.
     */
    @Override
    public net.minecraft.resources.ResourceLocation getRegistryName(ForgingJeiRecipe recipe) {
        return recipe.id();
    }
}
